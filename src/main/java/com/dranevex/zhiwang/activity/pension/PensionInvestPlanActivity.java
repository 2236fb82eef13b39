/*
 * Shows one pension investment program and lets the user submit it as a new plan, a trial run or a
 * change to an existing plan. onCreate reads the program, advice and input from intent extras and
 * fills each section from the program's keyed entries. The start button and the attempt text
 * either post the plan or first open login for request 2001; the resultCode field remembers which
 * action to resume. A successful submit leads to an asset detail page, a modify-success screen, or
 * loadProduct, whose next_step picks a purchase flow. The program field is replaced by refetches
 * and by results for requests 1000 and 1001, and every bind method reads it.
 */
package com.dranevex.zhiwang.activity.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.house.ModifyPortfolioPlanSuccessActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.PensionInputBean;
import com.dranevex.zhiwang.bean.PensionInvestmentAdvice;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.bean.PortionBean;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.listener.EdgeAdsListener;
import com.dranevex.zhiwang.ui.DiscreteSeekBar;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.dranevex.zhiwang.ui.inflater.impl.PensionGoalInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionInvestPlanInflater;
import com.dranevex.zhiwang.ui.inflater.impl.PensionInvestPlanSuggestInflater;
import com.dranevex.zhiwang.ui.inflater.impl.WebViewInflater;
import com.dranevex.zhiwang.util.AmountUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.PortionUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Layout(R.layout.activity_pension_invest_plan)
public class PensionInvestPlanActivity extends BaseActivity {

    @InjectView(R.id.pension_invest_plan_scroll_view)
    private ZwScrollView scrollView;

    /**
     * Its current position is sent as the "portion" parameter and is also used as the id when
     * looking up that portion's first_amount.
     */
    @InjectView(R.id.seek_bar)
    private DiscreteSeekBar seekBar;

    @InjectView(R.id.start_invest)
    private TextView startInvestButton;

    @InjectView(R.id.pension_invest_plan_service)
    private ImageView serviceIcon;

    @InjectView(R.id.tv_attempt)
    private TextView attemptView;

    /**
     * Read by every bind method and by buildRequestParams. If it is null, onCreate stops before
     * binding anything.
     */
    private PensionProgram program;
    private PensionInvestmentAdvice investmentAdvice;

    private PensionGoalInflater goalInflater;
    private PensionInvestPlanInflater planInflater;
    private PensionInvestPlanSuggestInflater suggestInflater;
    private WebViewInflater webViewInflater;

    private EdgeAdsListener edgeAdsListener;

    /**
     * Set from each submit response, or to 0 when the response has no such field, and read by
     * loadProduct. A modify submit sends the intent extra of the same name instead.
     */
    private long portfolioPensionId;

    // 登录返回后要继续执行的操作：1 为 attempt，16 为开始投资
    private int resultCode;

    /**
     * The modify flag changes the title, makes the start button always enabled, and sends the
     * start action through trade-password entry.
     */
    public static Intent createIntent(Context context, PensionInputBean input, PensionProgram program, PensionInvestmentAdvice investmentAdvice, long portfolioPensionId, boolean modify) {
        Intent intent = new Intent(context, PensionInvestPlanActivity.class);
        intent.putExtra("pension_input", input);
        intent.putExtra("pension_program", program);
        intent.putExtra("pension_investment_advice", investmentAdvice);
        intent.putExtra("portfolio_pension_id", portfolioPensionId);
        intent.putExtra("modify", modify);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflaters are created before any bind call, and planInflater gets selectPortion as
        // its callback for later portion changes.
        initInflaters();
        readExtras();
        // Without a program extra the screen stays unbound, because every bind step below
        // dereferences program.
        if (program == null) {
            return;
        }
        updateTitle();
        bindWarn();
        bindGoal();
        bindSuggest();
        bindPlan();
        bindWebView();
        bindButtons();
        bindServiceIcon();
    }

    private void readExtras() {
        program = (PensionProgram) getIntent().getSerializableExtra("pension_program");
        investmentAdvice = (PensionInvestmentAdvice) getIntent().getSerializableExtra("pension_investment_advice");
    }

    /**
     * Read from the intent on each call, so the mode is fixed for the activity's lifetime.
     */
    private boolean isModify() {
        return getIntent().getBooleanExtra("modify", false);
    }

    private void updateTitle() {
        if (isModify()) {
            setTitle(R.string.modify_pension_invest_plan);
        }
    }

