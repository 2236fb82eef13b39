/*
 * Serializable confirmation text: a title, content, protocol label and protocol url, and the
 * button text.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PortfolioPlanAutoContInvestConfirmBean implements Serializable {

    public String title;
    public String content;
    public String protocol;
    public String button;
    public String protocol_url;
}
