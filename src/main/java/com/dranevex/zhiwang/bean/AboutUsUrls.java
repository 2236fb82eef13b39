/*
 * Serializable holder of app-wide configuration. Page URLs and some image strings default to empty
 * rather than null, while the two trust image fields, tab and text strings, icon lists and the
 * protocol entity have no default.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AboutUsUrls implements Serializable {

    public String about_us_url = "";
    public String faq_url = "";
    public String user_protocol_url = "";
    public String zhiwang_privacy_policy_url = "";
    public String order_protocol_url = "";
    public String qr_code_url = "";
    public String coupon_code_url = "";
    public String discount_activities_url = "";
    public String about_zhiwang_url = "";
    public String digital_dranevex_url = "";
    public String enterprise_honor_url = "";
    public String our_partner_url = "";
    public String praise_us_url = "";
    public String newest_android_version = "";
    public String sms_fail_url = "";
    public String loading_image_grey = "";
    /**
     * This field and the next one have no initializer and so start as null, unlike the URL fields
     * above.
     */
    public String add_trust_pos_img;
    public String user_realname_add_trust_pos_img;
    public String loading_image = "";

    public String recommend_tab;
    public String register_bonus_str;
    public String local_push_str;
    public ProtocolEntity protocol_entity;
    public KeyValue[] user_realname_add_trust_icons;
    public KeyValue[] more_icons;
    public String questionnaire_survey_url;
    /**
     * Defaults to false.
     */
    public boolean show_start_screen;  // 决定显示引导页或者启动页

}
