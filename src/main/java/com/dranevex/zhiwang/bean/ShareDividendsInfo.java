/*
 * Holds an array of dividend key-value entries plus one expected-process entry.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ShareDividendsInfo  implements Serializable{
    public KeyValue[] dividends_list;
    public KeyValue expected_process;
}
