/*
 * Declares the presenter and view pair for changing a payback account: the presenter validates the
 * account, requests an SMS code and applies the new account, while the view shows the related info
 * and reports back.
 */
package com.dranevex.zhiwang.contracts;

import com.dranevex.zhiwang.BasePresenter;
import com.dranevex.zhiwang.BaseView;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.ProgressDialog;

public interface ModifyPaybackAccountContract {

    interface Presenter extends BasePresenter {

        /**
         * Returns a boolean rather than updating the view, so the caller decides what to do with
         * the result.
         */
        boolean isAccountValid();

        void requestSmsCode();

        void applyNewAccount(String accountCode);
    }

    interface View extends BaseView<Presenter> {

        void showTitleRes(int title);

        void showPaybackInfo(KeyValue info);

        void showBankInfo(KeyValue info);

        void showAccountNumber(String number);

        void showAccountInfo(KeyValue info);

        void showPhoneNumber(String number);

        void setSubmitEnabled(boolean enabled);

        void showButtonText(int text);

        void showTip(String tip, int duration);

        /**
         * Lets the presenter reach the view's own progress dialog.
         */
        ProgressDialog getProgressDialog();

        /**
         * Callback the view receives once the new account is applied.
         */
        void onAccountModified();
    }
}
