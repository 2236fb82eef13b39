/*
 * Serializable holder for one delivery address; every string field starts empty rather than null.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 提货收件地址类，可能是查询或新增
 */
public class AddressBean implements Serializable {
   public String name = "";
   public String phone = "";
   public String address = "";//省市县 地址
   public String address_detail = "";//地址详细地址
   public String email = "";
   /**
    * Stays zero until it is assigned.
    */
   public long deliver_address_id;
}
