/*
 * Serializable asset row whose short status code decides whether it links to a detail page, shows
 * an ellipsis and which color its description uses. Each check reads status directly on every
 * call.
 */
package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.R;

import java.io.Serializable;

public class ZQBAssetItem implements Serializable {

    //未发起入账
    public static final short STATUS_NEED_DEPOSIT= 6;

    //已经发起入账，但入账失败
    public static final short STATUS_WAIT_TO_DEPOSIT =4;
    //已经入账
    public static final short STATUS_DEPOSIT_SUCCESS =1;
    //已赎回
    public static final short STATUS_DEPOSIT_BUT_REDEEM=2;
    //已经入账，但入账失败已过已及冷静期
    public static final short STATUS_DEPOSIT_FAIL_AND_OUT_DATE=3;
    //已经入账，待确认收益
    public static final short STATUS_DEPOSIT_WAIT_CONFIRM= 5;
    //已过确认期，待统计
    public static final short STATUS_STAT_UNFINISHED = 7;
    //已统计
    public static final short STATUS_STAT_FINISHED = 8;


    public long asset_id;

    public String serial_id;

    public String key;

    public String value;

    /**
     * Compared against the short constants above; values outside 1 to 8 take the defaults.
     */
    public short status;

    //状态为1 和2的可以跳转
    public boolean canGotoAssetDetail() {
        // Status 1 or 2 links; every other status, including 7 and 8, does not.
        return status==STATUS_DEPOSIT_BUT_REDEEM ||  status==STATUS_DEPOSIT_SUCCESS;
    }

    //去统计(可以显示省略号)
    public boolean showEllipsis(){
        // Only status 7 shows the ellipsis, while getDescColor shows it grey.
        return status==STATUS_STAT_UNFINISHED;
    }

    //颜色 已入账、已统计 绿色；待确认收益 黄色；已赎回、冷静期外失败、待统计 灰色；未发起入账 红色；其他浅灰色
    public int getDescColor(){
        // Status 4 has no case here, so it falls to light grey, e.g. status 4 gives c_light_grey
        // while status 6 gives red.
        switch (status){
            case STATUS_DEPOSIT_SUCCESS:
            case STATUS_STAT_FINISHED:
                return R.color.i_green;
            case STATUS_DEPOSIT_WAIT_CONFIRM:
                return R.color.j_yellow;
            case STATUS_DEPOSIT_BUT_REDEEM:
            case STATUS_DEPOSIT_FAIL_AND_OUT_DATE:
            case STATUS_STAT_UNFINISHED:
                return R.color.b_grey;
            case STATUS_NEED_DEPOSIT:
                return R.color.g_red;
            default:
                return R.color.c_light_grey;
        }
    }


}
