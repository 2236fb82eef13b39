/*
 * Holds a person's name and ID card number; it is the only bean in this package listing not marked
 * Serializable.
 */
package com.dranevex.zhiwang.bean;

public class RealNameInfo {
    /** 姓名 */
    public String name;
    /** 身份证号码 */
    public String idCardNumber;
}
