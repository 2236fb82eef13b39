package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class YuexitongPaybackInfo implements Serializable {

    public KeyValue[] info;

    public KeyValue[] unit_interest_steps;
}
