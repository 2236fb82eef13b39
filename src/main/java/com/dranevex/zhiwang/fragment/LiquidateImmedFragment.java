/*
 * Shows a liquidation screen for one asset and submits the liquidation request from it. initView
 * reads a LiquidateDisplayInfo, the asset id and the asset title from the fragment arguments, then
 * fills the header, rate, fee and action sections from key-value entries looked up by id in
 * displayInfo.info. Whether hjs_info is present picks the title, the button text and the request
 * wording. The confirm button, the protocol check and a result from a started activity all end in
 * onConfirmClicked, which either opens the protocol page or calls confirmLiquidate with the
 * formatted message, asset id, rate and share.
 */
package com.dranevex.zhiwang.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.asset.LiquidateActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.LiquidateDisplayInfo;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.inflater.impl.CreditAdditionBottomTipsInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * <b>即时清算</b>
 */

@Layout(R.layout.fragment_liquidate_immed)
public class LiquidateImmedFragment extends LiquidateBaseFragment {

    // title
    @InjectView(R.id.tv_head_title) TextView headTitle;
    // asset current amount
    @InjectView(R.id.tv_head_left_key) TextView headLeftKey;
    @InjectView(R.id.tv_head_left_value) TextView headLeftValue;
    // asset annual rate
    @InjectView(R.id.tv_head_medium_key) TextView headMediumKey;
    @InjectView(R.id.tv_head_medium_value) TextView headMediumValue;
    // asset remain days
    @InjectView(R.id.tv_head_right_key) TextView headRightKey;
    @InjectView(R.id.tv_head_right_value) TextView headRightValue;
    // phone action
    @InjectView(R.id.tv_action_phone) TextView actionPhone;

    // info ui
    @InjectView(R.id.tv_info_title) TextView infoTitle;
    @InjectView(R.id.linear_info_container) LinearLayout infoContainer; //container
    @InjectView(R.id.tv_info_left_key) TextView infoLeftKey; // left key, value and extra
    @InjectView(R.id.tv_info_left_value) TextView infoLeftValue;
    @InjectView(R.id.tv_info_left_extra) TextView infoLeftExtra;
    @InjectView(R.id.tv_info_right_key) TextView infoRightKey; // right key, value and extra
    @InjectView(R.id.tv_info_right_value) TextView infoRightValue;
    @InjectView(R.id.tv_info_right_extra) TextView infoRightExtra;

    // fee ui
    @InjectView(R.id.tv_desc_top_key) TextView descTopKey;
    @InjectView(R.id.tv_desc_top_value) TextView descTopValue;
    @InjectView(R.id.tv_desc_bottom_key) TextView descBottomKey;
    @InjectView(R.id.tv_desc_bottom_value) TextView descBottomValue;

    // protocol ui
    @InjectView(R.id.protocol_view) ProtocolView protocolView;

    // liquidate button
    @InjectView(R.id.bt_action_confirm) Button confirmButton;

    // bottom container
    @InjectView(R.id.ll_container_liquidate_immed) private LinearLayout bottomContainer;


    private LiquidateActivity.OnFragmentTransitListener transitListener; // transit listener
    private LiquidateDisplayInfo displayInfo; // liquidate display info
    private String assetTitle; // asset title
    private long assetId; // asset id

