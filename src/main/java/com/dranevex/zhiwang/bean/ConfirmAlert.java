/*
 * Serializable confirmation dialog: a title, content pairs, action buttons, and source and target
 * asset strings.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ConfirmAlert implements Serializable {
    public String title;
    public KeyValue[] content;
    public KeyValue[] actions; // 按钮，0：取消，1确认，2完成
    public String from_asset;
    public String to_asset;
}
