/*
 * Builds the portfolio-detail card from two parts of the product: a title taken from intro items
 * and up to two interest figures taken from prod_intro_tips. Unlike the tag-based cards, it sets
 * no view tag, and bindView reads the product directly. When the product has neither a title item
 * nor any tips, the returned view is kept but set to GONE.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.List;

/**
 * 组合详情
 */
public class PortfolioDetailInflater extends AbsInflater {

    @Override
    public View createView(Product product, Context context) {
        // Only a null product yields no view. A product with nothing to show still gets a view,
        // which bindView later hides.
        if (product == null) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_detail_inflater, null);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, final Context context) {
        TextView tvTitle = view.findViewById(R.id.tv_title_left);
        TextView tvTitleRight = view.findViewById(R.id.tv_title_right);

        LinearLayout llInterestInfo = view.findViewById(R.id.linear_pension_group_interest_info);
        LinearLayout llLeftInterestInfo = view.findViewById(R.id.linear_pension_interest_left);
        LinearLayout llRightInterestInfo = view.findViewById(R.id.linear_pension_interest_right);

        TextView tvLeftInterestInfo = view.findViewById(R.id.tv_pension_left_interest);
        TextView tvRightInterestInfo = view.findViewById(R.id.tv_pension_right_interest);
        TextView tvLeftInterestInfoDes = view.findViewById(R.id.tv_pension_left_interest_des);
        TextView tvRightInterestInfoDes = view.findViewById(R.id.tv_pension_right_interest_des);

        // The title is an item whose id is "portfolio_data" and whose extra is "title"; when
        // several match, only the first is used.
        List<KeyValue> listKeyValue = KeyValueUtil.filter(product.product_intro_items,
                input -> TextUtils.equals("portfolio_data", input.id) && TextUtils.equals("title", input.extra));
        KeyValue titleItem = null;
        if (listKeyValue != null && listKeyValue.size() > 0) {
            titleItem = listKeyValue.get(0);
        }


        //绑定标题
        if (titleItem == null) {
            view.findViewById(R.id.fl_title_container).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.fl_title_container).setVisibility(View.VISIBLE);
            tvTitle.setText(titleItem.key);
            tvTitleRight.setText(titleItem.unit);
            final String unitUrl = titleItem.value;
            // The click logs the right text as shown at click time, then opens the title item's
            // value as a URL.
            tvTitleRight.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TrackingUtil.onEvent(context, "Click", tvTitleRight.getText().toString());
                    ContextUtil.openUrl(context, unitUrl);
                }
            });
        }

        //绑定利息信息
        if (product.prod_intro_tips == null || product.prod_intro_tips.length==0) {
            llInterestInfo.setVisibility(View.GONE);
            if (titleItem == null) {
                view.setVisibility(View.GONE);
            }
            return;
        }

        //设置两个item抬头
        llInterestInfo.setVisibility(View.VISIBLE);
        // Both slots and the divider start INVISIBLE. The divider becomes visible only when a
        // second tip exists, so a single tip shows the left figure with no divider.
        llLeftInterestInfo.setVisibility(View.INVISIBLE);
        llRightInterestInfo.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.divider_pension_group_interest).setVisibility(View.INVISIBLE);
        //第一个抬头
        if (product.prod_intro_tips.length > 0) {
            llLeftInterestInfo.setVisibility(View.VISIBLE);
            KeyValue keyValueLeft = product.prod_intro_tips[0];
            // The figure is value and extra joined by StringUtil.concatNonEmpty and then passed
            // through StringFormatUtil.colorize; the tip's key becomes the caption.
            tvLeftInterestInfo.setText(StringFormatUtil.colorize(context, StringUtil.concatNonEmpty(new CharSequence[]{keyValueLeft.value, keyValueLeft.extra})));
            tvLeftInterestInfoDes.setText(keyValueLeft.key);
        }
        //第二个抬头
        if (product.prod_intro_tips.length > 1) {
            view.findViewById(R.id.divider_pension_group_interest).setVisibility(View.VISIBLE);
            llRightInterestInfo.setVisibility(View.VISIBLE);
            KeyValue keyValueRight = product.prod_intro_tips[1];
            tvRightInterestInfo.setText(StringFormatUtil.colorize(context, StringUtil.concatNonEmpty(new CharSequence[]{keyValueRight.value, keyValueRight.extra})));
            tvRightInterestInfoDes.setText(keyValueRight.key);
        }
    }
}
