/*
 * Shows a VIP reward row made of a level badge, the reward text and an icon that opens an
 * explanation dialog. setVipAwardData must run before setAwardText, because it stores awardBase,
 * the reward for each full 10000 of the purchase amount; until then awardBase stays 0 and every
 * computed reward is 0. A null level hides the whole row.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

public class ProductPurchaseAwardView extends FrameLayout {

    private TextView keyView;
    private TextView valueView;
    private ImageView explainIcon;
    private TextView levelView;
    /**
     * Reward for each full 10000 of the amount, parsed from the level's value.
     */
    private long awardBase;

    public ProductPurchaseAwardView(@NonNull Context context) {
        this(context, null);
    }

    public ProductPurchaseAwardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductPurchaseAwardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_product_purchase_award, this);
        keyView = (TextView) findViewById(R.id.tv_element_key);
        valueView = (TextView) findViewById(R.id.tv_element_value);
        explainIcon = (ImageView) findViewById(R.id.iv_vip_award_explain);
        levelView = (TextView) findViewById(R.id.tv_vip_level);
    }

    public void setVipAwardData(final KeyValue vipLevel) {
        if (vipLevel == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        keyView.setText(R.string.vip_right);

        awardBase = StringUtil.parseLongOrZero(vipLevel.value);

        setVipLevelBackground(vipLevel.key);

        if (!TextUtils.isEmpty(vipLevel.key)) {
            levelView.setVisibility(VISIBLE);
            levelView.setText(vipLevel.key);
        } else {
            levelView.setVisibility(GONE);
        }

        // Each call replaces the listener, so the dialog shows the extra text and icon of the most
        // recent level passed in.
        explainIcon.setOnClickListener(v -> {
            DialogUtil.buildTextDialog(getContext(), vipLevel.extra, vipLevel.icon,
                    getResources().getString(R.string.bt_confirm),
                    null);
        });
    }

    /**
     * Each of the three named levels picks its own badge drawable and text color; any other value,
     * including null or empty, falls through to the black-gold style.
     */
    private void setVipLevelBackground(String level) {
        if (TextUtils.equals("黄金", level)) {
            ViewCompat.setBackground(levelView, ContextCompat.getDrawable(getContext(), R.drawable.bg_vip_gold));
            levelView.setTextColor(Util.getColorSafe(getContext(), R.color.color_714e11));
        } else if (TextUtils.equals("铂金", level)) {
            ViewCompat.setBackground(levelView, ContextCompat.getDrawable(getContext(), R.drawable.bg_vip_platinum));
            levelView.setTextColor(Util.getColorSafe(getContext(), R.color.color_8b4316));
        } else if (TextUtils.equals("钻石", level)) {
            ViewCompat.setBackground(levelView, ContextCompat.getDrawable(getContext(), R.drawable.bg_vip_diamand));
            levelView.setTextColor(Util.getColorSafe(getContext(), R.color.color_eceeff));
        } else {
            ViewCompat.setBackground(levelView, ContextCompat.getDrawable(getContext(), R.drawable.bg_vip_black_gold));
            levelView.setTextColor(Util.getColorSafe(getContext(), R.color.color_ffefc5));
        }
    }

    /**
     * Amounts of 10000 or more show the computed reward in color_666666; smaller amounts show the
     * per-10000 rule in the lighter color_aaaaaa.
     */
    public void setAwardText(String rawUseAmount) {
        double useAmount = StringUtil.parseDoubleOrZero(rawUseAmount);

        if (useAmount >= 10000) {
            valueView.setTextColor(Util.getColorSafe(getContext(), R.color.color_666666));
            // Only whole multiples of 10000 count. For an amount of 25000 and an awardBase of 300,
            // floor(2.5) is 2, so the reward is 2 × 300 = 600, which is then passed to
            // formatCents; the multiplication runs on BigDecimal, and longValue takes its integer
            // part.
            long award = DecimalUtil.toBigDecimal(Math.floor(useAmount / 10000.0))
                    .multiply(DecimalUtil.toBigDecimal((double) awardBase))
                    .longValue();
            valueView.setText(String.format("返 ¥ %s", DecimalUtil.formatCents(award)));
        } else {
            valueView.setTextColor(Util.getColorSafe(getContext(),R.color.color_aaaaaa));
            valueView.setText(String.format("每满10000返%s", DecimalUtil.toWholeYuan(awardBase)));
        }
    }
}
