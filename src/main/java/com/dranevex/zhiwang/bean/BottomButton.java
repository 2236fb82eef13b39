package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * Bottom action button of an asset page: a tip, an enabled flag, and action_type compared with the
 * GOTO_ codes 1, 2 and 4.
 */
public class BottomButton implements Serializable {

    public String tip;
    public boolean enable;

    public static int GOTO_REINVEST = 1;
    public static int GOTO_AUTO_CONT_INVEST = 2;
    public static int GOTO_CANCEL_LIQUIDATE = 4;

    public int action_type;

}
