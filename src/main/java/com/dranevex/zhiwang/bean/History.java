/*
 * Serializable history data held as a key-value array, plus one tip pair.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class History implements Serializable {

    /**
     * 原始数据类型4：[2, 4, 0]
     */
    public KeyValue[] data;

    /**
     * 额外提示 : 左上角
     */
    public KeyValue tip;
}
