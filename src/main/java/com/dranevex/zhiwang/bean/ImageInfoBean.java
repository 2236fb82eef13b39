/*
 * Serializable image entry with a url, a time window, a description, an action url and a highlight
 * url; isValid decides whether the entry is usable at the current moment.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class ImageInfoBean implements Serializable {
    public String img_url;
    public long start_time;
    public long end_time;
    public String desc;//描述
    public String more_action_url;//图片跳转链接
    public String img_highlight_url;

    /**
     * Requires a non-empty img_url, plus a non-empty img_highlight_url when needHighLight is set,
     * and a current time in the range [start_time, end_time). For example, with start 1000 and end
     * 2000 in milliseconds, 1000 passes and 2000 fails; with both times at 0 the result is always
     * false.
     */
    public boolean isValid(boolean needHighLight) {
        if (TextUtils.isEmpty(img_url)) {
            return false;
        }
        if (needHighLight) {
            if (TextUtils.isEmpty(img_highlight_url)) {
                return false;
            }
        }
        long currentTime = System.currentTimeMillis();
        return  currentTime >= start_time && currentTime < end_time;
    }
}
