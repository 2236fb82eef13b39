/*
 * Declares the view and presenter pair for an asset detail screen: the presenter loads or
 * refreshes the asset and handles a redeem click, and the view shows each part of the detail as a
 * KeyValue pair, a picture or an empty state.
 */
package com.dranevex.zhiwang.contracts;

import com.dranevex.zhiwang.BasePresenter;
import com.dranevex.zhiwang.BaseView;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.SuiXBAssetDetailsBean;

public interface SuiXBAssetContract {

    interface View extends BaseView<Presenter> {

        void showAssetName(KeyValue pair);

        void showDetailItems(KeyValue[] detailItems);

        void showIncome(KeyValue income);

        /**
         * Takes the picture type nested in SuiXBAssetDetailsBean.
         */
        void showPicture(SuiXBAssetDetailsBean.PictureInfo info);

        void showEmptyView();

        void showStatus(KeyValue status);

        void showDescription(KeyValue description);

        void showDate(KeyValue date);

        void showAmount(KeyValue keyValue);
    }


    interface Presenter extends BasePresenter {

        void loadAssetDetail();

        void refreshAsset();

        void onRedeemClick();
    }

}
