/*
 * Serializable sign-in activity content: a description, an amount as text, button text and a link.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class NewYearSignActivity implements Serializable {

    public String description;

    public String amount;

    /** 按钮的文字*/
    public String btn_text;

    public String link;
}
