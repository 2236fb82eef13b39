/*
 * Declares the presenter and view pair for a fund reassessment screen. The presenter loads,
 * refreshes, starts a reassessment and submits three answers; the view shows each result as a
 * KeyValue pair or a list of product groups.
 */
package com.dranevex.zhiwang.contracts;

import com.dranevex.zhiwang.BasePresenter;
import com.dranevex.zhiwang.BaseView;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProductGroup;

import java.util.List;

public interface FundReassessContract {

    interface Presenter extends BasePresenter{

        void loadData();

        void startReassess();

        void refreshData();

        /**
         * Takes three answers as separate strings, matching the three questions that
         * showReassessDetails receives.
         */
        void submitAnswers(String answer1, String answer2, String answer3);
    }

    interface View extends BaseView<Presenter>{

        void showTotalAssets(KeyValue keyValue);

        void showAssessResult(KeyValue keyValue);

        void showRiskLevel(KeyValue keyValue);

        /**
         * true shows the reload panel and false hides it.
         */
        void setReloadPanelVisible(boolean visible);

        void showProductGroups(List<ProductGroup> productGroups);

        void showAssetInfo(KeyValue keyValue);

        /**
         * Shows three questions and a single answer pair together.
         */
        void showReassessDetails(KeyValue q1, KeyValue q2, KeyValue q3, KeyValue answer);
    }

}
