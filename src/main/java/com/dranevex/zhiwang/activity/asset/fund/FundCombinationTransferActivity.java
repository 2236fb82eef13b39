/*
 * Shows a combination fund rebalance: its current and target allocations from a TransferInfo, tip
 * labels, and an optional protocol checkbox. Once the checkbox allows it, the transfer button asks
 * for the trade password and submits the request. The flow is onCreate reading the extras, then
 * bindTipLabels, which draws both allocations with showStatus and wires the protocol and button.
 * The button calls showPasswordDialog, whose confirm runs submitTransfer. On success,
 * handleResponse parses a PayResult and showResult opens the result screen and finishes this one.
 * The password dialog is created once and shared between the button path and the network-error
 * retry path.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.TransferInfo;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.PercentView;
import com.dranevex.zhiwang.ui.ProtocolView;
import com.dranevex.zhiwang.ui.inflater.impl.CombinationStatusInflater;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.json.JSONObject;

@Layout(R.layout.layout_28guzhai_tiaocang)
public class FundCombinationTransferActivity extends BaseActivity {
    @InjectView(R.id.percent_view_target)
    private PercentView targetPercentView;

    @InjectView(R.id.tv_data1)
    private TextView data1Text;

    @InjectView(R.id.tv_data2)
    private TextView data2Text;

    @InjectView(R.id.tv_data3)
    private TextView data3Text;

    @InjectView(R.id.tv_data4)
    private TextView data4Text;

    @InjectView(R.id.percent_view_current)
    private PercentView currentPercentView;

    @InjectView(R.id.current_status_container)
    private LinearLayout currentStatusContainer;

    @InjectView(R.id.target_status_container)
    private LinearLayout targetStatusContainer;

    @InjectView(R.id.protocol_view)
    private ProtocolView protocolView;

    @InjectView(R.id.btn_transfer)
    private Button transferButton;

    @InjectView(R.id.view_divider2)
    private View divider2;

    @InjectView(R.id.view_divider3)
    private View divider3;

    @InjectView(R.id.tv_transfer_tip)
    private TextView transferTipView;

    /**
     * Passed as a Serializable extra, so TransferInfo has to stay serializable for newIntent and
     * onCreate to work.
     */
    private TransferInfo transferInfo;

    private InputTradePasswordDialog passwordDialog;

    /**
     * Defaults to 0 when the "asset_id" extra is missing; it is sent unchanged with the transfer
     * request.
     */
    private long assetId;

    public static Intent newIntent(Context context, TransferInfo transferInfo,
                                   long assetId) {
        Intent intent = new Intent(context, FundCombinationTransferActivity.class);
        intent.putExtra("transfer_info", transferInfo);
        intent.putExtra("asset_id", assetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarIconVisible(R.drawable.icon_action_back, true);
        transferInfo = (TransferInfo) getIntent().getSerializableExtra("transfer_info");
        assetId = getIntent().getLongExtra("asset_id", 0L);
        // Without transfer info the screen stays unbound, and the transfer button never gets a
        // click listener.
        if (transferInfo == null) {
            return;
        }
        bindTipLabels();
    }

    @Override
    protected void applyToolbarColors(int statusBarColor, int toolbarColor, int iconColor, boolean isReset) {
        // Ignores the colors passed in and always applies the app's primary colors.
        super.applyToolbarColors(R.color.app_color_primary_dark, R.color.app_color_primary, R.color.w_navigation_title, isReset);
    }

    private void bindTipLabels() {
        // The four labels and the intro tip are set only when tips is non-empty. The allocations,
        // protocol and button below are bound either way.
        if (transferInfo.tips != null && transferInfo.tips.length > 0) {
            // data1 and data2 get the key and value of the "portion" entry. data3 and data4 get
            // only the keys of the "current_status" and "target_status" entries.
            data1Text.setText(KeyValueUtil.getValueByType(transferInfo.tips, "portion",
                    KeyValueUtil.TypeEnum.KEY));
            data2Text.setText(KeyValueUtil.getValueByType(transferInfo.tips, "portion",
                    KeyValueUtil.TypeEnum.VALUE));
            data3Text.setText(KeyValueUtil.getValueByType(transferInfo.tips, "current_status",
                    KeyValueUtil.TypeEnum.KEY));
            data4Text.setText(KeyValueUtil.getValueByType(transferInfo.tips, "target_status",
                    KeyValueUtil.TypeEnum.KEY));
            // The "intro" entry drives the clickable tip line, and showTip hides that line when
            // the entry is absent.
            KeyValue tip = KeyValueUtil.findById(transferInfo.tips, "intro");
            showTip(tip);
        }

        showStatus(transferInfo.current_status, currentStatusContainer, currentPercentView, divider2);
        showStatus(transferInfo.target_status, targetStatusContainer, targetPercentView, divider3);

        // Each change to the checkbox recomputes whether the transfer button is enabled.
        protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTransferButton();
            }
        });

        // With no protocol, the checkbox is forced on and hidden, so the agreement never gates the
        // transfer.
        if (transferInfo.protocol_entity == null) {
            protocolView.setChecked(true);
            protocolView.setVisibility(View.GONE);
        } else {
            String protocolContent = transferInfo.protocol_entity.protocol_content;
            String protocolUrl = transferInfo.protocol_entity.h5;
            // The protocol text is turned into a link pointing at the protocol's h5 URL.
            CharSequence serviceProtocolWords = StringFormatUtil.setServiceProtocolLink(protocolView.getTextView(), protocolContent, protocolUrl, R.color.f_link, this);
            protocolView.setText(serviceProtocolWords);
            protocolView.setChecked(transferInfo.protocol_entity.is_selected);
        }

        transferButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showPasswordDialog();
            }
        });
    }

    /**
     * Uses the tip's key as the label text and its value as the URL opened on click. Its extra is
     * an image URL; the loaded bitmap is resized and set as the left drawable. If the load fails,
     * the label keeps no icon.
     */
    private void showTip(final KeyValue tip) {
        if (tip != null) {
            transferTipView.setVisibility(View.VISIBLE);
            transferTipView.setText(StringUtil.objectToString(tip.key));
            transferTipView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ContextUtil.openUrl(FundCombinationTransferActivity.this, tip.value);
                }
            });
            Util.fetchImage(StringUtil.objectToString(tip.extra), new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(),
                            BitmapResizeUtil.resizeToFullHd(FundCombinationTransferActivity.this, bitmap));
                    transferTipView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }

                @Override
                protected void onImageFailed() {
                }
            });
        } else {
            transferTipView.setVisibility(View.GONE);
        }
    }

    /**
     * The percent chart appears only for 1 to 5 items. With zero items or more than five, the
     * chart is hidden and the divider is shown instead. Every item gets a row colored by its
     * position, and these rows are appended to the container without removing existing children.
     */
    private void showStatus(KeyValue[] items, ViewGroup listView, PercentView percentView, View divider) {
        if (items != null) {
            if (items.length <= 0) {
                percentView.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            } else if (items.length <= 5) {
                percentView.setVisibility(View.VISIBLE);
                percentView.setData(getPercents(items));
                divider.setVisibility(View.GONE);
            } else {
                percentView.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }
            CombinationStatusInflater inflater = new CombinationStatusInflater();
            for (KeyValue item : items) {
                View view = inflater.createView(this, listView);
                // The color comes from the item's index. For example, the item at index 6 gets
                // colors[6 % 5], which is the second color.
                int color = getSliceColor(indexOf(items, item));
                inflater.bindView(view, item, color);
                // This is a reference comparison against the array's last element, so only that
                // row hides its divider.
                if (item == items[items.length - 1]) {
                    inflater.setDividerVisible(view, false);
                }
                // Once the list is too long for the chart, the margins of every row are reset.
                if (items.length > 5) {
                    inflater.resetMargins(view);
                }
                listView.addView(view);
            }
        }
    }

    /**
     * The five fixed colors repeat by modulo. Index 7 maps to 7 % 5 = 2, the third color.
     */
    private int getSliceColor(int index) {
        int[] colors = new int[] {
                Color.parseColor("#E51F26"),
                Color.parseColor("#FF6948"),
                Color.parseColor("#FF9515"),
                Color.parseColor("#FFCA08"),
                Color.parseColor("#FFD9B2"),
        };
        return colors[index % colors.length];
    }

    /**
     * Searches by reference, not equals. It returns 0, which means the first color, when the array
     * is null or the item is not found.
     */
    private int indexOf(KeyValue[] items, KeyValue current) {
        if (items != null) {
            for (int i = 0; i  < items.length; i++) {
                if (items[i] == current) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void showPasswordDialog() {
        // The dialog is built once and reused, so its confirm listener is attached only on first
        // use.
        if (passwordDialog == null) {
            passwordDialog = new InputTradePasswordDialog(this);
            passwordDialog.setTitle(R.string.input_trade_password_title);
            passwordDialog.setMessage("");
            passwordDialog.setBankHintText(null);
            passwordDialog.setBuyButton(R.string.title_activity_fund_combination_transfer, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the encrypted form of the password leaves the dialog and goes into the
                    // request.
                    String password = passwordDialog.getEncryptedPassword();
                    submitTransfer(password);
                }
            });
        }
        // The previous input is cleared before every show so an old password is never resubmitted.
        passwordDialog.clearPassword();
        passwordDialog.show();
        TrackingUtil.onEvent(this, "Popup", "Click",
                getString(R.string.title_activity_fund_combination_transfer));
    }

    /**
     * Sends the asset id and encrypted password, and the listener manages the payment progress
     * dialog. On a network error, the base handling runs first, then the dialog reopens empty so
     * the user can retry.
     */
    private void submitTransfer(String password) {
        AssetHttper.requestAssetSettingsWithPassword(assetId, password,
                new CommonQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
                    @Override
                    public void onDataReceived(JSONObject data) {
                        FundCombinationTransferActivity.this.handleResponse(data);
                    }

                    @Override
                    public void onVolleyError(VolleyError volleyError) {
                        super.onVolleyError(volleyError);
                        passwordDialog.clearPassword();
                        passwordDialog.show();
                    }
                });

    }

    private void handleResponse(JSONObject data) {
        // The JSONObject is serialized back to a string so Gson can map it onto PayResult.
        String jsonStr = data.toString();
        PayResult result = GsonUtil.fromJson(jsonStr, PayResult.class);
        showResult(result);
    }

    /**
     * Passes a fixed title and button label to the result screen. finish removes this screen, so
     * going back does not return to a rebalance that was already submitted.
     */
    private void showResult (PayResult result) {
        String title = "调仓申请已提交";
        String button = "成功";
        startActivity(FundHandleResultActivity.newIntent(FundCombinationTransferActivity.this, result, title, false, button));
        finish();
    }

    /**
     * The button is enabled exactly when the protocol checkbox is checked.
     */
    private void updateTransferButton() {
        setButtonEnabled(protocolView.isChecked(), transferButton);
    }

    /**
     * Takes each item's extra up to its first "%" and parses it as a float. For example, "35.5%"
     * becomes 35.5f, and text that does not parse goes through parseFloatOrZero.
     */
    private float[] getPercents(KeyValue[] items) {
        float[] looms = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            looms[i] = StringUtil.parseFloatOrZero(items[i].extra.split("%")[0]);
        }
        return looms;
    }
}
