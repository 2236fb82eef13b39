/*
 * Lists bank cards passed in as JSON. Each row shows the card's name and tip, and rows flagged "1"
 * also show a forward arrow. Tapping a flagged row opens the dividend-change page for that card's
 * id under request code 8008. When that page returns OK with a new list, the items are replaced,
 * the adapter is rebuilt and the result is forwarded to this page's caller.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;

import java.util.Arrays;

@Layout(R.layout.activity_choose_arrived_bankcard)
public class BankcardListForShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Marks rows that can be edited. Binding compares with TextUtils.equals and clicks with
     * equalsIgnoreCase, which give the same answer for "1".
     */
    private final String defaultFlag = "1";

    private KeyValue[] bankItems;

    @InjectView(R.id.list_view)
    private ListView listView;

    BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing or empty JSON returns before any adapter is set, so the list stays blank.
        bankItems = GsonUtil.fromJson(getIntent().getStringExtra("bank_items"), KeyValue[].class);
        if (bankItems == null || bankItems.length < 1) {
            return;
        }

        setupBankList();
    }

    public static Intent createIntent(Context context, String bankItems) {
        Intent intent = new Intent(context, BankcardListForShareActivity.class);
        intent.putExtra("bank_items", bankItems);
        return intent;
    }

    private void setupBankList() {
        // Binding reads bankItems directly instead of the wrapped list. A new items array
        // therefore always needs a new adapter, as onActivityResult does.
        adapter = new CommonAdapter<KeyValue>(this, Arrays.asList(bankItems)) {
            @Override
            public void onBindItem(ViewHolder holder, int position, int type) {
                KeyValue bank = bankItems[position];

                holder.findTextView(R.id.bank_name).setText(bank.unit);
                holder.findTextView(R.id.tip).setText(bank.value);
                boolean editable = TextUtils.equals(defaultFlag, bank.extra);
                holder.findImageView(R.id.icon_forward).setVisibility(editable ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getLayoutRes(int position) {
                return R.layout.item_arrived_bankcard_list;
            }
        }.getListAdapter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on unflagged rows do nothing, matching the rows that show no arrow.
        if (!defaultFlag.equalsIgnoreCase(bankItems[position].extra)) {
            return;
        }
        // The row's string id is converted to a long and used as the campaign id.
        openModifyDividends(StringUtil.parseLongOrZero(bankItems[position].id));
    }

    private void openModifyDividends(long campaign_id) {
        // 8008 must match the case in onActivityResult.
        startActivityForResult(ModifyShareDividendsActivity.createIntent(this, campaign_id), 8008);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results change nothing here.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 8008:

                // An OK result without the list extra is ignored, so nothing is passed back to the
                // caller.
                if (!data.hasExtra("share_dividends_list")) {
                    return;
                }
                bankItems = (KeyValue[]) data.getSerializableExtra("share_dividends_list");
                setupBankList();
                // The result extras are forwarded as OK, so the caller also gets the updated list;
                // this page stays open.
                setResult(RESULT_OK, new Intent(data));
                break;
        }
    }
}
