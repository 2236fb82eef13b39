/*
 * Holds a product id and the array of asset items under it.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ZQBAssetInfo implements Serializable{
    public long product_id;
    public ZQBAssetItem[] zanqianbao_assets;
}
