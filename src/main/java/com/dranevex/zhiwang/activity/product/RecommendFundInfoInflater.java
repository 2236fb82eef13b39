/*
 * Builds, and on later calls rebuilds in place, the fund section of a recommend page from a
 * Recommend's fund_list: subject products, a list of fund products, a warning strip, tip icons, a
 * title and a "more" link. The root view, the FundSubjectsView and the list adapter are created
 * once and kept in fields, so each inflateView call rebinds the same view tree. Subjects and the
 * product list are bound first. Then intro_items is searched by id ("warn", "tip", "title",
 * "more") to fill the other parts.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.FundListAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.FundSubjectsView;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ProductIconTipsView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 基金信息区
 */

public class RecommendFundInfoInflater implements DataViewInflater<Recommend> {

    /**
     * Created lazily by bindProducts and then reused, so the list view keeps one adapter across
     * calls.
     */
    private FundListAdapter fundListAdapter;
    private FundSubjectsView fundSubjectsView;

    /**
     * Subject items handed to fundSubjectsView; the list outlives a call, so a call whose
     * fund_subjects is null keeps showing the previous call's subjects.
     */
    private List<Product> products = new ArrayList<>();

    /**
     * Cached view tree; the ViewGroup argument of inflateView is never used.
     */
    private View rootView;

    @Override
    public View inflateView(final Context context, ViewGroup rootView, Recommend recommend) {
        // Returns null only when recommend or fund_list is missing, or when products,
        // fund_subjects and intro_items are all null; any one of the three being present is enough
        // to build the section.
        if (recommend == null || recommend.fund_list == null || (recommend.fund_list.products == null
                && recommend.fund_list.fund_subjects == null && recommend.fund_list.intro_items == null)) {
            return null;
        }

        if (this.rootView == null) {
            // Inflated with no parent, and only on the first call; later calls look up child views
            // in this same tree.
            this.rootView = LayoutInflater.from(context).inflate(R.layout.layout_recommend_fund_info, null);
            fundSubjectsView = (FundSubjectsView) this.rootView.findViewById(R.id.view_fund_subjects);
        }

        // An empty fund_subjects array clears the list, while a null array leaves it untouched.
        if (recommend.fund_list.fund_subjects != null) {
            List list = Arrays.asList(recommend.fund_list.fund_subjects);
            products.clear();
            if (!list.isEmpty()) {
                products.addAll(list);
            }
        }
        fundSubjectsView.setProducts(products);

        final ProductIconTipsView tipsView = (ProductIconTipsView) this.rootView.findViewById(R.id.view_fund_tips);
        NonScrollableListView productListView = (NonScrollableListView) this.rootView.findViewById(R.id.listView_fund_product);//基金产品列表
        TextView tvFundInfoHint = (TextView) this.rootView.findViewById(R.id.tv_fund_info_hint);//基金titile
        TextView tvMore = (TextView) this.rootView.findViewById(R.id.tv_more);//查看更多基金
        View flMoreContainer = this.rootView.findViewById(R.id.fl_more_container);//查看更多基金容器
        FrameLayout llFundWarn = (FrameLayout) this.rootView.findViewById(R.id.linear_fund_warn);//基金提示模块
        TextView fundWarn = (TextView) this.rootView.findViewById(R.id.tv_fund_warn);
        // The default title is set first so that a "title" item can override it; it also resets a
        // custom title left over from an earlier call.
        tvFundInfoHint.setText(context.getString(R.string.fund_owned));

        // When there are no products, bindProducts returns early, and an adapter bound earlier
        // stays attached with its old data.
        bindProducts(context, recommend, productListView);

        // The warning strip shows the key text of the item with id "warn" and is hidden when there
        // is no such item.
        final KeyValue warn = KeyValueUtil.findById(recommend.fund_list.intro_items, "warn");
        if (warn != null) {
            llFundWarn.setVisibility(View.VISIBLE);
            fundWarn.setText(warn.key);
        } else {
            llFundWarn.setVisibility(View.GONE);
        }

        // Without intro_items, the tips, the title override and the "more" link keep their state
        // from the layout or from the previous call.
        if (recommend.fund_list.intro_items == null) {
            return this.rootView;
        }

        bindTips(tipsView, recommend.fund_list.intro_items);
        KeyValue title = KeyValueUtil.findById(recommend.fund_list.intro_items, "title");
        if (title != null) {
            tvFundInfoHint.setText(StringUtil.objectToString(title.key));
        }
        final KeyValue more = KeyValueUtil.findById(recommend.fund_list.intro_items, "more");
        if (more != null) {
            flMoreContainer.setVisibility(View.VISIBLE);
            tvMore.setText(StringUtil.objectToString(more.key));
            flMoreContainer.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.onEvent(context, "Click", context.getString(R.string.string_look_more_fund));
                    // A value of "fund" opens tab three. Any other value, including null, opens
                    // tab one.
                    if (TextUtils.equals("fund", StringUtil.objectToString(more.value))) {
                        ContextUtil.goToTabThree(context);
                    } else {
                        ContextUtil.goToTabOne(context);
                    }
                }
            });
        } else {
            flMoreContainer.setVisibility(View.GONE);
        }

        return this.rootView;
    }

    /**
     * 绑定基金产品列表
     */
    private void bindProducts(final Context context, Recommend recommend, NonScrollableListView productListView) {

        // 没有产品时不绑定列表
        if (context == null || recommend == null || recommend.fund_list.products == null || recommend.fund_list.products.length == 0 || productListView == null) {
            // inflateView has already checked that fund_list is non-null; a null or empty products
            // array leaves the list view as it was.
            return;
        }

        // The adapter is built only on the first call with products, and later calls reuse it with
        // their own array.
        if (fundListAdapter == null) {
            // context must be a BaseActivity, or this cast fails.
            fundListAdapter = new FundListAdapter((BaseActivity) context, Arrays.asList(recommend.fund_list.products));
        } else {
            fundListAdapter.updateProducts(Arrays.asList(recommend.fund_list.products));
        }
        //绑定产品列表
        productListView.setAdapter(fundListAdapter);
        // The position indexes the products array captured in this call, which is the same array
        // given to the adapter above, so rows and click targets line up.
        productListView.setOnItemClickListener((parent, view, position, id) -> {
            TrackingUtil.onEvent(context, "Click", recommend.fund_list.products[position].name + context.getString(R.string.product_detail_suffix));
            ((BaseActivity) context).openProductDetailById(recommend.fund_list.products[position].product_id);
        });
    }

    /**
     * Keeps only items whose id is "tip". When none are present, setTipInfos is not called, so any
     * tips set earlier remain on screen.
     */
    private void bindTips(ProductIconTipsView warningList, KeyValue[] items) {

        if (warningList == null || items == null || items.length == 0) {
            return;
        }

        List<KeyValue> tipsList = new ArrayList<>();
        for (KeyValue keyValue : items) {
            // 过滤掉其他类型的数据
            if (!TextUtils.equals(keyValue.id, "tip")) {
                continue;
            }
            tipsList.add(keyValue);
        }

        if (tipsList.isEmpty()) {
            return;
        }

        warningList.setTipInfos(tipsList);
    }

}
