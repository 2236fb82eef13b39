/*
 * Drives a pension estimate panel with four inputs: age, years of service, monthly income and
 * location. Each input starts empty and shows a default as its hint, and an empty input is sent as
 * that default. Every confirmed pick or amount calls the server again with all four inputs. The
 * program chosen from the reply is passed to CalculateBalanceInflater, and it also sets the label
 * and enabled state of the detail button. A separate request loads the province list once, and the
 * location picker can open only after that list has arrived. The detail button opens the full
 * calculator with the same four values.
 */
package com.dranevex.zhiwang.ui.inflater.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionInputBean;
import com.dranevex.zhiwang.bean.PensionProgram;
import com.dranevex.zhiwang.dialog.FundAutoInvestPeriodDateDialog;
import com.dranevex.zhiwang.dialog.ModifyAmountDialog;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.Map;

import org.json.JSONObject;

public class PensionCalculateInflater
{
    private Context mContext;

    /**
     * Evaluated once when the object is built: the signed-in user's age if it is non-empty,
     * otherwise "30". A later login does not change it. The same pattern is used for seniority and
     * location.
     */
    private final String mDefaultAge = QxfApplication.isLogin() && !TextUtils.isEmpty(QxfApplication.getCurrentUser().age) ? QxfApplication.getCurrentUser().age : "30";
    private TextView mAgeView;
    private FundAutoInvestPeriodDateDialog mAgeDialog;

    private final String mDefaultSeniority = QxfApplication.isLogin() && !TextUtils.isEmpty(QxfApplication.getCurrentUser().seniority) ? QxfApplication.getCurrentUser().seniority : "5";
    private TextView mSeniorityView;
    private FundAutoInvestPeriodDateDialog mSeniorityDialog;

    /**
     * Sent through DecimalUtil.toCentsString before it is used, as is any typed income.
     */
    private final String mDefaultIncome = "15000";
    private TextView mIncomeView;
    private ModifyAmountDialog mIncomeDialog;

    private final String mDefaultLocation = QxfApplication.isLogin() && !TextUtils.isEmpty(QxfApplication.getCurrentUser().location) ? QxfApplication.getCurrentUser().location : "北京市";
    private TextView mLocationView;
    private FundAutoInvestPeriodDateDialog mLocationDialog;
    /**
     * Null until loadProvinces succeeds, and stays null if that request fails.
     */
    private String[] mProvinces;

    private Button mLookDetail;
    private TextView mRefreshView;
    /**
     * Replaced on each successful calculation, and read by showProgram.
     */
    private PensionProgram[] mPrograms;

    // 计算结果的视图区域和 View Inflater
    private View mCalculateView;
    private CalculateBalanceInflater mCalculateBalanceInflater;

