/*
 * Holds three document link strings as public fields, each null until assigned.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class RelatedUrls implements Serializable {
    public String contract;//合同
    public String ecert;//电子凭证
    public String creditor_list;//债权清单
}
