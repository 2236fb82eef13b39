/*
 * Shows a cash-out screen for one asset, built from a LiquidateDisplayInfo in the fragment
 * arguments. The user picks a rate and, for the hjs_info variant, a share count before confirming.
 * initView reads the arguments, then calls setupRateControls, setupAmountDetails and
 * setupConfirmButton in that order; it returns early with no setup when the display info is
 * missing. The rate is kept in currentRate as the typed percentage times 100. Every change from
 * the buttons, text field, share popup or radio group goes through refreshRate, which recomputes
 * the amounts via computeAmounts and redraws the texts. Confirming checks the rate range, then
 * either opens the protocol page or hands the rate and share count to confirmLiquidate, and
 * onActivityResult can resume that submission.
 */
package com.dranevex.zhiwang.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.LiquidateDisplayInfo;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.inflater.impl.CreditAdditionBottomTipsInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

@Layout(R.layout.fragment_liquidate)
public class LiquidateFragment extends LiquidateBaseFragment {
    @InjectView(R.id.tv_adjust_title)
    TextView adjustTitle;
    @InjectView(R.id.tv_adjust_rate_tip)
    TextView adjustRateTip;
    @InjectView(R.id.iBtn_rate_minus)
    ImageButton rateMinusButton;
    @InjectView(R.id.et_rate_input)
    EditText rateInput;
    @InjectView(R.id.iBtn_rate_add)
    ImageButton rateAddButton;
    @InjectView(R.id.tv_input_suffix)
    TextView inputSuffix;
    @InjectView(R.id.tv_rate_desc)
    TextView rateDesc;
    @InjectView(R.id.tv_hint_title)
    private TextView hintTitle;
    @InjectView(R.id.protocol_view)
    ProtocolView protocolView;
    @InjectView(R.id.tv_desc_top_value)
    TextView descTopValue;
    @InjectView(R.id.tv_desc_top_key)
    TextView descTopKey;
    @InjectView(R.id.tv_desc_bottom_key)
    TextView descBottomKey;
    @InjectView(R.id.tv_desc_bottom_value)
    TextView descBottomValue;
    @InjectView(R.id.tv_action_phone)
    TextView actionPhone;
    @InjectView(R.id.bt_action_confirm)
    Button confirmButton;
    @InjectView(R.id.rg_portion)
    RadioGroup portionGroup;
    @InjectView(R.id.ll_select_share_count)
    private LinearLayout selectShareCountLayout;
    @InjectView(R.id.rb_portion)
    private RadioButton portionRadio;
    @InjectView(R.id.rb_all_in)
    private RadioButton allInRadio;
    @InjectView(R.id.tv_share_count)
    private TextView shareCountText;
    private ListPopupWindow shareCountPopup;
    @InjectView(R.id.ll_container_liquidate)
    private LinearLayout liquidateContainer;

