/*
 * Collects a name and identity-card number, checks them with the real-name verification request,
 * and on success hands the caller an intent for the next buy screen. In onCreate, both fields are
 * wired to a watcher that enables the next button, and saved values are loaded back into the
 * fields. Pressing next calls submitRealName. A success updates the cached user, calls
 * openNextTarget and saves the entered values. openNextTarget picks the target from the
 * "next_target" extra, sets it as the result and finishes. Back and home both open a give-up
 * dialog, and onResume may show a bank-safety image popup until a per-user flag is set.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.buy.fund.FirstBuyFundActivity;
import com.dranevex.zhiwang.activity.buy.fund.FirstBuyFundAutoInvestActivity;
import com.dranevex.zhiwang.activity.buy.legal.LegalLiquidateBuyActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.RealNameInfo;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.CommonImageDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.ui.Clickable;
import com.dranevex.zhiwang.ui.EditTextFormatHint;
import com.dranevex.zhiwang.ui.GroupClickableWatcher;
import com.dranevex.zhiwang.ui.RiskTestNavigationView;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The layout annotation and the InjectView annotations below bind these fields from the named
 * views, so the fields are non-null by the time onCreate uses them after super.onCreate.
 */
@Layout(R.layout.activity_real_name)
public class RealNameActivity extends BaseActivity implements View.OnClickListener, Clickable {

    @InjectView(R.id.view_risk_test_nav)
    protected RiskTestNavigationView riskTestNavView;
    @InjectView(R.id.cet_name)
    protected ClearableEditText nameEditText;
    @InjectView(R.id.cet_identity)
    protected ClearableEditText identityEditText;
    @InjectView(R.id.tv_identity_format_error)
    protected TextView identityErrorText;
    @InjectView(R.id.tv_new_user_task)
    protected TextView newUserTaskText;
    @InjectView(R.id.bt_next)
    Button nextButton;

    /**
     * Attached to the identity field so identityErrorText reacts to the "identity_id" rule from
     * RuleUtil.RULES while the user types.
     */
    protected EditTextFormatHint formatHintWatcher;

