/*
 * Supplies pension-calculator inputs. Each getter prefers the logged-in user's field and falls
 * back to a fixed string when nobody is logged in or the field is empty.
 */
package com.dranevex.zhiwang.util;

import android.text.TextUtils;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.PensionInputBean;

public class PensionUtil {

    /**
     * 目标退休年龄
     *
     * @return 目标退休年龄
     */
    public static String getRetirementAge() {
        // Always the fixed value "65", independent of the user.
        return "65";
    }

    /**
     * 年龄
     *
     * @return 年龄
     */
    public static String getAge() {
        // Falls back when no user is logged in or the user's age field is empty. The same pattern
        // repeats for seniority, income and location.
        if (QxfApplication.isLogin() && !TextUtils.isEmpty(QxfApplication.getCurrentUser().age)) {
            return QxfApplication.getCurrentUser().age;
        }
        // default value
        return "30";
    }

    /**
     * 参加工作年限
     *
     * @return 参加工作年限
     */
    public static String getSeniority() {
        if (QxfApplication.isLogin() && !TextUtils.isEmpty(QxfApplication.getCurrentUser().seniority)) {
            return QxfApplication.getCurrentUser().seniority;
        }
        // default value
        return "5";
    }

    /**
     * 收入
     *
     * @return 收入
     */
    public static String getIncome() {
        // The default is returned exactly as written, as a string; the caller decides how to read
        // it.
        if (QxfApplication.isLogin() && !TextUtils.isEmpty(QxfApplication.getCurrentUser().income)) {
            return QxfApplication.getCurrentUser().income;
        }
        // default value
        return "1500000";
    }

    /**
     * 社保缴纳地
     *
     * @return 缴纳地
     */
    public static String getLocation() {
        if(QxfApplication.isLogin() && !TextUtils.isEmpty(QxfApplication.getCurrentUser().location)) {
            return QxfApplication.getCurrentUser().location;
        }
        // default value
        return "北京市";
    }

    /**
     * Builds an input bean without filling it from the getters above.
     */
    public static PensionInputBean createInputBean() {
        return new PensionInputBean();
    }
}
