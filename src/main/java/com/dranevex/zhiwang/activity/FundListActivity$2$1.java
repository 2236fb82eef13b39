/*
 * TypeToken subclass whose getType() gives Gson the List<KeyValue> type needed to parse the fund
 * type list into typed entries.
 */
package com.dranevex.zhiwang.activity;

import com.dranevex.zhiwang.bean.KeyValue;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class FundListActivity$2$1 extends TypeToken<List<KeyValue>> {
	final FundListActivity$2 listener;
	FundListActivity$2$1(FundListActivity$2 listener) {
		this.listener = listener;
	}
}