    {
        displayInfo = null;
        transitListener = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This fragment only adds menu items after this call, which makes the host call
        // onCreateOptionsMenu for it.
        setHasOptionsMenu(true); // set has option menu
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Clearing the menu first means only the items from menu_liquidate are shown for this
            // screen.
            menu.clear();
        }
        inflater.inflate(R.menu.menu_liquidate, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The explain item is consumed even when displayInfo is null; then no page opens.
        if (id == R.id.menu_liquidate_explain) {
            if (displayInfo != null) {
                ContextUtil.openUrl(getContext(), displayInfo.liquidate_intro_url); // click option, jump to web
            }
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initView() {
        // get display info from bundle
        Bundle bundle = getArguments();

        if (bundle != null) {
            // If the bundle is missing, the id stays 0, the title stays null and displayInfo stays
            // null, so the early return below skips all binding.
            displayInfo = (LiquidateDisplayInfo) bundle.getSerializable("liquidate_display_info");

            // asset id and asset title
            assetId = bundle.getLong("asset_id", 0);
            assetTitle = bundle.getString("asset_title");
            // The title is forced to non-null because it is shown in the header and inserted into
            // the apply message.
            if (assetTitle == null) {
                assetTitle = "";
            }
        }

        if (displayInfo == null) {
            // Without display info no view is bound and no click listener is set, so the layout
            // keeps its default content.
            return;
        }

        String activityTitle = getString(R.string.liquidate);
        if (displayInfo.hjs_info != null) {
            activityTitle = getString(R.string.hjs_liquidate);
        }
        // set title
        if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }

        bindHeader();

        bindRateInfo(); // bind rate info

        bindFeeInfo();

        bindInfoUi(); // bind view

        // Tips are added whenever hjs_info is null, because the title then stays the plain
        // liquidate string; with hjs_info present they are added only if both title strings match
        // when case is ignored.
        if (activityTitle.equalsIgnoreCase(getString(R.string.liquidate)) || displayInfo.hjs_info == null) {
            addBottomTips();
        }
    }

    private void addBottomTips() {
        CreditAdditionBottomTipsInflater inflater = new CreditAdditionBottomTipsInflater();
        // The inflater gets bottomContainer as the parent, but the view is attached by addView
        // only when the inflater returns one.
        View bottomTipsView = inflater.inflateView(getContext(), bottomContainer, null);
        if (bottomTipsView != null) {
            bottomContainer.addView(bottomTipsView);
        }
    }

    /**
     * 绑定 view
     */
    private void bindInfoUi() {
        // Both texts switch on hjs_info, just as the activity title does in initView.
        confirmButton.setText(displayInfo.hjs_info == null ? R.string.liquidate : R.string.hjs_liquidate); // confirm button view
        infoTitle.setText(displayInfo.hjs_info == null ? R.string.liquidate_immediately : R.string.hjs_liquidate_immediately); // bind info title

        // confirm button click
        confirmButton.setOnClickListener(v -> {
            TrackingUtil.onEvent(getActivity(), "Click", getString(R.string.liquidate));
            onConfirmClicked();
        });

        // bind protocol
        bindProtocolView();

        // bind phone action
        Util.setServicePhone(getContext(), actionPhone); // bind phone
    }

    /**
     * option when confirm button click
     */
    private void onConfirmClicked() {
        // When isProtocolValid reports true, this click only opens the protocol page. The request
        // code 7316 branch of onActivityResult checks the box and calls this method again.
        if (isProtocolValid(protocolView)) {
            openProtocolPage(protocolView);
            return;
        }

        // apply for liquidate
        String liquidateAmount = KeyValueUtil.getValueByType(displayInfo.info, "liquidate_amount", KeyValueUtil.TypeEnum.VALUE);
        String applyFormat = getString(displayInfo.hjs_info == null ? R.string.apply_for_liquidate : R.string.hjs_apply_for_liquidate, assetTitle, liquidateAmount);

        String rateValue = KeyValueUtil.getValueByType(displayInfo.info, "default_rate", KeyValueUtil.TypeEnum.VALUE);
        // The share stays -1 when hjs_info is null or its "all" entry is missing or has an empty
        // extra; for example an extra of "3" gives share 3.
        int share = -1;
        if (displayInfo.hjs_info != null) {
            KeyValue shareKey = KeyValueUtil.findById(displayInfo.hjs_info.liquidate_share, "all");
            if (shareKey != null && !TextUtils.isEmpty(shareKey.extra)) {
                share = StringUtil.parseIntOrZero(shareKey.extra);
            }
        }
        // The formatted apply text has its color tags rendered in the red color before it is
        // passed on with the asset id, raw rate value and share.
        confirmLiquidate(StringFormatUtil.applyColorTags(applyFormat, Util.getColorSafe(getContext(), R.color.g_red)), assetId, rateValue, share);
    }

    /**
     * 绑定协议
     */
    private void bindProtocolView() {
        // The button is enabled when the box is checked, or when the protocol must be read before
        // agreeing, so a click can still reach onConfirmClicked and open the protocol page.
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) -> { // bind checked view
            ContextUtil.setButtonEnabled(getContext(), confirmButton, protocolView.isChecked() || protocolView.isNeedReadBeforeAgree());
        });
        // The listener is set before binding, so a check change made while binding also updates
        // the button.
        bindProtocol(displayInfo.protocol_entity, protocolView); // bind protocol
    }


    /**
     * 绑定费用
     */
    private void bindFeeInfo() {
        KeyValue descTop = KeyValueUtil.findById(displayInfo.info, "actual_amount");
        if (descTop != null) {
            descTopKey.setText(descTop.key);
            descTopValue.setText(descTop.value);
        }

        // Declared final so the click lambda below can capture it and use its key for tracking.
        final KeyValue descBottom = KeyValueUtil.findById(displayInfo.info, "fee");
        if (descBottom != null) {
            descBottomKey.setText(descBottom.key);
            descBottomValue.setText(StringFormatUtil.applyStrikeAndColorTags(getContext(), descBottom.value, R.color.g_red));

            descBottomKey.setOnClickListener(view -> {
                TrackingUtil.onEvent(getActivity(), "Click", descBottom.key);
                // The alert entry is looked up on each click, not at bind time. If it is absent,
                // the click is tracked but no dialog is shown.
                KeyValue feeKey = KeyValueUtil.findById(displayInfo.info, "fee_alert");

                if (feeKey != null) {
                    // The positive button uses the entry's extra as its text and has no listener,
                    // so pressing it only closes the dialog.
                    showDialog(DialogUtil.createAlertBuilder(getContext())
                            .setTitle(feeKey.key)
                            .setMessage(feeKey.value)
                            .setPositiveButton(feeKey.extra, null)
                            .create());
                }
            });
        }
    }

    private void bindRateInfo() {
        KeyValue left_key = KeyValueUtil.findById(displayInfo.info, "default_rate");
        if (left_key != null) {
            infoLeftKey.setText(left_key.key);
            // The rate value must be a plain decimal integer string, since Long.parseLong throws
            // NumberFormatException on anything else, including null. formatRate is then called
            // with false.
            infoLeftValue.setText(formatRate(Long.parseLong(left_key.value), false));
            infoLeftExtra.setText(left_key.extra);
        }

        KeyValue right_key = KeyValueUtil.findById(displayInfo.info, "liquidate_amount");
        if (right_key != null) {
            infoRightKey.setText(right_key.key);
            infoRightValue.setText(right_key.value);
            infoRightExtra.setText(right_key.extra);
        }

        // Tapping the rate block asks the host to show the explain fragment, but only after
        // setOnFragmentTransitListener has supplied a listener.
        infoContainer.setOnClickListener(view -> {
            if (transitListener != null) {
                transitListener.transit(LiquidateActivity.FragmentTransitionFlag.GOTO_EXPLAIN_FRAGMENT);
            }
        });
    }


    /**
     * 绑定 head
     */
    private void bindHeader() {
        headTitle.setText(assetTitle); // title

        // Each header column stays at its layout default when its entry id is missing from info.
        KeyValue currentAmount = KeyValueUtil.findById(displayInfo.info, "current_asset");
        if (currentAmount != null) {
            headLeftKey.setText(currentAmount.key);
            headLeftValue.setText(currentAmount.value);
        }

        KeyValue annualRate = KeyValueUtil.findById(displayInfo.info, "annual_rate");
        if (annualRate != null) {
            headMediumKey.setText(annualRate.key);
            headMediumValue.setText(annualRate.value);
        }

        KeyValue remainDays = KeyValueUtil.findById(displayInfo.info, "remain_days");
        if (remainDays != null) {
            headRightKey.setText(remainDays.key);
            headRightValue.setText(remainDays.value);
        }
    }

    /**
     * 设置切换监听器
     */
    public void setOnFragmentTransitListener(LiquidateActivity.OnFragmentTransitListener listener) {
        // Used by the rate-block click in bindRateInfo. If it is never called, that click does
        // nothing.
        this.transitListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the protocol box unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 7315 only checks the box and tracks the agreement. Request code 7316 checks
        // it and then retries the confirm flow right away.
        if (requestCode == 7315) {
            protocolView.setChecked(true);
            TrackingUtil.trackClick(getActivity(), getString(R.string.agree_protocol));
        } else if (requestCode == 7316) {
            protocolView.setChecked(true);
            onConfirmClicked();
        }
    }
}
