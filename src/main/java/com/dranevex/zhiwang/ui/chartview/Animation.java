package com.dranevex.zhiwang.ui.chartview;

/**
 * 图表退场动画；{@link ChartView#dismiss(Animation)} 传 null 时立即清除
 */
public class Animation {
    long duration = 300;
}
