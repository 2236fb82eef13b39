/*
 * Serializable captcha prompt: image URL, title, reload URL, and the input and button tip texts.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class CaptchaBean implements Serializable {
    public String source_url;//图片地址
    public String title;//图片提示
    public String reload_url;//重新发送
    public String input_tip;//输入框提示
    public String button_tip; //下一步

}