    private void initInflaters() {
        goalInflater = new PensionGoalInflater();
        planInflater = new PensionInvestPlanInflater(this::selectPortion);
        suggestInflater = new PensionInvestPlanSuggestInflater();
        webViewInflater = new WebViewInflater();
    }

    private void bindWarn() {
        if (program.details == null) {
            return;
        }
        // The entry's key, not its value, is the text shown in the warning view.
        KeyValue warn = KeyValueUtil.findById(program.details, "warn");
        if (warn != null) {
            TextView title = (TextView) findViewById(R.id.warn);
            title.setText(warn.key);
        }
    }

    private void bindGoal() {
        View goalLayout = findViewById(R.id.pension_goal);
        goalInflater.bindProgram(goalLayout, program);
    }

    private void bindSuggest() {
        ViewGroup suggestLayout = (ViewGroup) findViewById(R.id.invest_plan_suggest);
        // Clearing first matters because this runs again after a refetch or a 1000/1001 result;
        // otherwise suggestion views would pile up. A null inflate leaves the section empty.
        suggestLayout.removeAllViews();
        View inflate = suggestInflater.inflate(this, suggestLayout, investmentAdvice);
        if (inflate != null) {
            suggestLayout.addView(inflate);
        }
    }

    private void bindPlan() {
        // The value of the "portion" entry is an index into program.portion. For example, a value
        // of "2" binds program.portion[2]. With no such entry, index 0 is used.
        KeyValue portion = KeyValueUtil.findById(program.details, "portion");
        int portionPos = 0;
        if (portion != null) {
            portionPos = StringUtil.parseIntOrZero(portion.value);
        }
        View planLayout = findViewById(R.id.pension_plan);
        planInflater.bind(planLayout, program, program.portion[portionPos]);
    }

    private void bindWebView() {
        KeyValue url = KeyValueUtil.findById(program.details, "bottom_page_url");
        if (url != null) {
            WebView webView = (WebView) findViewById(R.id.web_view);
            webViewInflater.loadPage(webView, url.value);
        }
    }

    /**
     * Called by planInflater when the user picks another portion; pos indexes program.portion and
     * the plan section is bound again.
     */
    private void selectPortion(int pos) {
        View planLayout = findViewById(R.id.pension_plan);
        planInflater.bind(planLayout, program, this.program.portion[pos]);
    }


    /**
     * Runs on create and again after every program change, so each call sets the click listeners
     * again and replaces the old ones.
     */
    private void bindButtons() {
        if (program.attempt != null) {
            attemptView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(program.attempt.key)) {
                attemptView.setText(program.attempt.key);
                // The attempt text is built from the pieces "[", key, "]", " " and value. With key
                // "X" and value "Y" it reads "[X] Y". It replaces the plain key set just above,
                // with red coloring and scaling applied.
                String attemptStr = StringUtil.concatNonEmpty("[", program.attempt.key, "]", " ", program.attempt.value);
                attemptView.setText(StringFormatUtil.applyColorAndScaleTags(attemptStr, 1f, Util.getColorSafe(this, R.color.g_red), 0.75f, Util.getColorSafe(this, R.color.g_red)));
            }
            attemptView.setOnClickListener(v -> {
                TrackingUtil.trackClick(this, attemptView.getText().toString());
                if (!QxfApplication.isLogin()) {
                    // The pending action is recorded as 1 so that onActivityResult runs the
                    // attempt once login returns OK.
                    startActivityForResult(createLoginIntent(this), 2001);
                    resultCode = 1;
                } else {
                    submitPlan(null, program.attempt.id);
                }
            });
        } else {
            attemptView.setVisibility(View.GONE);
        }

