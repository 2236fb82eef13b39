/*
 * Lets the user edit five pension inputs: location, age, retirement age, seniority and monthly
 * income. Four of them use picker dialogs and income uses an amount dialog. bind starts loading
 * the province list, then shows the bean's current values as hints in otherwise empty text views.
 * Every confirmed edit writes the new text into its view, and saveInput then copies all non-empty
 * texts into the shared bean and hands it to Callback.onSubmit. Only the income edit rolls back
 * the view text and the bean's income when the submit fails. Dialogs are built on first click and
 * reused, and the Context must be a BaseActivity because it is cast to one.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.PensionInputBean;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDateDialog;
import com.dranevex.zhiwang.dialog.ModifyAmountDialog;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import org.json.JSONObject;

public class CalculateInputInflater {

    private TextView locationView;
    private TextView ageView;
    private TextView retireView;
    private TextView seniorityView;
    private TextView incomeView;

    /**
     * Supplied by the caller and changed in place by saveInput, so the caller sees every edit.
     */
    private PensionInputBean inputBean;
    /**
     * Each is built on its first click and kept; the preselected value is set only at that time.
     */
    private FundAutoInvestPeriodDateDialog locationDialog, ageDialog, retireDialog, seniorityDialog;
    private ModifyAmountDialog incomeDialog;
    /**
     * Stays null until the province request succeeds; until then a location click shows a network
     * error toast.
     */
    private String[] provinces;
    /**
     * Holds the full location that was picked, because the location view only shows a version
     * shortened by ellipsize to 3.
     */
    private String pickedLocation;
    private Callback callback;
    private Context context;


    public CalculateInputInflater(Context context, PensionInputBean pensionInputBean, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.inputBean = pensionInputBean;
    }

    public void bind(final View view) {
        // The request runs asynchronously and only fills provinces, so its position before
        // findViews has no effect on the views.
        loadProvinces(context);
        findViews(view);
        bindValues(view);
    }

    private void findViews(View view) {
        locationView = view.findViewById(R.id.tv_location);
        ageView = view.findViewById(R.id.tv_age);
        retireView = view.findViewById(R.id.tv_retire);
        seniorityView = view.findViewById(R.id.tv_seniority);
        incomeView = view.findViewById(R.id.tv_income);
    }

    private void bindValues(final View view) {
        // Each text is cleared and the value goes into the hint, so textOrDefault finds no text
        // and keeps the bean's value until the user picks something.
        locationView.setText("");
        locationView.setHint(StringUtil.ellipsize(inputBean.location, 3));
        ageView.setText("");
        ageView.setHint(inputBean.age);
        retireView.setText("");
        retireView.setHint(inputBean.retireAge);
        seniorityView.setText("");
        seniorityView.setHint(inputBean.seniority);
        incomeView.setText("");
        // Income is shown through toWholeYuan, and saveInput converts the typed text back with
        // toCentsString before storing it.
        incomeView.setHint(DecimalUtil.toWholeYuan(inputBean.income));

        view.findViewById(R.id.g_location).setOnClickListener(clickListener);
        view.findViewById(R.id.g_age).setOnClickListener(clickListener);
        view.findViewById(R.id.g_retire).setOnClickListener(clickListener);
        view.findViewById(R.id.g_seniority).setOnClickListener(clickListener);
        view.findViewById(R.id.g_income).setOnClickListener(clickListener);
    }

    private void loadProvinces(final Context context) {
        CommonHttper.requestWithParams(URLConfig.fundBankBranchProvinceListUrl,
            null,
            new ResponseListener((BaseActivity) context, null) {
                @Override
                protected boolean interceptError(VolleyError error) {
                    return false;
                }

                @Override
                protected void onSuccess(JSONObject json) {
                    // Reads the "provinces" field as a string and parses it into an array with
                    // Gson.
                    provinces = GsonUtil.fromJson(json.optString("provinces"), String[].class);
                }
            }
        );
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.g_location:
                    // Returns before a dialog is built, so a later click after the province list
                    // has loaded still creates one.
                    if (provinces == null || provinces.length == 0 ) {
                        ((BaseActivity) context).showToastResource(R.string.network_error, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (locationDialog == null) {
                        locationDialog = new FundAutoInvestPeriodDateDialog(context, provinces);
                        locationDialog.selectValue(inputBean.location);
                        setupDialog(locationView, locationDialog, context.getString(R.string.modify_location));
                    }
                    TrackingUtil.trackClick(context, "修改所在地");
                    locationDialog.show();
                    break;
                case R.id.g_age:
                    if (ageDialog == null) {
                        // Built from the pair 18, 50; the retirement and seniority dialogs use 40,
                        // 65 and 0, 28 in the same way.
                        ageDialog = new FundAutoInvestPeriodDateDialog(context, 18, 50);
                        ageDialog.selectValue(inputBean.age);
                        setupDialog(ageView, ageDialog, context.getString(R.string.modify_age));
                    }
                    TrackingUtil.trackClick(context, "修改年龄");
                    ageDialog.show();
                    break;
                case R.id.g_retire:
                    if (retireDialog == null) {
                        retireDialog = new FundAutoInvestPeriodDateDialog(context, 40, 65);
                        retireDialog.selectValue(inputBean.retireAge);
                        setupDialog(retireView, retireDialog, context.getString(R.string.modify_retire_age));
                    }
                    TrackingUtil.trackClick(context, "修改期望退休年龄");
                    retireDialog.show();
                    break;
                case R.id.g_seniority:
                    if (seniorityDialog == null) {
                        seniorityDialog = new FundAutoInvestPeriodDateDialog(context, 0, 28);
                        seniorityDialog.selectValue(inputBean.seniority);
                        setupDialog(seniorityView, seniorityDialog, context.getString(R.string.modify_seniority));
                    }
                    TrackingUtil.trackClick(context, "修改工龄");
                    seniorityDialog.show();
                    break;
                case R.id.g_income:
                    TrackingUtil.trackClick(context, "修改收入");
                    if (incomeDialog == null) {
                        incomeDialog = new ModifyAmountDialog(context, new ModifyAmountDialog.Callback() {
                            @Override
                            public void onConfirm(ModifyAmountDialog dialog, final String text) {
                                TrackingUtil.trackClick(context, "修改月收入");
                                // Saves the old text and the old bean income before any change, so
                                // that onFailure can restore both.
                                final String oldText = incomeView.getText().toString();
                                final String oldIncome = inputBean.income;
                                // Has to be set before saveInput, which reads the new income from
                                // this view.
                                incomeView.setText(text);
                                saveInput(new RequestCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }
                                    @Override
                                    public void onFailure() {
                                        incomeView.setText(oldText);
                                        inputBean.income = oldIncome;
                                    }
                                });
                            }

                            @Override
                            public boolean onInputChanged(ModifyAmountDialog dialog, String amount) {
                                // Reports true only for non-empty input of at least 4 characters:
                                // "999" gives false and "1000" gives true.
                                return !TextUtils.isEmpty(amount) && amount.length() >= 4;
                            }
                        });
                        incomeDialog.setMaxLength(6);
                        incomeDialog.setTitle(R.string.modify_month_income_before_tax);
                    }
                    // Prevents showing the dialog again while it is already on screen.
                    if (!incomeDialog.isShowing()) {
                        incomeDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On confirm it tracks the click, shows the shortened value, records the full value when this
     * is the location view, and saves with no request callback. A failed submit therefore leaves
     * the picked text in place.
     */
    private void setupDialog(final TextView valueView, final FundAutoInvestPeriodDateDialog dialog, final String trackPageName) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(trackPageName);
        dialog.setOnActionConfirmClickListener((index, shortValue) -> {
            TrackingUtil.trackClick(context, trackPageName);
            valueView.setText(StringUtil.ellipsize(shortValue, 3));
            // Compares references, which is how the location dialog is told apart from the other
            // three.
            if (valueView == locationView) {
                pickedLocation = shortValue;
            }
            saveInput(null);
        });
    }

    /**
     * Copies the non-empty view texts and the full picked location into the bean; income is
     * converted by toCentsString. It then submits the bean. With no Callback nothing is sent and
     * requestCallback is never called.
     */
    private void saveInput(final RequestCallback requestCallback) {
        inputBean.age = textOrDefault(ageView, inputBean.age);
        inputBean.seniority = textOrDefault(seniorityView, inputBean.seniority);
        // Location comes from pickedLocation rather than from the view text, because the view only
        // holds the shortened form.
        inputBean.location = pickedLocation != null ? pickedLocation : inputBean.location;
        inputBean.retireAge = textOrDefault(retireView, inputBean.retireAge);
        // Income is overwritten only when the view has text, so an untouched income keeps its
        // stored value.
        if (!TextUtils.isEmpty(incomeView.getText())) {
            inputBean.income = DecimalUtil.toCentsString(incomeView.getText().toString());
        }

        if (callback != null) {
            // The wrapper forwards the result and tolerates a null requestCallback, which is what
            // setupDialog passes.
            callback.onSubmit(inputBean, new CalculateInputInflater.RequestCallback() {
                @Override
                public void onSuccess() {
                    if (requestCallback != null) {
                        requestCallback.onSuccess();
                    }
                }

                @Override
                public void onFailure() {
                    if (requestCallback != null) {
                        requestCallback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Returns the view's text, or defaultText when the text is null or empty. For example, an
     * empty age view keeps the bean's existing age.
     */
    private String textOrDefault(TextView textView, String defaultText) {
        String text = textView.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        return defaultText;
    }

    public interface Callback {
        void onSubmit(PensionInputBean pensionInputBean, RequestCallback requestCallback);
    }

    public interface RequestCallback {
        void onSuccess();
        void onFailure();
    }
}
