/*
 * Serializable bonus for one product: its name, tip text and URL.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * 单个产品的奖励
 */
public class AssetBonus implements Serializable {
    public String bonus_name;
    public String bonus_tip;
    public String bonus_url;
}
