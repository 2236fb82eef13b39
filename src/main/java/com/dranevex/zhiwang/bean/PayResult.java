/*
 * Serializable payment result with actions, steps, asset info and popups, along with nested blocks
 * for the payback account and the portfolio plan result.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PayResult implements Serializable {

    public KeyValue[] actions;
    public KeyValue[] accessory;
    public KeyValue next_step;
    public KeyValue[] steps;
    /**
     * Starts at 1, not 0, so an object that never sets this field reports image type 1.
     */
    public int steps_image_type = 1;
    public KeyValue[] fund_steps;
    public KeyValue succeed_item;
    public KeyValue[] asset_info;
    public PaybackAccountInfo payback_account_info;
    public String buy_success_tip;
    public PortfolioPlanResult portfolio_plan_result;
    public CampPopup camp_popup;
    /**
     * Uses the same CampPopup type as camp_popup, so both fields share one structure.
     */
    public CampPopup camp_action;
    public String insurance_status;

    public static class PaybackAccountInfo implements Serializable {
        public long asset_id;
        public String payback_tip;
        public KeyValue[] accounts;
        public KeyValue[] tips;
        public KeyValue[] cont_invest_tips;
    }

    public static class PortfolioPlanResult implements Serializable {
        public KeyValue asset_item;
        public KeyValue tip;
        public KeyValue[] steps;
    }
}
