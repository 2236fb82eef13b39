/*
 * Declares the view and presenter pair for a redeem screen: the view supplies the entered amount
 * and shows info, errors and dialogs; the presenter checks the amount, loads info and submits.
 */
package com.dranevex.zhiwang.contracts;

import com.dranevex.zhiwang.BasePresenter;
import com.dranevex.zhiwang.BaseView;
import com.dranevex.zhiwang.bean.KeyValue;

public interface SuiXBRedeemContract {

    interface View extends BaseView<Presenter> {

        /**
         * Returns the raw entered text as a String; no parsing happens on the view side.
         */
        String getInputAmount();

        void showRedeemInfo(KeyValue redeemTips);

        void showRedeemAmount(KeyValue keyValue);

        void showErrorMessage(String message);

        void setRedeemButtonEnabled(boolean enabled);

        void showDialogMessage(String message);
    }

    interface Presenter extends BasePresenter {

        void checkRedeemAmount();

        void loadRedeemInfo();

        void submitRedeem();
    }
}
