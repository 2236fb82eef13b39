/*
 * Serializable fare options with a fare type, a list of layer fares, max amount texts, procedure
 * entries and a selection int, plus helpers that read the style and the default flag.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class LayerFareInfoBean implements Serializable {

    public KeyValue fare_type; //支付方式
    public List<LayerFareBean> layer_fares; //支付类型可用选择
    public String max_fare_amount_title; //最高可支付金额标题
    public String max_fare_amount_tip; //最高可支付金额描述
    public String style; //样式，返回selection为新样式，否则为旧样式
    public KeyValue[] procedure;
    public int selected;
    /**
     * Declared as an instance field rather than static, so every object carries its own copy and
     * Java serialization writes it with the object.
     */
    private final int FLAG_SELECTED = 1;


    public boolean isNewStyle(){
        return TextUtils.equals("selection", style);
    }

    /**
     * True only when selected equals 1; the default 0 means not default.
     */
    public boolean isDefault(){
        return FLAG_SELECTED == selected;
    }
}
