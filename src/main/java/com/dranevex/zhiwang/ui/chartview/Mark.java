package com.dranevex.zhiwang.ui.chartview;

/**
 * 折线图Point点的Mark标注
 */
public class Mark {

    /**
     * 标注框底色
     */
    public int backgroundColor;

    /**
     * 标注文字颜色
     */
    public int textColor;

    /**
     * 标注的文字
     */
    public String text;
}
