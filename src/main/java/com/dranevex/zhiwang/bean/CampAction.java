/*
 * A campaign action with a type string; the predicates test it for text, h5, shareto and static.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class CampAction implements Serializable {
    public String type;
    public String context; //路由里面的内容.
    public String description; //按钮下面的描述.
    public ShareContent share_context; //用来装载分享的信息
    public boolean isText () { //目前需要吐出text和 h5两个类型,所以需要判断类型.
        // equalsIgnoreCase returns false for null, so no empty check is needed, and it also
        // matches "TEXT". The other three predicates compare case-sensitively.
        return "text".equalsIgnoreCase(type);
    }

    public boolean isH5 () { //如果当前类型是H5的话,把那个吐出来.
        // The isEmpty check guards against null before calling equals.
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return type.equals("h5");
    }

    public boolean isShare () { //如果当前类型是分享的话,弹出分享
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return type.equals("shareto");
    }

    public boolean isStatic () { //如果当前类型是静态则不可点击
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return type.equals("static");
    }
}
