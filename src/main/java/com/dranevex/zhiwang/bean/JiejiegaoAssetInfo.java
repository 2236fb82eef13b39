/*
 * Serializable asset record holding a product, key-value entries for amount, duration, rate and
 * payback, a status code and tip settings. Two helpers interpret the status: one maps it to a
 * drawable resource id and the other to a payback flag.
 */
package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.R;

import java.io.Serializable;

public class JiejiegaoAssetInfo implements Serializable {
    public long asset_id;
    public Product product;
    public KeyValue total_amount;
    public KeyValue duration;
    public KeyValue expected_annual_rate;
    public KeyValue payback_interest;
    public KeyValue payback_date;
    public PaybackInfo payback_info;
    public int status;
    public String status_tip;
    public String tip_str;
    public String tip_icon;
    public boolean show_tip;
    public JiejiegaoAssetDetail asset_detail;

    /**
     * Statuses 0 and any unlisted value share the first drawable, while 1 and 2 each get their
     * own; for example, status 5 shows the same image as 0.
     */
    public int getStatusImg(){
        switch (status){
            case 0:
                return R.drawable.ic_jiejiegao_status_dispaybackable;
            case 1:
                return R.drawable.ic_jiejiegao_status_paybackable;
            case 2:
                return R.drawable.ic_jiejiegao_status_paybacking;
            default:
                return R.drawable.ic_jiejiegao_status_dispaybackable;
        }
    }

    /**
     * True only for status 1; statuses 0, 2 and all others give false.
     */
    public boolean isPaybackAble(){
        return status ==1;
    }

}