    /**
     * Inflates with no parent, so the caller must attach the returned view itself.
     */
    public View inflateView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.view_pension_calculate, null);
        bindView(context, root);
        return root;
    }

    /**
     * bindViews must run before setupInputs and refreshCalculation, because both of them use the
     * view fields it assigns.
     */
    public void bindView(Context context, View root)
    {
        mContext = context;
        mCalculateView = root;
        bindViews(root);
        loadProvinces();
        setupInputs(root);
        // 初始化计算
        refreshCalculation();
        mCalculateBalanceInflater = new CalculateBalanceInflater();
    }

    private void bindViews(View root)
    {
        mAgeView = (TextView) root.findViewById(R.id.age);
        mSeniorityView = (TextView) root.findViewById(R.id.seniority);
        mIncomeView = (TextView) root.findViewById(R.id.income);
        mLocationView = (TextView) root.findViewById(R.id.location);

        mLookDetail = (Button) root.findViewById(R.id.look_detail);
        mRefreshView = (TextView) root.findViewById(R.id.refresh);

        mLookDetail.setOnClickListener(mLookDetailListener);
        mRefreshView.setOnClickListener(view -> refreshCalculation());
    }

    private void setupInputs(View root)
    {
        // Text is cleared so that getInputValue falls back to the default, while the hint shows
        // that default to the user.
        mAgeView.setText("");
        mAgeView.setHint(mDefaultAge);

        mSeniorityView.setHint(mDefaultSeniority);
        mSeniorityView.setText("");

        mIncomeView.setHint(mDefaultIncome);
        mIncomeView.setText("");

        // Only the hint is shortened to 3 characters. The full location is what gets sent.
        mLocationView.setHint(StringUtil.ellipsize(mDefaultLocation, 3));
        mLocationView.setText("");

        root.findViewById(R.id.ll_age).setOnClickListener(mItemClickListener);
        root.findViewById(R.id.ll_seniority).setOnClickListener(mItemClickListener);
        root.findViewById(R.id.ll_income).setOnClickListener(mItemClickListener);
        root.findViewById(R.id.ll_location).setOnClickListener(mItemClickListener);
    }

    /**
     * On failure nothing is retried here. mProvinces stays null, and tapping the location row then
     * shows a network error toast.
     */
    private void loadProvinces()
    {
        RequestManager.request(Request.Method.GET, URLConfig.fundBankBranchProvinceListUrl, RequestManager.getCommonParams(), new ResponseListener((BaseActivity) mContext, null)
        {
            @Override
            protected void onSuccess(JSONObject json)
            {
                mProvinces = GsonUtil.fromJson(json.optString("provinces"), String[].class);
            }

            @Override
            protected boolean interceptError(VolleyError error)
            {
                return false;
            }
        });
    }

    private void refreshCalculation()
    {
        requestCalculation(null);
    }

    /**
     * The callback may be null. onSuccess fires only when return_code is 0. onFailure fires both
     * for a non-zero code and for a network error.
     */
    private void requestCalculation(final RequestCallback callback)
    {
        RequestManager.request(Request.Method.GET, URLConfig.pensionCalculateProgramsUrl, buildParams(), new ResponseListener((BaseActivity) mContext, null)
        {
            @Override
            protected void onSuccess(JSONObject json)
            {
                // Defaults to -1, so a reply without return_code is treated as a failure.
                int code = json.optInt("return_code", -1);
                String message = json.optString("return_message");
                if (code == 0)
                {
                    mPrograms = GsonUtil.fromJson(json.optString("programs"), PensionProgram[].class);
                    showProgram();
                    // The refresh link appears only after a network error, and a later success
                    // hides it again.
                    mRefreshView.setVisibility(View.GONE);
                    if (callback != null)
                    {
                        callback.onSuccess();
                    }
                }
                else
                {
                    if (!TextUtils.isEmpty(message))
                    {
                        DialogUtil.buildMessageDialogRes(mContext, message, R.string.bt_confirm, null);
                    }
                    if (callback != null)
                    {
                        callback.onFailure();
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error)
            {
                mRefreshView.setVisibility(View.VISIBLE);
                ((BaseActivity) mContext).showToast("网络不给力，请在页面刷新计算结果重试", Toast.LENGTH_SHORT);
                if (callback != null)
                {
                    callback.onFailure();
                }
                return false;
            }
        });
    }

    /**
     * Example: with income left empty, "15000" goes through toCentsString. Age, seniority and
     * location use the user's value or the same defaults.
     */
    private Map<String, String> buildParams()
    {
        Map<String, String> params = RequestManager.getCommonParams();

        params.put("age", getInputValue(mAgeView, mDefaultAge));
        params.put("seniority", getInputValue(mSeniorityView, mDefaultSeniority));
        params.put("income", DecimalUtil.toCentsString(getInputValue(mIncomeView, mDefaultIncome)));
        params.put("location", getInputValue(mLocationView, mDefaultLocation));

        return params;
    }

    private void showProgram()
    {
        // An empty or missing program list leaves the previous result and button state as they
        // were.
        if (mPrograms == null || mPrograms.length == 0)
        {
            return;
        }
        int defaultIndex = findDefaultProgramIndex();
        mCalculateBalanceInflater.bindData(mCalculateView, mPrograms[defaultIndex]);
        updateNextButton(mPrograms[defaultIndex]);
    }

    private void updateNextButton(PensionProgram program)
    {
        // The button's text and state come from the server. If the detail is absent, the button
        // keeps its previous text and state.
        KeyValue next = KeyValueUtil.findById(program.details, "front_page_next_step_button");
        if (next != null)
        {
            mLookDetail.setText(next.value);
            // Enabled only when extra is exactly "1". Any other value, or null, disables it.
            mLookDetail.setEnabled(TextUtils.equals(next.extra, "1"));
        }
    }

    /**
     * Returns the first program whose "title" info has extra "1", otherwise 0. Example: extras
     * "0", "1" give 1. Also returns 0 if a scanned program has no title, and the scan stops at the
     * first program whose infos are null.
     */
    private int findDefaultProgramIndex()
    {
        if (mPrograms == null || mPrograms.length == 0)
        {
            return 0;
        }
        // 遇到没有 infos 的方案即停止查找
        for (int index = 0; index < mPrograms.length && mPrograms[index].infos != null; index++)
        {
            KeyValue title = KeyValueUtil.findById(mPrograms[index].infos, "title");
            if (title == null)
            {
                return 0;
            }
            if ("1".equals(title.extra))
            {
                return index;
            }
        }
        return 0;
    }

    /**
     * Location is read from the tag, because its text may be the shortened label. Its tag is unset
     * until a location is picked, so it falls back to the default.
     */
    private String getInputValue(TextView input, String defaultValue)
    {
        String value = null;
        if (input == mLocationView)
        {
            value = (String) input.getTag();
        }
        else
        {
            value = input.getText().toString();
        }
        if (!TextUtils.isEmpty(value))
        {
            return value;
        }
        return defaultValue;
    }

    /**
     * Collects the same four values as buildParams, including the income conversion, so the detail
     * screen starts from the inputs shown here.
     */
    private View.OnClickListener mLookDetailListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            TrackingUtil.trackClick(mContext, "查看详情");

            PensionInputBean input = new PensionInputBean();
            input.age = getInputValue(mAgeView, mDefaultAge);
            input.income = DecimalUtil.toCentsString(getInputValue(mIncomeView, mDefaultIncome));
            input.location = getInputValue(mLocationView, mDefaultLocation);
            input.seniority = getInputValue(mSeniorityView, mDefaultSeniority);

            ContextUtil.openPensionCalculateWithInput((BaseActivity) mContext, input, 0L, false, false);
        }
    };

    /**
     * On confirm, the location view shows the shortened name and keeps the full name in its tag.
     * Other views show the value as-is. Then it recalculates; unlike income, the choice is not
     * reverted if the request fails.
     */
    private void bindPicker(final TextView selection, FundAutoInvestPeriodDateDialog dialog, final String name)
    {
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(name);
        dialog.setOnActionConfirmClickListener(new FundAutoInvestPeriodDateDialog.OnActionConfirmClickListener()
        {
            @Override
            public void onConfirm(int which, String value)
            {
                TrackingUtil.trackClick(mContext, name);

                if (selection == mLocationView)
                {
                    selection.setText(StringUtil.ellipsize(value, 3));
                    selection.setTag(value);
                }
                else
                {
                    selection.setText(value);
                }
                refreshCalculation();
            }
        });
    }

    /**
     * Each dialog is created on first tap and reused afterwards. It is preselected with the
     * default, not the current value, only when it is created.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View item)
        {
            switch (item.getId())
            {
                case R.id.ll_age:
                    if (mAgeDialog == null)
                    {
                        // The picker gets bounds 18 and 50. The seniority picker below gets 0 and
                        // 28.
                        mAgeDialog = new FundAutoInvestPeriodDateDialog(mContext, 18, 50);
                        mAgeDialog.selectValue(mDefaultAge);
                        bindPicker(mAgeView, mAgeDialog, mContext.getString(R.string.modify_age));
                    }
                    TrackingUtil.trackClick(mContext, "年龄");
                    mAgeDialog.show();
                    break;
                case R.id.ll_seniority:
                    if (mSeniorityDialog == null)
                    {
                        mSeniorityDialog = new FundAutoInvestPeriodDateDialog(mContext, 0, 28);
                        mSeniorityDialog.selectValue(mDefaultSeniority);
                        bindPicker(mSeniorityView, mSeniorityDialog, mContext.getString(R.string.modify_seniority));
                    }
                    TrackingUtil.trackClick(mContext, "工龄");
                    mSeniorityDialog.show();
                    break;
                case R.id.ll_income:
                    // 打开输入月收入 Dialog
                    // 金额至少 4 位时按钮可以点击，最大 999,999
                    TrackingUtil.trackClick(mContext, "月收入");
                    if (mIncomeDialog == null)
                    {
                        mIncomeDialog = new ModifyAmountDialog(mContext, new ModifyAmountDialog.Callback()
                        {
                            @Override
                            public void onConfirm(ModifyAmountDialog dialog, String amountString)
                            {
                                TrackingUtil.trackClick(mContext, "修改月收入");
                                // Saved so that a failed calculation restores the previous income,
                                // keeping the display in line with the last successful result.
                                final String originalValue = mIncomeView.getText().toString();
                                mIncomeView.setText(amountString);
                                requestCalculation(new RequestCallback()
                                {
                                    @Override
                                    public void onSuccess()
                                    {
                                    }

                                    @Override
                                    public void onFailure()
                                    {
                                        mIncomeView.setText(originalValue);
                                    }
                                });
                            }

                            @Override
                            public boolean onInputChanged(ModifyAmountDialog dialog, String amountString)
                            {
                                // Example: "999" keeps confirm disabled, while "1000" enables it.
                                // Together with setMaxLength(6), this bounds the length to 4 to 6
                                // characters.
                                return !TextUtils.isEmpty(amountString) && amountString.length() >= 4;
                            }
                        });
                        mIncomeDialog.setMaxLength(6);
                        mIncomeDialog.setTitle(R.string.modify_month_income_before_tax);
                    }
                    // Avoids calling show again on a dialog that is already visible.
                    if (!mIncomeDialog.isShowing())
                    {
                        mIncomeDialog.show();
                    }
                    break;
                case R.id.ll_location:
                    // Returns before creating the dialog, so a later tap can still build it once
                    // provinces have loaded.
                    if (mProvinces == null || mProvinces.length == 0)
                    {
                        ((BaseActivity) mContext).showToastResource(R.string.network_error, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (mLocationDialog == null)
                    {
                        // Built from the province array as it stands on first open.
                        mLocationDialog = new FundAutoInvestPeriodDateDialog(mContext, mProvinces);
                        mLocationDialog.selectValue(mDefaultLocation);
                        bindPicker(mLocationView, mLocationDialog, mContext.getString(R.string.modify_location));
                    }
                    TrackingUtil.trackClick(mContext, "所在地");
                    mLocationDialog.show();
                    break;
            }
        }
    };

    /**
     * Lets a caller react to the result of one request. An onFailure covers both a server error
     * code and a network error.
     */
    private interface RequestCallback
    {
        void onSuccess();

        void onFailure();
    }
}
