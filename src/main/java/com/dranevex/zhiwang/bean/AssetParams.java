/*
 * Plain, non-Serializable group of asset, product and portfolio ids with a source string and a
 * purchase type.
 */
package com.dranevex.zhiwang.bean;

public class AssetParams {
    public long assetId;
    public long productId;
    public long portfolioHouseId;
    public long portfolioPensionId;
    public String from;
    public String purchaseType;
}
