package com.dranevex.zhiwang.bean;

public class StepCounterData {
    /**
     * Holds a step count only when status is 0.
     */
    public int step;
    public int status;  // 0 步数 , 1 设备不支持 , 2 未授权访问
}
