/*
 * Shows a fund reassessment screen whose content FundReassessPresenter supplies through the
 * FundReassessContract.View callbacks, and turns taps back into presenter calls. onCreate builds
 * the two list adapters before it creates the presenter and calls loadData, because the presenter
 * can fill the view at once from intent data. The presenter sends the button values before the
 * product groups, so the KeyValue tags are in place when updateButtonLabels reads them. Selection
 * changes in either adapter come back through onSelectionChanged, which rebuilds the labels with
 * the selected count. Stop, continue and reuse submit the selected products' identity entries with
 * the tag's extra as action type; stop adds a trade password step.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.FundReassessListAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductGroup;
import com.dranevex.zhiwang.contracts.FundReassessContract;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.event.OnFundReassessFinishedEvent;
import com.dranevex.zhiwang.ui.NonScrollableListView;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.activity_fund_reassess)
public class FundReassessActivity extends BaseActivity implements FundReassessListAdapter.OnSelectCallback, FundReassessContract.View {

    @InjectView(R.id.img_faq)
    private ImageView faqImage;

    @InjectView(R.id.tv_auto_invest_hint)
    private TextView autoInvestHint;
    @InjectView(R.id.tv_info)
    private TextView infoText;
    @InjectView(R.id.tv_buy_hint)
    private TextView buyHint;
    @InjectView(R.id.list_auto_invest_product)
    private NonScrollableListView autoInvestList;
    @InjectView(R.id.view_divider3)
    private View divider3;
    @InjectView(R.id.tv_warn)
    private TextView warnText;
    @InjectView(R.id.btn_stop)
    private Button stopButton;
    @InjectView(R.id.btn_reuse)
    private Button reuseButton;
    @InjectView(R.id.btn_reassess)
    private Button reassessButton;
    @InjectView(R.id.reload_data_view_group)
    private View reloadDataGroup;
    @InjectView(R.id.reload_data_btn)
    private Button reloadDataButton;
    @InjectView(R.id.btn_continue)
    private Button continueButton;
    @InjectView(R.id.list_buy_product)
    private NonScrollableListView buyList;
    @InjectView(R.id.view_divider2)
    private View divider2;

    /**
     * Holds the products of the first product group; this activity is its select callback, so a
     * selection change re-enables and relabels the buttons.
     */
    private FundReassessListAdapter autoInvestAdapter;
    /**
     * Holds the products of the second product group and is read together with the first list when
     * building labels and the identity parameter.
     */
    private FundReassessListAdapter buyProductAdapter;

    /**
     * One listener serves every clickable view. Buttons are tracked with their current label,
     * which includes the selected count once updateButtonLabels has run. The FAQ image is not a
     * Button, so its taps are not tracked.
     */
    private View.OnClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (view instanceof Button) {
                TrackingUtil.onEvent(FundReassessActivity.this, "Button", "Click", ((Button) view).getText().toString());
            }
            // Continue and reuse share one branch and submit without a password, while stop may go
            // through a confirm dialog and always ends at the password dialog.
            switch (view.getId()) {
                case R.id.btn_reassess:
                    presenter.startReassess();
                    break;
                case R.id.btn_stop:
                    // The tag is the KeyValue set in showReassessDetails; its value is the confirm
                    // message and its extra is the action type sent to the server.
                    KeyValue stopTag = (KeyValue) view.getTag();
                    // A false return means no confirm text was given, so the password dialog opens
                    // straight away.
                    if (!showStopConfirmDialog(stopTag)) {
                        showPasswordDialog(stopTag.extra);
                    }
                    break;
                case R.id.btn_continue:
                case R.id.btn_reuse:
                    KeyValue continueTag = (KeyValue) view.getTag();
                    presenter.submitAnswers(buildIdentityParam(), null, continueTag.extra);
                    break;
                // The FAQ image asks the presenter for the "faq" entry and opens that entry's
                // extra as a URL.
                case R.id.img_faq:
                    presenter.refreshData();
                    break;
                case R.id.reload_data_btn:
                    presenter.loadData();
                    break;

            }
        }
    };

    /**
     * Ignores the default colors passed in and always uses the fixed dark primary background,
     * white title and navigation icon color, keeping only the line color flag.
     */
    @Override
    protected void applyToolbarColors(int defaultBgColor, int defaultTitleColor, int defaultUpEnableIconColor, boolean enableLineColor) {
        super.applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.w_navigation_title, enableLineColor);
    }

    /**
     * Collects the "identity" KeyValue of each selected product, auto-invest list first, then the
     * buy list, skipping products without one. Two selected products give a JSON array of two
     * KeyValues; no selection gives an empty array.
     */
    private String buildIdentityParam() {
        List<Product> autoInvestItems = autoInvestAdapter.getSelectedProducts();
        List<Product> buyItems = buyProductAdapter.getSelectedProducts();
        List<KeyValue> values = new ArrayList<>();
        for (Product item : autoInvestItems) {
            KeyValue value = KeyValueUtil.findById(item.product_list_items, "identity");
            if (value != null) {
                values.add(value);
            }
        }
        for (Product item : buyItems) {
            KeyValue value = KeyValueUtil.findById(item.product_list_items, "identity");
            if (value != null) {
                values.add(value);
            }
        }
        String strJsonArray = GsonUtil.getGson().toJson(values, new TypeToken<List<KeyValue>>() {
        }.getType());
        // Base64 without '=' padding; because NO_WRAP is not set, Android's encoder also breaks
        // long output into lines.
        return strJsonArray != null ? Base64.encodeToString(strJsonArray.getBytes(), Base64.NO_PADDING) : "";
    }

    /**
     * Returns true only when a confirm dialog was shown, in which case the password step waits for
     * the confirm button.
     */
    private boolean showStopConfirmDialog(final KeyValue tag) {
        if (tag == null || TextUtils.isEmpty(tag.value)) {
            return false;
        }
        DialogUtil.buildConfirmDialog(this, tag.value, getString(R.string.confirm_stop), getString(R.string.consider_once_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackingUtil.onEvent(FundReassessActivity.this, "Button", "Click", getString(R.string.label_dialog_confirm_stop));
                showPasswordDialog(tag.extra);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only records the tap; no request is made.
                TrackingUtil.onEvent(FundReassessActivity.this, "Button", "Click", getString(R.string.label_dialog_cancel_stop));
            }
        });
        return true;
    }

    /**
     * actionType is the tag extra of the stop button; the password is read from the dialog only
     * when its confirm button is pressed.
     */
    private void showPasswordDialog(final String actionType) {
        final InputTradePasswordDialog inputDialog = new InputTradePasswordDialog(this);
        inputDialog.setTitle(R.string.input_trade_password_title);
        inputDialog.setMessage((CharSequence) null);
        inputDialog.setMessage(null);
        inputDialog.setBuyButton(R.string.string_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The identity parameter is built at confirm time, so it reflects the selection at
                // that moment.
                presenter.submitAnswers(buildIdentityParam(), inputDialog.getEncryptedPassword(), actionType);
            }
        });
        inputDialog.show();
    }

    /**
     * Set through setPresenter in onCreate before loadData runs; every click path depends on it.
     */
    FundReassessContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarIconVisible(R.drawable.icon_action_back, true);
        autoInvestAdapter = new FundReassessListAdapter(this);
        buyProductAdapter = new FundReassessListAdapter(this);
        autoInvestAdapter.setOnSelectCallback(this);
        buyProductAdapter.setOnSelectCallback(this);
        autoInvestList.setAdapter(autoInvestAdapter);
        buyList.setAdapter(buyProductAdapter);
        setPresenter(new FundReassessPresenter(this, this));
        // May call back into the show methods before returning when the intent already carries
        // data, which is why the adapters are attached above.
        presenter.loadData();
        stopButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);
        reassessButton.setOnClickListener(clickListener);
        reuseButton.setOnClickListener(clickListener);
        faqImage.setOnClickListener(clickListener);
        reloadDataButton.setOnClickListener(clickListener);
    }

    @Override
    public void setPresenter(FundReassessContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showAssetInfo(KeyValue value) {
        if (value == null) {
            return;
        }
        // A null value leaves the current title unchanged.
        setTitle(value.key);
    }

    @Override
    public void showRiskLevel(KeyValue riskLevelValue) {
        if (riskLevelValue == null) {
            faqImage.setVisibility(View.GONE);
        } else {
            faqImage.setVisibility(View.VISIBLE);
            faqImage.setImageResource(R.drawable.icon_faq);
        }
    }

    @Override
    public void showAssessResult(KeyValue assessResultValue) {
        if (assessResultValue == null) {
            infoText.setVisibility(View.GONE);
        } else {
            infoText.setVisibility(View.VISIBLE);
            // The key and extra of the entry, along with the link color, are passed to
            // StringFormatUtil.setServiceProtocolLink, and its result becomes the text.
            infoText.setText(StringFormatUtil.setServiceProtocolLink(infoText, assessResultValue.key, assessResultValue.extra, R.color.f_link, this));
        }
    }

    @Override
    public void showProductGroups(List<ProductGroup> groups) {
        if (groups == null) {
            autoInvestHint.setVisibility(View.GONE);
            buyHint.setVisibility(View.GONE);
            autoInvestList.setVisibility(View.GONE);
            buyList.setVisibility(View.GONE);
        } else {
            // 先隐藏divider2，divider3，没有分组名称时再显示
            divider2.setVisibility(View.GONE);
            divider3.setVisibility(View.GONE);
            if (groups.size() > 0) {
                ProductGroup group = groups.get(0);
                if (!TextUtils.isEmpty(group.group_name)) {
                    // 显示分组名称
                    autoInvestHint.setVisibility(View.VISIBLE);
                    autoInvestHint.setText(group.group_name);
                } else {
                    // 不显示分组名称
                    autoInvestHint.setVisibility(View.GONE);
                    divider2.setVisibility(View.VISIBLE);
                }
                autoInvestAdapter.setProducts(group.products);
            }

            if (groups.size() > 1) {
                ProductGroup group = groups.get(1);
                if (!TextUtils.isEmpty(group.group_name)) {
                    buyHint.setVisibility(View.VISIBLE);
                    buyHint.setText(group.group_name);
                } else {
                    buyHint.setVisibility(View.GONE);
                    divider3.setVisibility(View.VISIBLE);
                }
                buyProductAdapter.setProducts(group.products);
            }

            // Runs after the adapters have their products, so the label count reflects any
            // selection the new products carry.
            setButtonsEnabled(true);
            updateButtonLabels();
        }
    }

    @Override
    public void showTotalAssets(KeyValue value) {
        if (value == null) {
            warnText.setVisibility(View.GONE);
        } else {
            warnText.setVisibility(View.VISIBLE);
            warnText.setText(value.key);
        }
    }

    /**
     * Each button is hidden when its value is null; otherwise its text is value.key. Stop,
     * continue and reuse keep the value as their tag, because click handling and
     * updateButtonLabels read key and extra from it. Reassess gets no tag, since its link is read
     * from the presenter's data.
     */
    @Override
    public void showReassessDetails(KeyValue stopButtonValue, KeyValue continueButtonValue, KeyValue reassessButtonValue, KeyValue reuseButtonValue) {
        if (stopButtonValue == null) {
            stopButton.setVisibility(View.GONE);
        } else {
            stopButton.setVisibility(View.VISIBLE);
            stopButton.setText(stopButtonValue.key);
            stopButton.setTag(stopButtonValue);
        }

        if (continueButtonValue == null) {
            continueButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setText(continueButtonValue.key);
            continueButton.setTag(continueButtonValue);
        }

        if (reassessButtonValue == null) {
            reassessButton.setVisibility(View.GONE);
        } else {
            reassessButton.setVisibility(View.VISIBLE);
            reassessButton.setText(reassessButtonValue.key);
        }

        if (reuseButtonValue == null) {
            reuseButton.setVisibility(View.GONE);
        } else {
            reuseButton.setVisibility(View.VISIBLE);
            reuseButton.setText(reuseButtonValue.key);
            reuseButton.setTag(reuseButtonValue);
        }

    }

    /**
     * The reload panel is shown when there is no data and hidden once data is displayed.
     */
    @Override
    public void setReloadPanelVisible(boolean needReloadData) {
        if (needReloadData) {
            reloadDataGroup.setVisibility(View.VISIBLE);
        } else {
            reloadDataGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Re-enables the buttons and refreshes their labels.
     */
    @Override
    public void onSelectionChanged() {
        setButtonsEnabled(true);
        updateButtonLabels();
    }

    /**
     * Rebuilds each visible label from the tag's key, not from the current text, so the count is
     * replaced rather than appended again. Hidden buttons are skipped, since they may have no tag.
     */
    private void updateButtonLabels() {
        int selectedCount = 0;
        selectedCount += autoInvestAdapter.getSelectedProducts().size();
        selectedCount += buyProductAdapter.getSelectedProducts().size();

        if (continueButton.getVisibility() == View.VISIBLE) {
            KeyValue tag = (KeyValue) continueButton.getTag();
            continueButton.setText(buildButtonLabel(tag.key, selectedCount));
        }

        if (reuseButton.getVisibility() == View.VISIBLE) {
            KeyValue tag = (KeyValue) reuseButton.getTag();
            reuseButton.setText(buildButtonLabel(tag.key, selectedCount));
        }

        if (stopButton.getVisibility() == View.VISIBLE) {
            KeyValue tag = (KeyValue) stopButton.getTag();
            stopButton.setText(buildButtonLabel(tag.key, selectedCount));
        }
    }

    /**
     * With zero selected the plain prefix is returned; for example prefix "Continue" with 2
     * selected is formatted through fund_reassess_button_operation with "Continue" and 2.
     */
    private String buildButtonLabel(String prefix, int selectedCount) {
        if (selectedCount <= 0) {
            return prefix;
        }
        return String.format(getString(R.string.fund_reassess_button_operation), prefix, selectedCount);
    }

    /**
     * The event is posted on the default EventBus every time this screen is destroyed, including
     * when the presenter replaces it with a new instance after a submit.
     */
    @Override
    protected void onDestroy() {
        // 通知评估结束
        EventBus.getDefault().post(new OnFundReassessFinishedEvent());
        super.onDestroy();
    }

    /**
     * The reassess button is not included; it stays as showReassessDetails left it.
     */
    private void setButtonsEnabled(boolean enabled) {
        continueButton.setEnabled(enabled);
        reuseButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
    }

}
