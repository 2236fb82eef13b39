/*
 * Bundles agreement data for a purchase: selection flag, notice text, page link and contract URL
 * with content entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ProtocolEntity implements Serializable {
    public boolean is_selected;
    public String protocol_content = "";// 投资提示/风险告知书
    public String h5 = "";//网页地址
    public String contract_url;//投资确认协议地址
    public KeyValue[] contents;//投资确认协议内容
}
