/*
 * Serializable house calculation result. It holds a page title, info and section entries, a plan
 * set, an optional Report with its own error message, and hold advice with a title.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class HouseCalculateProgram implements Serializable {
    public String page_title;
    public KeyValue[] infos;
    public KeyValue[] sub_section;
    public KeyValue[] set_plan;

    public Report report;
    /**
     * This lives outside Report, so it can still be read when report is null.
     */
    public String report_error_msg;


    public static class Report implements Serializable {
        /**
         * enable is a plain flag, and nothing here clears the other Report fields when it is
         * false.
         */
        public boolean enable;
        public KeyValue[] report_header;

        public String report_id;
        public String break_even_title;
        public KeyValue[] break_even_desc;
        public KeyValue[] percent_pos;
        public KeyValue plan_invest_amount;

        public KeyValue[] break_even_histogram;
        public KeyValue[] down_payment_explain;

        public KeyValue[] down_payment_details;
    }

    // 投资计划建议
    public String hold_advice_title;
    public KeyValue[] hold_advice;
    /**
     * asset_id is a String here, unlike the long asset ids in other beans.
     */
    public String asset_id;
}