    /**
     * Null until initView reads it from the arguments; when it stays null, initView returns before
     * any control is set up.
     */
    private LiquidateDisplayInfo displayInfo = null;
    private long assetId;
    private String assetTitle;
    /**
     * The typed percentage times 100, so "5.25" in the field is 525 here; computeAmounts divides
     * it by 10000.
     */
    private long currentRate = 0;
    private double liquidateAmount;
    private double actualAmount;
    private long minRate;
    private long maxRate;
    /**
     * Step for the plus and minus buttons in currentRate's units, so one step moves the shown rate
     * by 0.1 (10 / 100).
     */
    private static long rateStep = 10;
    private int redColor;
    /**
     * Fee rate in the same hundredths-of-a-percent units, parsed from the "fee" entry's extra; 50
     * means 0.5% of the amount.
     */
    private long feeRate = 0;
    private double feeAmount;
    private String feeTextFormat;
    /**
     * When false, computeAmounts charges no fee and refreshRate leaves the fee text as
     * setupAmountDetails wrote it.
     */
    private boolean hasFee = true;
    /**
     * Number of shares multiplied into the amount for the hjs_info variant; the multiplication is
     * skipped unless it is above zero.
     */
    private int shareCount = 1;
    /**
     * Stays -1 when the "all" entry's extra is not an integer, and since computeAmounts needs a
     * positive count, the amount is then left unmultiplied.
     */
    private int allInShareCount = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes any items already in the menu, so only this fragment's menu is shown.
        if (menu != null) {
            menu.clear();
        }
        inflater.inflate(R.menu.menu_liquidate, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The explain item is consumed even when no display info is loaded, in which case nothing
        // opens.
        if (item.getItemId() == R.id.menu_liquidate_explain) {
            if (displayInfo != null) {
                ContextUtil.openAssetDetail(((BaseActivity) getActivity()),
                        displayInfo.liquidate_intro_url);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void initView() {
        // 获取申请变现时的参数
        Bundle args = getArguments();
        if (args != null) {
            // A missing "asset_id" gives 0, and a missing title becomes an empty string so the
            // confirmation message does not get null from the arguments.
            displayInfo = (LiquidateDisplayInfo) args.getSerializable("liquidate_display_info");
            assetId = args.getLong("asset_id", 0);
            assetTitle = args.getString("asset_title");
            if (assetTitle == null) {
                assetTitle = "";
            }
        }
        if (displayInfo == null) {
            return;
        }
        String title = getString(R.string.liquidate);
        // For the hjs_info variant, both the asset title and the screen title come from that info
        // instead of the arguments.
        if (displayInfo != null && displayInfo.hjs_info != null) {
            assetTitle = displayInfo.hjs_info.title;
            title = getString(R.string.hjs_liquidate);
        }
        getActivity().setTitle(title);
        redColor = Util.getColorSafe(((BaseActivity) getActivity()), R.color.g_red);
        // Order matters: setupRateControls sets hasFee and feeTextFormat before its own final
        // refreshRate call uses them. setupAmountDetails then writes the server's fixed texts into
        // the two value fields, where they stay until the next refreshRate.
        setupRateControls();
        setupAmountDetails();
        setupConfirmButton();
        // True for the plain variant; with hjs_info set, it holds only if the two title strings
        // match ignoring case.
        if (title.equalsIgnoreCase(getString(R.string.liquidate)) || displayInfo.hjs_info == null) {
            addBottomTips();
        }
    }

    private void addBottomTips() {
        // The tips view is appended at the end of the container, and nothing is added when the
        // inflater returns null.
        View tipsView = new CreditAdditionBottomTipsInflater().inflateView(((BaseActivity) getActivity()), liquidateContainer, null);
        if (tipsView != null) {
            liquidateContainer.addView(tipsView);
        }
    }

    private void setupRateControls() {
        minRate = displayInfo.min_rate;
        maxRate = displayInfo.max_rate;
        // The default rate comes from the "default_rate" entry's value and the fee rate from the
        // "fee" entry's extra.
        String defaultRateStr = KeyValueUtil.getValueByType(displayInfo.info, "default_rate",
                KeyValueUtil.TypeEnum.VALUE);
        String feeRateStr = KeyValueUtil.getValueByType(displayInfo.info, "fee",
                KeyValueUtil.TypeEnum.EXTRA);
        // A missing or non-numeric default starts the rate at minRate.
        try {
            currentRate = Long.parseLong(defaultRateStr);
        } catch (Exception e) {
            currentRate = minRate;
        }
        // No fee extra at all means no fee; an extra that is present but not a number still counts
        // as a fee, at rate 0.
        if (TextUtils.isEmpty(feeRateStr)) {
            feeRate = 0;
            hasFee = false;
        } else {
            hasFee = true;
            try {
                feeRate = Long.parseLong(feeRateStr);
            } catch (Exception e) {
                feeRate = 0;
            }
            // "%%" survives as a literal percent sign for the later String.format. For example,
            // feeRate 50 gives "0.5%%(约%s元)", which refreshRate fills with the formatted fee
            // amount in place of %s.
            feeTextFormat = new DecimalFormat("0.0#").format(feeRate / 100d) + "%%(约%s元)";
        }
        // The optional "rate_range" entry supplies the section title and a tip with color tags.
        KeyValue range = KeyValueUtil.findById(displayInfo.info, "rate_range");
        if (range != null) {
            adjustTitle.setText(range.key);
            adjustRateTip.setText(StringFormatUtil.applyColorTags(range.value, redColor));
        }
        // With state saving off, a restored EditText does not bring back old text that could
        // differ from currentRate.
        rateInput.setSaveEnabled(false);
        // Posted so it runs after layout, when getWidth returns the real width. The suffix then
        // starts half the field width plus half the width of "99.99" from the left edge; a width
        // of 200 and text of 40 give padding 120.
        rateInput.post(new Runnable() {
            @Override
            public void run() {
                double textWidth = Math.ceil(inputSuffix.getPaint().measureText("99.99"));
                inputSuffix.setPadding((int) Math.ceil((rateInput.getWidth() + textWidth) / 2f),
                        0, 0, 0);
            }
        });
        rateAddButton.setOnTouchListener(new View.OnTouchListener() {
            long lastEventTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN always steps. Later move events of the same touch step again only
                // after more than 100 ms, so holding and moving repeats about ten steps a second.
                // Returning true consumes the event.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || (event.getAction() == MotionEvent.ACTION_MOVE
                        && event.getEventTime() - lastEventTime > 100)) {
                    lastEventTime = event.getEventTime();
                    // Clamped so holding the button stops at maxRate: with maxRate 1200 and
                    // currentRate 1195, the next step lands on 1200, not 1205. Passing null makes
                    // refreshRate rewrite the field from currentRate.
                    currentRate = Math.min(maxRate, currentRate + rateStep);
                    refreshRate(null);
                }
                return true;
            }
        });
        // Mirrors the add button's timing and event consumption, stepping down and clamping at
        // minRate.
        rateMinusButton.setOnTouchListener(new View.OnTouchListener() {
            long lastEventTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || (event.getAction() == MotionEvent.ACTION_MOVE
                        && event.getEventTime() - lastEventTime > 100)) {
                    lastEventTime = event.getEventTime();
                    currentRate = Math.max(minRate, currentRate - rateStep);
                    refreshRate(null);
                }
                return true;
            }
        });
        // Parses typed text into currentRate. This watcher itself replaces the field's text
        // through refreshRate or a revert, so each change can run it again.
        rateInput.addTextChangedListener(new TextWatcher() {
            String previousText;
            String currentText;
            int cursorPosition;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentText = s.toString();
                // Marks the position just after the inserted text, start plus count, so
                // afterTextChanged can put the cursor back there.
                cursorPosition = start + count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restores the cursor, which a setText from refreshRate or a revert would
                // otherwise move.
                rateInput.setSelection(cursorPosition);
                // This check ends the nested calls: refreshRate(currentText) sets the text again,
                // and the nested run returns here once the text no longer changes.
                if (previousText.equals(currentText)) {
                    return;
                }
                // An emptied field gives rate 0 and stays empty instead of showing a formatted
                // zero; the confirm check rejects it later if minRate is above 0.
                if (TextUtils.isEmpty(currentText)) {
                    currentRate = 0;
                    refreshRate("");
                    return;
                }

                int dotIndex = currentText.indexOf(".");
                // 修正小数点位数
                if (dotIndex >= 0 && currentText.length() - dotIndex - 1 > 2) {
                    currentText = currentText.substring(0, dotIndex + 2 + 1);
                }

                try {
                    // "5.25" times 100 gives 525; longValue drops any remaining fraction.
                    long newRate = new BigDecimal(currentText).multiply(new BigDecimal(100))
                            .longValue();
                    // Values above maxRate, like text BigDecimal cannot parse, put the previous
                    // text back; values below minRate are accepted here and left to the confirm
                    // check.
                    if (newRate > maxRate) {
                        rateInput.setText(previousText);
                    } else {
                        currentRate = newRate;
                        refreshRate(currentText);
                    }
                } catch (Exception e) {
                    rateInput.setText(previousText);
                }
            }
        });
        refreshRate(null);
    }

    private void refreshRate(String text) {
        rateMinusButton.setEnabled(currentRate > minRate);
        rateAddButton.setEnabled(currentRate < maxRate);
        // Given text is kept exactly as the user typed it, while null rewrites the field from
        // currentRate through formatRate.
        rateInput.setText(text != null ? text : formatRate(currentRate, false));
        computeAmounts();
        // The description and the received amount both pass amounts rounded with Math.round to
        // DecimalUtil.formatCents.
        String descString = getString(displayInfo.hjs_info == null ? R.string.liquidate_amount :
                        R.string.hjs_liquidate_amount,
                DecimalUtil.formatCents(Math.round(liquidateAmount)));
        rateDesc.setText(StringFormatUtil.applyColorTags(descString, redColor));

        descTopValue.setText(DecimalUtil.formatCents(Math.round(actualAmount)) + "元");

        // Without a fee, the fee value field keeps the text setupAmountDetails put there.
        if (hasFee) {
            String feeText = String.format(feeTextFormat, DecimalUtil.formatCents(Math.round(feeAmount)));
            descBottomValue.setText(feeText);
        }
    }

    /**
     * liquidateAmount = param_a / (param_b + param_c × rate / 10000); with param_a 10500, param_b
     * 1, param_c 1 and rate 500, it is 10500 / 1.05 = 10000.
     */
    private void computeAmounts() {
        // 计算变现款项
        liquidateAmount = displayInfo.param_a /
                (displayInfo.param_b + displayInfo.param_c * currentRate / 10000d);
        // The hjs_info variant rounds the per-share amount before multiplying, so three shares of
        // 10000.4 give 30000 rather than 30001.2.
        if (displayInfo.hjs_info != null && shareCount > 0) {
            liquidateAmount = Math.round(liquidateAmount);
            liquidateAmount *= shareCount;
        }
        // 计算实际到账金额
        if (hasFee) {
            // 计算手续费
            feeAmount = liquidateAmount * feeRate / 10000d;
            // With feeRate 50, a 30000 amount has a fee of 30000 × 50 / 10000 = 150 and an actual
            // amount of 29850.
            actualAmount = liquidateAmount - feeAmount;
        } else {
            feeAmount = 0;
            actualAmount = liquidateAmount;
        }
    }

    /**
     * When isProtocolValid returns true, the protocol page opens instead. Otherwise the message
     * with the asset title and rounded amount goes to confirmLiquidate, along with the rate as a
     * string and the current share count.
     */
    private void submitLiquidate() {
        if (isProtocolValid(protocolView)) {
            openProtocolPage(protocolView);
        } else {
            String formatAmountString = DecimalUtil.formatCents(Math.round(liquidateAmount));
            String message = getString(displayInfo.hjs_info == null ? R.string.apply_for_liquidate :
                    R.string.hjs_apply_for_liquidate, assetTitle, formatAmountString);
            confirmLiquidate(StringFormatUtil.applyColorTags(message, redColor), assetId,
                    StringUtil.longToString(currentRate), shareCount);
        }
    }

    private void setupConfirmButton() {
        confirmButton.setText(displayInfo.hjs_info == null ? R.string.liquidate : R.string.hjs_liquidate);
        confirmButton.setOnClickListener(v -> {
            TrackingUtil.onEvent(getActivity(), "Click", getString(R.string.liquidate));
            // Typed rates can be below minRate or empty, so the range is checked again here before
            // submitting.
            if (currentRate > maxRate || currentRate < minRate) {
                showDialog(DialogUtil.createAlertBuilder(((BaseActivity) getActivity()))
                        .setMessage("变现利率必须在\n"
                                + formatRate(minRate, true)
                                + "~" + formatRate(maxRate, true) + "之间")
                        .setPositiveButton(R.string.bt_confirm, null)
                        .create());
                return;
            }
            submitLiquidate();
        });
        setupProtocol();
        // Share selection appears only for the hjs_info variant, which starts with the all-in
        // option checked and the portion count disabled.
        if (displayInfo.hjs_info == null) {
            selectShareCountLayout.setVisibility(View.GONE);
        } else {
            selectShareCountLayout.setVisibility(View.VISIBLE);
            KeyValue keyValue = KeyValueUtil.findById(displayInfo.hjs_info.liquidate_share, "all");
            hintTitle.setText(keyValue.key);
            allInRadio.setText(keyValue.value);
            allInRadio.setChecked(true);
            shareCountText.setEnabled(false);
            try {
                // A non-integer extra leaves allInShareCount at -1.
                allInShareCount = Integer.valueOf(keyValue.extra);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            shareCount = allInShareCount;
            keyValue = KeyValueUtil.findById(displayInfo.hjs_info.liquidate_share, "portion");
            portionRadio.setText(keyValue.value);
            // The "portion" entry's extra is a comma-separated list of share counts, and the first
            // one is shown as the initial choice.
            String[] portionValues = keyValue.extra.split(",");
            // An empty list disables the portion option and returns early, which also skips
            // setting the service phone at the end of this method.
            if (portionValues.length == 0) {
                portionRadio.setEnabled(false);
                return;
            } else {
                shareCountPopup = new ListPopupWindow(((BaseActivity) getActivity()));
                shareCountPopup.setAnchorView(shareCountText);
                shareCountPopup.setContentWidth(
                        getResources().getDimensionPixelSize(R.dimen.margin_50));

                shareCountText.setText(portionValues[0]);

                shareCountPopup.setAdapter(new ArrayAdapter<>(((BaseActivity) getActivity()),
                        R.layout.item_simple_string_array_list,
                        portionValues));
                // Picking a count parses it, falling back to 1 when it is not an integer. It then
                // closes the popup and refreshes with the typed rate text, so the field is not
                // reformatted.
                shareCountPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            shareCount = Integer.valueOf(portionValues[position].trim());
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                            shareCount = 1;
                        }
                        shareCountText.setText(portionValues[position]);
                        shareCountPopup.dismiss();
                        refreshRate(rateInput.getText().toString().trim());
                    }
                });
                shareCountText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCountPopup.show();
                    }
                });
                // Switching options restores the all-in count or reparses the shown portion count,
                // falling back to 1, then refreshes with the typed rate text.
                portionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == allInRadio.getId()) {
                            shareCountText.setEnabled(false);
                            shareCount = allInShareCount;
                        } else {
                            shareCountText.setEnabled(true);
                            try {
                                shareCount = Integer.valueOf(
                                        shareCountText.getText().toString().trim());
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                                shareCount = 1;
                            }
                        }
                        refreshRate(rateInput.getText().toString().trim());
                    }
                });
            }
        }
        Util.setServicePhone(getActivity(), actionPhone);
    }

    private void setupProtocol() {
        // The confirm button is enabled when the box is checked or when the protocol view reports
        // it needs reading before agreeing.
        protocolView.setOnCheckedChangeListener((buttonView, isChecked) ->
                ContextUtil.setButtonEnabled(((BaseActivity) getActivity()), confirmButton,
                        protocolView.isChecked() || protocolView.isNeedReadBeforeAgree()));
        bindProtocol(displayInfo.protocol_entity, protocolView);
    }

    private void setupAmountDetails() {
        // The "actual_amount" and "fee" entries supply the labels and initial texts of the two
        // detail rows.
        KeyValue keyValue = KeyValueUtil.findById(displayInfo.info, "actual_amount");
        if (keyValue != null) {
            descTopKey.setText(keyValue.key);
            descTopValue.setText(keyValue.value);
        }

        final KeyValue feeKeyValue = KeyValueUtil.findById(displayInfo.info, "fee");
        if (feeKeyValue != null) {
            descBottomKey.setText(feeKeyValue.key);
            descBottomValue.setText(StringFormatUtil.applyStrikeAndColorTags(((BaseActivity) getActivity()), feeKeyValue.value, R.color.g_red));
            // Tapping the fee label shows the "fee_alert" entry as a dialog, with its extra as the
            // button label; when that entry is absent, the tap is only tracked.
            descBottomKey.setOnClickListener(view -> {
                TrackingUtil.onEvent(getActivity(), "Click", feeKeyValue.key);
                KeyValue feeAlertKeyValue = KeyValueUtil.findById(displayInfo.info, "fee_alert");
                if (feeAlertKeyValue != null) {
                    showDialog(DialogUtil.createAlertBuilder(((BaseActivity) getActivity()))
                            .setTitle(feeAlertKeyValue.key)
                            .setMessage(feeAlertKeyValue.value)
                            .setPositiveButton(feeAlertKeyValue.extra, null)
                            .create());
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 7315 only checks the protocol box and tracks the agreement, while 7316 checks it and
        // goes straight on to submitLiquidate.
        if (requestCode == 7315) {
            protocolView.setChecked(true);
            TrackingUtil.trackClick(getActivity(), getString(R.string.agree_protocol));
            return;
        }
        if (requestCode == 7316) {
            protocolView.setChecked(true);
            submitLiquidate();
            return;
        }
    }
}