    /**
     * Maps a "next_target" extra value to the activity openNextTarget builds an intent for.
     * "go_first_balance_charge" is handled before this lookup, and an empty extra falls back to
     * FirstBuyActivity.
     */
    protected static final Map<String, Class<? extends BaseActivity>> nextTargetActivities = new HashMap<>();
    static {
        nextTargetActivities.put("go_crowdfunding", CrowdfundingBuyActivity.class);
        nextTargetActivities.put("go_first_buy", FirstBuyActivity.class);
        nextTargetActivities.put("go_choose_due_date", ChooseDueDateActivity.class);
        nextTargetActivities.put("go_first_fund_buy", FirstBuyFundActivity.class);
        nextTargetActivities.put("go_first_fund_auto_invest_buy", FirstBuyFundAutoInvestActivity.class);
        nextTargetActivities.put("go_first_liquidate_buy", FirstBuyLiquidateActivity.class);
        nextTargetActivities.put("go_hjs_first_buy", FirstBuyHJSActivity.class);
        nextTargetActivities.put("go_liquidate_buy", LegalLiquidateBuyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the navigation header to progress index 1 and labels step 1 with the payment text.
        riskTestNavView.setCurrentProgress(false, 1);
        riskTestNavView.setContentText(1, "支付");
        nextButton.setOnClickListener(this);
        // Watches both fields with the "string" and "identity_id" rules and reports back through
        // this activity's Clickable.setClickable, which toggles the next button.
        GroupClickableWatcher.attach(this, new TextView[]{nameEditText, identityEditText}, new String[]{"string", "identity_id"});
        formatHintWatcher = new EditTextFormatHint(identityErrorText, "identity_id", RuleUtil.RULES);
        identityEditText.addTextChangedListener(formatHintWatcher);
        // Starts disabled; only the group watcher turns the button on.
        setClickable(false);
        Map<String, String> data = new HashMap<>();
        TrackingUtil.trackEvent(this, "realname", data);
        showNewUserTip();
        //如果有之前的数据，覆盖进去
        RealNameInfo realNameInfo = SharedPrefsUtil.getRealNameInfo();
        // The watchers are attached before this prefill, so setting the saved text also updates
        // the format hint and the button state. Focus and cursor go to the end of the identity
        // field, and any exception is only printed so the screen still opens.
        if (null != realNameInfo) {
            try {
                nameEditText.setText(realNameInfo.name);
                identityEditText.setText(realNameInfo.idCardNumber);
                identityEditText.requestFocus();
                identityEditText.setSelection(identityEditText.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showNewUserTip() {
        // The tip is loaded only for a logged-in new user. Otherwise the view is hidden, and a
        // null product sends 0 as the product id.
        if(QxfApplication.isLogin() && QxfApplication.getCurrentUser().is_new_user){
            Util.loadTipText(this, product == null ? 0L : product.product_id, "user/realname", newUserTaskText);
        }else{
            newUserTaskText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Input tracking is re-registered on every resume, with each field tagged by its label and
        // the "实名认证" process.
        Map<String, String> map = buildTrackingMap();
        map.put("process", "实名认证");
        ContextUtil.trackTextInput(this, nameEditText, "input", "姓名", map);
        ContextUtil.trackTextInput(this, identityEditText, "input", "身份证", map);

        // Both prefs keys are hashed with the user id, so the popup info and the shown flag are
        // kept per user.
        KeyValue trusteeshipPopupInfo = SharedPrefsUtil.getObject(Util.md5WithUserId("trusteeship_popup_info"), KeyValue.class);
        if (null != trusteeshipPopupInfo && !SharedPrefsUtil.getBoolean(Util.md5WithUserId("bank_safety_showed"))) {
            showBankSafetyPopup(trusteeshipPopupInfo);
        }
    }

    private void showBankSafetyPopup(KeyValue trusteeshipPopupInfo) {
        Util.fetchImage(trusteeshipPopupInfo.key, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // The image arrives asynchronously, so it is dropped if the activity is finishing
                // or destroyed by then.
                if (RealNameActivity.this.isFinishing() || Util.isActivityDestroyed(RealNameActivity.this)) {
                    return;
                }
                bitmap = BitmapResizeUtil.resizeToFullHd(RealNameActivity.this, bitmap);
                showCommonImageDialog(bitmap);
            }

            @Override
            protected void onImageFailed() {

            }
        });
    }

    private void showCommonImageDialog(Bitmap bitmap) {
        // The flag is written before the dialog shows, so later resumes skip the popup even if
        // this one is never dismissed by the user.
        SharedPrefsUtil.putBoolean(Util.md5WithUserId("bank_safety_showed"), true);
        CommonImageDialog dialog = new CommonImageDialog(this);
        // On dismiss, focus returns to the name field and the close is tracked as a click on the
        // popup.
        dialog.setOnDismissListener(dialogInterface -> {
            nameEditText.requestFocus();
            TrackingUtil.trackClick(this,"存管增信弹窗");
        });
        dialog.setBitmap(bitmap);
        dialog.show();
        TrackingUtil.onEvent(this,"Show","存管增信弹窗");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the toolbar home item is intercepted. It opens the give-up dialog and tracks a
        // cancel instead of navigating up.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            showGiveUpDialog();
            Map<String, String> map = new HashMap<>();
            map.put("process", getToolbarTitleText().toString());
            TrackingUtil.trackEventWithCategory(this, "cancel", "", map);
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the first back press is handled here (repeat count 0). Repeats from a held key, and
        // all other keys, go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, keyEvent);
        } else {
            showGiveUpDialog();
            Map<String, String> map = this.buildTrackingMap();
            map.put("process", "实名认证");
            TrackingUtil.trackEventWithCategory(this, "cancel", "", map);
            return true;
        }
    }

    private void showGiveUpDialog() {
        // The dialog texts come from prefs, and each one falls back to its string resource when it
        // is missing or empty.
        String tip = SharedPrefsUtil.getString("cancel_action_tip");
        String cancel = SharedPrefsUtil.getString("cancel_action_cancel");
        String noCancel = SharedPrefsUtil.getString("cancel_action_confirm");

        if (TextUtils.isEmpty(tip)) {
            tip = getString(R.string.pursuit_wealth_hint);
        }
        if (TextUtils.isEmpty(cancel)) {
            cancel = getString(R.string.give_up);
        }
        if (TextUtils.isEmpty(noCancel)) {
            noCancel = getString(R.string.pursuit_wealth);
        }

        // Final copies let the button lambdas log the button labels after the reassignments above.
        final String cancelFinal = cancel;
        final String noCancelFinal = noCancel;

        final AlertDialog dialog = DialogUtil.createAlertBuilder(this).setMessage(tip)
                .setNegativeButton(cancel, (dialog1, which) -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("status", cancelFinal);
                    map.put("process", "实名认证");
                    TrackingUtil.trackEventWithCategory(RealNameActivity.this, "recheck", "", map);
                    // Only the give-up button closes the screen. The stay button just logs its
                    // choice, and the dialog closing leaves the user on this page.
                    supportFinishAfterTransition();

                }).setPositiveButton(noCancel, (dialog12, which) -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("status", noCancelFinal);
                    map.put("process", "实名认证");
                    TrackingUtil.trackEventWithCategory(RealNameActivity.this, "recheck", "", map);

                }).create();
        showManagedDialog(dialog);
    }

    @Override
    public void onClick(View v) {
        // Only the next button is handled. The request is sent before the click is tracked with
        // the button's current text.
        if (v.getId() != R.id.bt_next) {
            return;
        }

        submitRealName();
        TrackingUtil.trackEventWithCategory(this, "Click", nextButton.getText().toString(), buildTrackingMap());
    }

    protected void submitRealName() {
        // Both values are trimmed before sending, and the progress dialog is handed to the
        // listener along with this activity.
        UserHttper.verifyRealName(nameEditText.getText().toString().trim(), identityEditText.getText().toString().trim(), new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int code = response.optInt("return_code");
                String message = response.optString("return_message");
                Map<String, String> map = RealNameActivity.this.buildTrackingMap();
                // 300 and 301 open the failure dialog; 0 and 302 both count as success; any other
                // code only shows the server message in a toast. For example, a 302 reply takes
                // the same path as 0.
                switch (code) {
                    case 300:
                    case 301:
                        showFailDialog(code, message);
                        map.put("status", "失败");
                        TrackingUtil.trackEventWithCategory(RealNameActivity.this, "realname_result", "", map);
                        return;
                    case 302:
                    case 0:
                        User currentUser = QxfApplication.getCurrentUser();
                        // The cached user is marked verified and given the entered name before the
                        // next target is opened.
                        currentUser.has_realname_verify = true;
                        currentUser.name = nameEditText.getText().toString();
                        QxfApplication.setCurrentUser(currentUser);
                        // finish() inside openNextTarget does not stop this method, so the entered
                        // values are still saved for the next prefill and the success is still
                        // tracked.
                        openNextTarget();
                        RealNameInfo realNameInfo = new RealNameInfo();
                        realNameInfo.name = nameEditText.getText().toString();
                        realNameInfo.idCardNumber = identityEditText.getText().toString();
                        SharedPrefsUtil.saveRealNameInfo(realNameInfo);
                        map.put("status", "成功");
                        TrackingUtil.trackEventWithCategory(RealNameActivity.this, "realname_result", "", map);
                        return;
                    default:
                        showToast(message, 0);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                HashMap<String, String> map = new HashMap<>();
                map.put("status", "失败");
                TrackingUtil.trackEventWithCategory(RealNameActivity.this, "realname_result", "", map);
                return false;
            }
        });
    }

