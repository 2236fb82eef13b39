/*
 * Serializable redeem management page with a title and key-value entries for the asset redeem
 * list.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PensionRedeemManagementBean implements Serializable {

    public String page_title;
    public KeyValue[] asset_redeem_list;
}
