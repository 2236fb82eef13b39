/*
 * Holds the continuous-investment setup screen: the ReinvestType choices, current and candidate
 * products, titles, tips and buttons. last_selected_type_id and recommend_selected_index mark
 * preselected choices; nothing here checks that they are in range.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ReinvestOptions implements Serializable {
    public String start_date_tip;// 项目开始时间tip
    /**
     * A long, the same type as ReinvestType.type_id of the entries in cont_invest_types.
     */
    public long last_selected_type_id;// 上一次选中的连投类型
    public Product current_cont_invest_product;// 当前连投产品
    public String current_cont_invest_product_title;// 当前连投产品文案
    public Product[] products; // 投资产品列表
    public KeyValue invest_products_tip;
    public String cont_invest_tip;// 自动连续投资提示
    public KeyValue[] buttons;
    public int recommend_selected_index;// 投资产品列表推荐选中位置
    public String products_title;// 产品列表标题
    public String all_prods_enter_tip;// 全部产品列表文案
    public String title;
    public String description_h5;
    public ReinvestType[] cont_invest_types;
    public KeyValue[] asset_tips;
    public String no_products_hint; // 没有产品的时候，提示文本，有就显示，没有就不显示
    public String no_products_hint_img; // 没有产品的时候，提示图标，有就显示，没有就不显示
}
