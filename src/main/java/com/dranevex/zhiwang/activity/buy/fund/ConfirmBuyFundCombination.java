/*
 * Builds a purchase confirmation screen for a fund combination by stacking the product's own view,
 * a spacer and one key/value row per info entry into one container. It then wires the buy button
 * and the agreement checkbox. Everything is built once from the inherited product in onCreate.
 * addInfoItems relies on initViews having already returned early for a null product, and
 * applyItemBackground picks each row's border from its position in the info array. The buy
 * button's enabled state follows the agreement checkbox, which is forced checked and hidden when
 * the product carries no protocol.
 */
package com.dranevex.zhiwang.activity.buy.fund;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.product.FundCombination;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.ItemViewFormatter;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.activity_confirm_fund_combination)
public class ConfirmBuyFundCombination extends BaseActivity {

    @InjectView(R.id.ll_container)
    private LinearLayout contentContainer;

    @InjectView(R.id.protocol_view)
    private ProtocolView protocolView;

    @InjectView(R.id.tv_fund_inc_explain)
    private TextView incExplainView;

    @InjectView(R.id.bt_buy)
    private Button buyButton;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, because initViews reads product and the injected views
        // immediately, so both must be set by then.
        initViews();
    }

    void initViews() {
        // Without a product the screen stays empty: no title, rows, button text or listeners are
        // set.
        if (product == null) {
            return;
        }
        setTitle(getString(R.string.buy) + product.name);

        View view = new FundCombination().createView(product, this);   //构造FundCombination并创建其视图
        contentContainer.addView(view);

        TextView gapView = new TextView(this);
        gapView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.margin_10)));//高度为margin_10的控件用来当间隔
        contentContainer.addView(gapView);

        addInfoItems();//解析info填充到layout中的container里

        incExplainView.setText(product.disclaimer);
        buyButton.setText(product.sell_tag);
        // A click first starts the purchase and then logs a Button/Click event labelled with the
        // button's current text, which was set from product.sell_tag.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(product);
                TrackingUtil.onEvent(ConfirmBuyFundCombination.this, "Button", "Click", buyButton.getText().toString());
            }
        });
        protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButtonEnabled(isChecked, buyButton);
            }
        });
        if (product.fund_combination_info != null && product.fund_combination_info.protocol_entity != null) {
            //有协议就显示
            protocolView.setText(StringFormatUtil.setServiceProtocolLink(
                    protocolView.getTextView(),
                    product.fund_combination_info.protocol_entity.protocol_content,
                    product.fund_combination_info.protocol_entity.h5,
                    R.color.f_link,
                    this
            ));
            // The initial agreement state comes from the product's is_selected flag rather than
            // defaulting to unchecked.
            protocolView.setChecked(product.fund_combination_info.protocol_entity.is_selected);
        } else {
            //没有协议就隐藏checkbox
            protocolView.setChecked(true);
            protocolView.setVisibility(View.GONE);
        }
    }

    private void addInfoItems() {
        if (product.fund_combination_info == null || product.fund_combination_info.info == null) {
            return;
        }
        // Rows are added in array order, and size is also handed to applyItemBackground so the
        // first and last rows get distinct borders.
        int size = product.fund_combination_info.info.length;   //KeyValue info[]的长度
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < size; i++) {
            KeyValue kv = product.fund_combination_info.info[i];//一次创建一个item_key_value布局并设置
            View view = inflater.inflate(R.layout.item_key_value, contentContainer, false);//布局套在指定容器下，并且不为View绑定container
            // Rows are display-only, so clicks are turned off.
            view.setClickable(false);
            applyItemBackground(view, i, size);

            TextView keyView = (TextView) view.findViewById(R.id.tv_key);
            keyView.setText(kv.key);
            // The key text is black and the value text grey, whatever the row's position.
            keyView.setTextColor(Util.getColorSafe(this, R.color.a_black));

            TextView valueView = (TextView) view.findViewById(R.id.tv_extra);
            valueView.setText(kv.value);
            valueView.setTextColor(Util.getColorSafe(this, R.color.b_grey));

            contentContainer.addView(view);
        }
    }

    //根据view在整体中的不同位置实现不同的边框布局
    private void applyItemBackground(View view, int index, int length) {
        // With three entries, index 0 gets a top line, index 1 an indented top line, and index 2
        // lines on both sides with the top indented. A single entry is checked first so it gets
        // both lines instead of being treated as index 0.
        if (length == 1) {
            ItemViewFormatter.decorateBothLines(view);
        } else if (index == 0) {
            ItemViewFormatter.decorateTopLine(view);
        } else if (index == length - 1) {
            ItemViewFormatter.decorateBothLinesTopIndented(view);
        } else {
            ItemViewFormatter.decorateTopLineIndented(view);
        }
    }
}
