/*
 * Builds the safety-assurance card from intro items with id "safe". createView stores them as the
 * view tag and calls bindView, which takes an item whose extra is "title" as the header and every
 * other item as an assurance entry. The entries fill a horizontal RecyclerView whose cells split
 * the screen width evenly, each showing an icon, a label and a description.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PortfolioSafetyAssuranceInflater extends AbsInflater {
    @Override
    public View createView(Product product, Context context) {
        if (product == null || product.product_intro_items == null||product.product_intro_items.length==0) {
            return null;
        }
        // No "safe" items means no view.
        List<KeyValue> filterList = KeyValueUtil.filterById(product.product_intro_items, "safe");
        if (filterList == null||filterList.isEmpty()) {
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_portfolio_safety_assurance_inflater, null);
        view.setTag(filterList);
        bindView(view, product, context);
        return view;
    }

    @Override
    void bindView(View view, Product product, Context context) {
        List<KeyValue> tag = (List<KeyValue>) view.getTag();
        FrameLayout flTitle = view.findViewById(R.id.fl_title_container);
        TextView tvTitle = view.findViewById(R.id.tv_title_left);
        TextView tvTitleRight = view.findViewById(R.id.tv_title_right);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_safety_assurance);

        KeyValue title = null;
        List<KeyValue> safe = new ArrayList<>();
        // Unlike the experts card, any extra other than "title" counts as an entry, since extra
        // here carries the icon source. If several titles exist, the last one wins.
        for (KeyValue keyValue : tag) {
            if (TextUtils.equals("title", keyValue.extra)) {
                title = keyValue;
            } else {
                safe.add(keyValue);
            }
        }

        //绑定标题
        if (title != null) {
            flTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title.key);
            // Setting an empty string when unit is empty clears text left by an earlier bind.
            if(!TextUtils.isEmpty(title.unit)){
                tvTitleRight.setText(title.unit);
            } else {
                tvTitleRight.setText("");
            }
            final String unitUrl = title.value;
            tvTitleRight.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The click is logged with the right text, or with the title text when the
                    // right text is empty, and then opens the title item's value as a URL.
                    String unit = tvTitleRight.getText().toString();
                    if (TextUtils.isEmpty(unit)) {
                        unit = tvTitle.getText().toString();
                    }
                    TrackingUtil.trackClick(context, unit);
                    ContextUtil.openUrl(context, unitUrl);
                }
            });
        } else {
            flTitle.setVisibility(View.GONE);
        }


        setupSafetyList(context, recyclerView, safe);
    }

    private void setupSafetyList(Context context, RecyclerView recyclerView, final List<KeyValue> experts) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // An empty list is treated as size one so the width is never divided by zero. With a
        // 1080-pixel screen and three entries, each cell is 360 pixels wide.
        int size = experts.size()>0? experts.size():1;
        final int itemWidth = DisplayMetricsUtil.getScreenWidth() / size;
        CommonAdapter commonAdapter = new CommonAdapter<KeyValue>(context, experts) {
            @Override
            public int getLayoutRes(int position) {
                return R.layout.item_product_safe;
            }

            @Override
            public void onBindItem(ViewHolder holder, int position, int i) {
                // The width is set on every bound cell so each one gets the same share regardless
                // of its layout's own width.
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView imgSafe = holder.findImageView(R.id.img_safe_icon);
                TextView tvSafeKey = holder.findTextView(R.id.tv_safe_key);
                TextView tvSafeValue = holder.findTextView(R.id.tv_safe_value);

                KeyValue keyValue = experts.get(position);
                // Key and value pass through StringUtil.objectToString before display, while extra
                // is used as the icon's image source.
                tvSafeKey.setText(StringUtil.objectToString(keyValue.key));
                tvSafeValue.setText(StringUtil.objectToString(keyValue.value));//描述
                Util.loadImage(imgSafe, keyValue.extra);
            }
        };
        recyclerView.setAdapter(commonAdapter.getRecyclerAdapter());
    }
}
