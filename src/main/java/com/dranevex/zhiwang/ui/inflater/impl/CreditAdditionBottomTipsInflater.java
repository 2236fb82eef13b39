/*
 * Inflates a bottom banner image, but only when the stored about-us URLs include a non-empty image
 * address; otherwise it returns null. When the data is a Recommend, the image also gets centered
 * placement with vertical margins.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 底部信息增信广告提示
 */
public class CreditAdditionBottomTipsInflater implements DataViewInflater {

    @Override
    public View inflateView(Context context, ViewGroup parent, Object data) {
        AboutUsUrls aboutMeUrl = SharedPrefsUtil.getAboutUsUrls();
        // The caller has to handle a null return, which happens when nothing is stored or the
        // image URL is empty.
        if (aboutMeUrl != null && aboutMeUrl.add_trust_pos_img != null && !TextUtils.isEmpty(aboutMeUrl.add_trust_pos_img)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_bottom_credit_addition, parent, false);
            ImageView ivCreditAddition = view.findViewById(R.id.iv_bottom_credit_addition_tips);
            if (data instanceof Recommend) {
                // Copies the current size into new FrameLayout params, then adds margin_30 above
                // and below and centers the image horizontally; any other kind of data keeps the
                // params from the layout.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ivCreditAddition.getLayoutParams());
                layoutParams.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.margin_30), 0,
                    context.getResources().getDimensionPixelOffset(R.dimen.margin_30));
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                ivCreditAddition.setLayoutParams(layoutParams);
            }
            // Loads the image from the stored URL, scaled using the dp_48 dimension.
            Util.loadScaledBitmap(ivCreditAddition, aboutMeUrl.add_trust_pos_img,
                    context.getResources().getDimensionPixelOffset(R.dimen.dp_48), false);
            return view;
        }
        return null;
    }
}
