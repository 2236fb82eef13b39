/*
 * Serializable asset summary with bank details, an alert and an array of list items, each item
 * mapping its numeric status to colors and to whether it links to a detail page.
 */
package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.R;

import java.io.Serializable;

public class YZLAssetInfo  implements Serializable  {

    public long amount;

    public long asset_id;

    public String bank_name;

    public String bank_mask_number;

    public MsgAlert drawback_alert;

    public YZLAssetsListItem[] yuezengli_assets;


    /**
     * Declared as a non-static inner class, so each item holds a reference to an enclosing
     * YZLAssetInfo.
     */
    public class YZLAssetsListItem  implements Serializable {

        public String asset_id;

        public String serial_id;

        public String key;

        public String value;

        //当status 为2 3的时候，可以跳转到详情，其他状态不可跳转
        public int status;

        //是否有可跳转的详情页
        public boolean hasAssetDetail() {
            // Status 2 and 3 link to a detail page; status 1 is blue like 2 but does not link.
            return this.status == 3 || this.status == 2;
        }

        //key对应的颜色:status 1、2 蓝色，3 绿色，4 红色，5、6 灰色，其他浅灰色
        public int getDescColor() {
            // Status 0, 7 or any other unlisted value takes the light grey default.
            switch (this.status) {
                case 1:
                case 2:
                    return R.color.blue;
                case 3:
                    return R.color.i_green;
                case 4:
                    return R.color.g_red;
                case 5:
                case 6:
                    return R.color.b_grey;
                default:
                    return R.color.c_light_grey;
            }
        }

        //value对应的颜色:status为4时为红色，其他为浅灰色
        public int getExtraColor() {
            // Status 4 is the only case where key and value share a color: red for both.
            if (this.status != 4) {
                return R.color.c_light_grey;
            } else {
                return R.color.g_red;
            }
        }
    }
}
