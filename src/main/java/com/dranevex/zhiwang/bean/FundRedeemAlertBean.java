/*
 * Serializable alert text: a tip for more actions with its target and context, and a close tip.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 基金列表，赎回份额高于赎回阈值提示
 */

public class FundRedeemAlertBean implements Serializable {

    public String more_action_tip;//"更多赎回方式"
    public String more_action_target;
    public String more_action_context;
    public String close_tip; //".close:关闭"
}