        // With no details the start button gets no click listener, and its label and enabled state
        // are left as they are.
        if (program.details == null) {
            return;
        }
        startInvestButton.setOnClickListener(v -> {
            if (!QxfApplication.isLogin()) {
                startActivityForResult(createLoginIntent(this), 2001);
                // 16 tells onActivityResult to resume startInvesting after login.
                resultCode = 16;
            } else {
                startInvesting();
            }
            TrackingUtil.trackClick(this, startInvestButton.getText().toString());
        });
        // The button_title entry holds the label in key and the enable flag in extra; a non-empty
        // value is treated as an asset id by startInvesting and buildRequestParams. With no entry,
        // the label and enabled state stay untouched.
        KeyValue btnTitle = KeyValueUtil.findById(program.details, "button_title");
        if (btnTitle != null) {
            startInvestButton.setText(btnTitle.key);

            if (isModify()) {
                startInvestButton.setEnabled(true);
            } else {
                // For a new plan the button is enabled only when extra is "1" in any letter case;
                // every other value, including null, disables it.
                if ("1".equalsIgnoreCase(btnTitle.extra)) {
                    startInvestButton.setEnabled(true);
                } else {
                    startInvestButton.setEnabled(false);
                }
            }
        }
    }

    /** The start button's action for a logged-in user, also run when a login it asked for returns. */
    private void startInvesting() {
        if (isModify()) {
            // 修改计划：先输入交易密码，再提交新计划
            inputTradePassword();
        } else {
            // A non-empty value opens that asset's detail instead of submitting anything.
            KeyValue btnUrl = KeyValueUtil.findById(program.details, "button_title");
            if (btnUrl != null && !TextUtils.isEmpty(btnUrl.value)) {
                ContextUtil.openAssetDetail(this, btnUrl.value);
            } else {
                submitWithoutPassword();
            }
        }
    }

    private void submitWithoutPassword() {
        submitPlan(null, null);
    }

    /**
     * Posts the parameters from buildRequestParams to the start endpoint while a pay progress
     * dialog shows. A tradePassword is sent only in modify mode, and attemptProgramId only for the
     * trial run.
     */
    private void submitPlan(String tradePassword, String attemptProgramId) {
        RequestManager.request(Request.Method.POST, URLConfig.pensionProgramStartUrl, buildRequestParams(tradePassword, attemptProgramId), new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected void onSuccess(JSONObject json) {
                // A missing return_code becomes -1 and is handled as a failure.
                int code = json.optInt("return_code", -1);
                String message = json.optString("return_message");
                long assetId = json.optLong("asset_id", 0);
                // Overwritten before the code is checked, so a failed submit can also change the
                // id that loadProduct later sends.
                portfolioPensionId = json.optLong("portfolio_pension_id", 0);
                if (code == 0) {
                    if (isModify()) {
                        // 修改计划提交成功
                        showModifySuccess();
                    } else {
                        MsgAlert msgAlert = GsonUtil.fromJson(json.optString("alert"), MsgAlert.class);
                        // The outcome is chosen by asset_id. A value above 0 opens that asset. A
                        // value of 0 with an alert asks for confirmation before loading the
                        // product. Anything else, such as 0 without an alert or a negative id,
                        // loads the product directly.
                        if (assetId >0) {
                            ContextUtil.openAssetDetail(PensionInvestPlanActivity.this, StringUtil.longToString(assetId));
                        } else if (assetId == 0 && msgAlert != null) {
                            DialogUtil.buildConfirmDialog(PensionInvestPlanActivity.this, message, msgAlert.more_action_tip, msgAlert.close_tip, (dialog, which) -> {
                                TrackingUtil.trackClick(PensionInvestPlanActivity.this, StringUtil.concatNonEmpty(message, "-", msgAlert.more_action_tip));
                                // 7010 is the request code that onActivityResult maps to
                                // loadProduct, so the product also loads when this step returns
                                // through an activity result.
                                AmountUtil.runIfReadyWithRequest(PensionInvestPlanActivity.this, 7010, PensionInvestPlanActivity.this::loadProduct);
                            }, (dialog, which) -> {
                                TrackingUtil.trackClick(PensionInvestPlanActivity.this, StringUtil.concatNonEmpty(message, "-", msgAlert.close_tip));
                            });
                        } else {
                            AmountUtil.runIfReadyWithRequest(PensionInvestPlanActivity.this, 7010, PensionInvestPlanActivity.this::loadProduct);
                        }
                    }
                } else if (!TextUtils.isEmpty(message)) {
                    // A failing code with an empty message shows nothing.
                    DialogUtil.buildMessageDialog(PensionInvestPlanActivity.this, message, getString(R.string.bt_confirm), null);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    /**
     * Only reached in modify mode, which is the one case where buildRequestParams adds the
     * password to the request.
     */
    private void inputTradePassword() {
        TrackingUtil.onEvent(this, "input", "输入交易密码");
        showTradePasswordInput(getString(R.string.modify_pension_invest_plan), (tradePassword) -> {
            submitPlan(tradePassword, null);
        });
    }

    private void showModifySuccess() {
        startActivity(ModifyPortfolioPlanSuccessActivity.createIntent(this, "您的退休投资计划将按照新方案执行"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than OK is ignored for every request code, so a cancelled login drops the
        // pending action.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Login returned OK: resume the action recorded in the resultCode field (1 runs the
        // attempt, 16 starts investing), then refetch programs. A submit sent directly here
        // uses the program held before the refresh.
        if (2001 == requestCode) {
            if (this.resultCode == 1) {
                submitPlan(null, program.attempt.id);
            } else if (this.resultCode == 16) {
                startInvesting();
            }
            fetchPrograms();
        }
        if (1000 == requestCode || 1001 == requestCode) {
            // The returned program replaces the current one and most sections are rebound. The
            // title and web view are not bound again.
            program = (PensionProgram) data.getSerializableExtra("pension_invest_plan_data");
            bindWarn();
            bindGoal();
            bindSuggest();
            bindPlan();
            bindButtons();
            bindServiceIcon();
        }
        if (7010 == requestCode) {
            loadProduct();
        }
    }

    /**
     * Sends the same four input fields as a submit. On return_code 0 the programs array is parsed
     * and passed to applyPrograms; other codes are ignored.
     */
    private void fetchPrograms() {
        PensionInputBean inputBean = (PensionInputBean) getIntent().getSerializableExtra("pension_input");

        Map<String, String> params = new HashMap<>();
        params.put("age", inputBean.age);
        params.put("seniority", inputBean.seniority);
        params.put("income", inputBean.income);
        params.put("location", inputBean.location);
        CommonHttper.requestWithParams(URLConfig.pensionCalculateProgramsUrl, params,
                new ResponseListener(this, null) {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        int code = json.optInt("return_code", -1);
                        if (code == 0) {
                            PensionProgram[] programs = GsonUtil.fromJson(json.optString("programs"), PensionProgram[].class);
                            applyPrograms(programs);
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    /**
     * A null or empty array leaves the screen as it is. Otherwise the sections are rebound even
     * when no program matches, and the service icon and web view are not refreshed.
     */
    private void applyPrograms(PensionProgram[] programs) {
        if (programs == null || programs.length == 0) {
            return;
        }

        for (PensionProgram program : programs) {
            // When several programs share the id, the last one wins. When none does, the current
            // program stays.
            if (program.program_id == this.program.program_id) {
                this.program = program;
            }
        }
        updateTitle();
        bindWarn();
        bindGoal();
        bindSuggest();
        bindPlan();
        bindButtons();
    }

    private Map<String, String> buildRequestParams(String tradePassword, String attemptProgramId) {
        // Starts from the common request parameters and adds the user's inputs, then optional
        // program fields only when their entries exist.
        PensionInputBean inputBean = (PensionInputBean) getIntent().getSerializableExtra("pension_input");

        Map<String, String> params = RequestManager.getCommonParams();
        params.put("age", inputBean.age);
        params.put("seniority", inputBean.seniority);
        params.put("income", inputBean.income);
        params.put("location", inputBean.location);

        KeyValue retireAge = KeyValueUtil.findById(program.retire_age, "age");
        if (retireAge != null) {
            params.put("retire_age", retireAge.value);
        }
        // The program_id parameter comes from the value of the infos entry whose id is "title".
        KeyValue programId = KeyValueUtil.findById(program.infos, "title");
        if (programId != null) {
            params.put("program_id", programId.value);
        }

        // The amount entries send their extra field, not their value, for total_need,
        // social_security and monthly_return.
        KeyValue totalNeed = KeyValueUtil.findById(program.total_need, "amount");
        if (totalNeed != null) {
            params.put("total_need", totalNeed.extra);
        }

        KeyValue socialSecurity = KeyValueUtil.findById(program.social_security, "amount");
        if (socialSecurity != null) {
            params.put("social_security", socialSecurity.extra);
        }

        KeyValue monthlyReturn = KeyValueUtil.findById(program.monthly_return, "amount");
        if (monthlyReturn != null) {
            params.put("monthly_return", monthlyReturn.extra);
        }

        KeyValue assetId = KeyValueUtil.findById(program.details, "button_title");
        if (assetId != null && !TextUtils.isEmpty(assetId.value)) {
            params.put("asset_id", assetId.value);
        }

        params.put("portion", StringUtil.intToString(seekBar.getCurrentPosition()));

        // If no portion has an id equal to the seek bar position, first_amount is left out.
        PortionBean portionBean = PortionUtil.findPortionById(program.portion, seekBar.getCurrentPosition());
        if (portionBean != null) {
            params.put("first_amount", StringUtil.longToString(portionBean.first_amount));
        }

        /*
         * 修改计划时带上交易密码和原计划的 portfolio_pension_id。
         */
        if (isModify() && !TextUtils.isEmpty(tradePassword)) {
            params.put("trade_password", tradePassword);
            // Uses the id passed in the intent, with 0 when absent, not the field set by submit
            // responses.
            long portfolio_pension_id = getIntent().getLongExtra("portfolio_pension_id", 0);
            params.put("portfolio_pension_id", StringUtil.longToString(portfolio_pension_id));
        }

        // An attempt id is sent only when it is non-empty, which happens only on the trial-run
        // path.
        if (!TextUtils.isEmpty(attemptProgramId)) {
            params.put("attempt", attemptProgramId);
        }

        return params;
    }

    /**
     * Runs again after program changes, so the scroll listener is created and registered only
     * once. The icon hides and loses its click action when there is no image address in
     * service.extra.
     */
    private void bindServiceIcon() {
        if (edgeAdsListener == null) {
            edgeAdsListener = new EdgeAdsListener(serviceIcon);
            scrollView.addOnScrollChangeListener(edgeAdsListener);
        }
        if (program == null || program.service == null || TextUtils.isEmpty(program.service.extra)) {
            serviceIcon.setVisibility(View.GONE);
            serviceIcon.setOnClickListener(null);
            return;
        }

        KeyValue service = program.service;
        serviceIcon.setVisibility(View.VISIBLE);
        Util.loadImage(serviceIcon, service.extra);
        serviceIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The service key is either an http address opened in the app or a phone number to
                // dial.
                if (StringUtil.isHttpUrl(service.key)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("target_url", service.key);
                    TrackingUtil.onEvent(PensionInvestPlanActivity.this, "Click", StringUtil.concatNonEmpty(getString(R.string.invest_plan), "-", getString(R.string.float_icon)), map);
                    ContextUtil.openUrl(PensionInvestPlanActivity.this, service.key);
                } else {
                    TrackingUtil.trackClick(PensionInvestPlanActivity.this, "客服电话");
                    IntentUtil.callPhone(PensionInvestPlanActivity.this, service.key);
                }
            }
        });
    }

    /**
     * Sends portfolioPensionId as set by the last submit response, or 0 if no submit has answered
     * yet.
     */
    private void loadProduct() {
        Map<String, String> params = new HashMap<>();
        params.put("portfolio_pension_id", StringUtil.longToString(portfolioPensionId));
        CommonHttper.requestWithParams(URLConfig.pensionProjectUrl, params,
                new ResponseListener(this, null) {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        // Unlike submitPlan, a missing return_code defaults to 0 here and counts
                        // as success.
                        int code = json.optInt("return_code", 0);
                        String message = json.optString("return_message", "");
                        if (code == 0) {
                            product = GsonUtil.fromJson(json.optString("product"), Product.class);
                            // A missing next_step becomes 0 and leads to the pension purchase
                            // flow.
                            int next_step = json.optInt("next_step");
                            long assetId = json.optLong("asset_id", 0);
                            handleNextStep(next_step, assetId, portfolioPensionId);
                        } else if (!TextUtils.isEmpty(message)) {
                            DialogUtil.buildMessageDialogRes(PensionInvestPlanActivity.this, message, R.string.bt_confirm, null);
                        }
                    }

                    @Override
                    protected boolean interceptError(VolleyError error) {
                        return false;
                    }
                });
    }

    /**
     * With no product, productId stays 0 and refer stays null. The purchase_type entry's key
     * becomes the refer passed to the house purchase. next_step 0 buys the pension portfolio, 1
     * the house portfolio, and 2 opens the asset. Other values do nothing.
     */
    private void handleNextStep(int next_step, long assetId, long portfolio_pension_id) {
        String refer = null;
        long productId =0;
        if (product != null) {
            productId = product.product_id;
            KeyValue purchaseType = KeyValueUtil.findById(product.product_intro_items, "purchase_type");
            if (purchaseType != null) {
                refer = purchaseType.key;
            }
        }
        if (next_step == 0) {
            buyPortfolioPension(productId, portfolio_pension_id, assetId, getString(R.string.set_auto_invest_plan));
        } else if (next_step == 1) {
            buyPortfolioHouse(productId, portfolio_pension_id, assetId, refer);
        } else if (next_step == 2) {
            ContextUtil.openAssetDetail(this, StringUtil.longToString(assetId));
        }
    }
}
