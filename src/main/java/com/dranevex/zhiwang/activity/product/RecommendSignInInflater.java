/*
 * Builds the sign-in row for a Recommend item: a bold-styled label from sign_in.key, a fixed icon
 * and arrow, and a tappable row. Tapping opens the link in sign_in.value and then logs a click
 * event named after the displayed label.
 */
package com.dranevex.zhiwang.activity.product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class RecommendSignInInflater implements DataViewInflater<Recommend> {
    @SuppressLint("InflateParams")
    @Override
    public View inflateView(final Context context, ViewGroup parent, final Recommend data) {
        // Callers must handle a null return, which happens whenever the item or its sign-in entry
        // is absent.
        if (null == data || null == data.sign_in) {
            return null;
        }

        // With a null root the view is not attached here, so the caller must add it to a container
        // itself.
        View signInView = LayoutInflater.from(context).inflate(R.layout.layout_recommend_sign_in, null);
        RelativeLayout rlSignIn = (RelativeLayout) signInView.findViewById(R.id.rl_sign_in);
        final TextView signInText = (TextView) signInView.findViewById(R.id.tv_sign_in_text);
        ImageView signInHint = (ImageView) signInView.findViewById(R.id.img_sign_in_hint);
        ImageView signInDetail = (ImageView) signInView.findViewById(R.id.img_sign_in_detail);

        // The key text may carry style tags. They are rendered bold.
        signInText.setText(
                StringFormatUtil.applyStyleTags(StringUtil.objectToString(data.sign_in.key), SpanStringBuilder.FontStyle.BOLD));
        signInHint.setImageResource(R.drawable.icon_sign_in);
        signInDetail.setImageResource(R.drawable.detail_arrow_gray);
        rlSignIn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The value is read at tap time, not at bind time, so a later change to
                // data.sign_in changes the link that opens.
                ContextUtil.openUrl(context, StringUtil.objectToString(data.sign_in.value));
                // toString drops the bold spans, so the event label holds only the plain
                // characters of the displayed text.
                TrackingUtil.onEvent(context, "Button", "Click", signInText.getText().toString());
            }
        });

        return signInView;
    }
}