    protected void openNextTarget() {
        String nextTarget = getIntent().getStringExtra("next_target");

        // For a balance charge, the caller only gets the entered name back in the result, with no
        // follow-up activity.
        if("go_first_balance_charge".equals(nextTarget)){
            Intent intent = new Intent();
            intent.putExtra("name", nameEditText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
            return ;
        }

        // A null or empty extra falls back to FirstBuyActivity; any other value is looked up in
        // nextTargetActivities.
        Class<? extends BaseActivity> klass = TextUtils.isEmpty(nextTarget) ? FirstBuyActivity.class : nextTargetActivities.get(nextTarget);

        // The intent is returned with setResult rather than started here, so the caller decides
        // what to launch. plan_id defaults to -1 and asset_id to 0 when missing, while amount and
        // coupon_id are copied only if present.
        Intent intent = createIntentFor(klass);
        intent.putExtra("name", nameEditText.getText().toString());
        intent.putExtra("is_first_buy", true);
        intent.putExtra("deliver_address_info", getIntent().getSerializableExtra("deliver_address_info"));
        intent.putExtra("plan_id", getIntent().getIntExtra("plan_id", -1));
        intent.putExtra("asset_id", getIntent().getLongExtra("asset_id", 0L));
        if (getIntent().hasExtra("amount")) {
            intent.putExtra("amount", getIntent().getStringExtra("amount"));
        }
        if (getIntent().hasExtra("coupon_id")) {
            intent.putExtra("coupon_id", getIntent().getLongExtra("coupon_id", 0L));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 300 offers a button that only closes the dialog so the user can edit the input. 301 offers a
     * button that goes to the home tab. Callers pass only these two codes.
     */
    private void showFailDialog(int code, String message) {
        AlertDialog.Builder builder = DialogUtil.createAlertBuilder(this).setTitle("实名认证失败").setMessage(message);
        switch (code) {
            case 300:
                builder.setNegativeButton("返回修改", null);
                break;
            case 301:
                builder.setNegativeButton("返回首页", (dialog, which) -> goToHomeTab());
                break;
        }
        showManagedDialog(builder.create());
    }

    /**
     * Returns a new map each call, keyed "page" with the toolbar title, so callers can add entries
     * without affecting each other.
     */
    protected Map<String, String> buildTrackingMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("page", getToolbarTitleText().toString());
        return map;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Called by the group watcher to enable or disable the next button through the base class
        // helper.
        setButtonEnabled(clickable, nextButton);
    }
}
