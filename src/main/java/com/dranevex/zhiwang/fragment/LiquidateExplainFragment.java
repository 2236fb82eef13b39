/*
 * Explains liquidation terms before the liquidation step. It reads a LiquidateDisplayInfo from the
 * arguments, sets the activity title, fills the description, tip and button from the
 * define_liquidate entry, and on confirm asks the host's listener to switch to the liquidation
 * fragment.
 */
package com.dranevex.zhiwang.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.activity.asset.LiquidateActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.LiquidateDisplayInfo;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

@Layout(R.layout.fragment_liquidate_explain)
public class LiquidateExplainFragment extends BaseFragment {
    @InjectView(R.id.tv_liquidate_desc)
    TextView descText;
    @InjectView(R.id.tv_liquidate_tip)
    TextView tipText;
    @InjectView(R.id.btn_confirm)
    Button confirmButton;
    private LiquidateDisplayInfo displayInfo = null;
    private LiquidateActivity.OnFragmentTransitListener transitListener;

    @Override
    public void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            displayInfo = (LiquidateDisplayInfo) bundle.getSerializable("liquidate_display_info");
        }
        // Without arguments or display info, the title and views are left untouched.
        if (displayInfo == null) return;

        String title = getString(R.string.liquidate_rate_explain);
        // The presence of hjs_info selects the alternate explanation title.
        if (displayInfo.hjs_info != null) {
            title = this.getString(R.string.hjs_liquidate_rate_explain);
        }
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }

        KeyValue defineInfo = KeyValueUtil.findById(displayInfo.info, "define_liquidate");
        // Without a define_liquidate entry the title is still set, but the texts and the button
        // listener are not.
        if (defineInfo == null) return;
        int redColor = Util.getColorSafe(getContext(), R.color.g_red);
        // value is shown with its colour tags in red, extra becomes the tip, and key is both the
        // button label and the tracking label.
        descText.setText(StringFormatUtil.applyColorTags(defineInfo.value, redColor));
        tipText.setText(defineInfo.extra);
        confirmButton.setText(defineInfo.key);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingUtil.onEvent(getActivity(), "Button", "Click", defineInfo.key);
                // Without a listener a tap only records the tracking event.
                if (transitListener != null) {
                    transitListener.transit(LiquidateActivity.FragmentTransitionFlag.GOTO_LIQUIDATE_FRAGMENT);
                }
            }
        });
    }

    public void setTransitListener(LiquidateActivity.OnFragmentTransitListener transitListener) {
        this.transitListener = transitListener;
    }
}
