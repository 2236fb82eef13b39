/*
 * Serializable pair of the default delivery address and the URL for managing addresses.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class DeliveryAddressInfoBean implements Serializable {
    public AddressBean default_deliver_address;
    public String address_url; // 管理地址
}
