/*
 * Collects an insurance policy holder's email, service region and six-digit password, shows the
 * name, ID and phone taken from the product's tips, and submits them. Tapping the region field
 * loads a province list into a bottom dialog, whose onConfirm stores province and city; a shared
 * text watcher keeps the next button enabled only while the required fields are filled and the two
 * passwords match. Pressing next validates again, fetches an RSA public key, encrypts the
 * password, submits the form, then opens the declaration page for a result; agreeing there leads
 * to InsuranceBuyActivity. Submitted values are cached in shared preferences after success and
 * removed again in onDestroy.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.buy.InsuranceBuyActivity;
import com.dranevex.zhiwang.bean.InsuranceAddressBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.BottomInsuranceAddressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.RsaUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

/**
 * Uses the inherited product field throughout; bindData and the help-icon clicks check it for
 * null, while loadInsuranceAddresses and submitPolicyHolder read product.product_id directly.
 */
public class PolicyHolderInfoActivity extends BaseActivity implements View.OnClickListener,
                                                                      BottomInsuranceAddressDialog.OnActionConfirmClickListener {

    private TextView applicantNameLabel;
    private TextView applicantName;
    private TextView applicantIdLabel;
    private TextView applicantId;
    private TextView applicantPhoneLabel;
    private TextView applicantPhone;
    private TextView applicantCompany;
    private EditText applicantEmail;
    private EditText passwordSet;
    private EditText passwordReset;
    private Button nextButton;
    private TextView serviceText;

    private ImageView helpEmailIcon;
    private ImageView helpCompanyIcon;
    private ImageView helpPwdIcon;

    private BottomInsuranceAddressDialog addressDialog;

    /**
     * Set only by onConfirm from the address dialog, so both stay null until a region is picked,
     * and are sent unchanged by submitPolicyHolder.
     */
    private String province;
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_holder_info);
        // bindViews must run first, because bindData attaches listeners and text to the views it
        // looks up.
        bindViews();
        bindData();
    }

    private void bindViews() {
        applicantNameLabel = (TextView) findViewById(R.id.insurance_applicant_name_label);
        applicantName = (TextView) findViewById(R.id.insurance_applicant_name);
        applicantIdLabel = (TextView) findViewById(R.id.insurance_applicant_id_label);
        applicantId = (TextView) findViewById(R.id.insurance_applicant_id);
        applicantPhoneLabel = (TextView) findViewById(R.id.insurance_applicant_phone_label);
        applicantPhone = (TextView) findViewById(R.id.insurance_applicant_phone);
        applicantCompany = (TextView) findViewById(R.id.insurance_applicant_company);
        applicantEmail = (EditText) findViewById(R.id.insurance_applicant_email);
        passwordSet = (EditText) findViewById(R.id.insurance_applicant_password_set);
        passwordReset = (EditText) findViewById(R.id.insurance_applicant_password_reset);
        nextButton = (Button) findViewById(R.id.insurance_applicant_next);
        serviceText = (TextView) findViewById(R.id.insurance_applicant_service);

        helpEmailIcon = (ImageView) findViewById(R.id.insurance_applicant_help_email);
        helpCompanyIcon = (ImageView) findViewById(R.id.insurance_applicant_help_company);
        helpPwdIcon = (ImageView) findViewById(R.id.insurance_applicant_help_pwd);
    }

    private void bindData() {
        applicantCompany.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        helpEmailIcon.setOnClickListener(this);
        helpCompanyIcon.setOnClickListener(this);
        helpPwdIcon.setOnClickListener(this);

        // Each read-only row is filled from user_info_tips looked up by id: the tip's key becomes
        // the label and its value the shown text, and a missing tip blanks both. With no product
        // or insurance_info, none of these rows is touched.
        if (product != null && product.insurance_info != null) {
            KeyValue nameKeyValue = KeyValueUtil.findById(product.insurance_info.user_info_tips, "name");
            if (nameKeyValue == null) {
                applicantNameLabel.setText("");
                applicantName.setText("");
            } else {
                applicantNameLabel.setText(nameKeyValue.key);
                applicantName.setText(nameKeyValue.value);
            }
            KeyValue idKeyValue = KeyValueUtil.findById(product.insurance_info.user_info_tips, "idcard_number");
            if (idKeyValue == null) {
                applicantIdLabel.setText("");
                applicantId.setText("");
            } else {
                applicantIdLabel.setText(idKeyValue.key);
                applicantId.setText(idKeyValue.value);
            }
            KeyValue phoneKeyValue = KeyValueUtil.findById(product.insurance_info.user_info_tips, "phone");
            if (phoneKeyValue == null) {
                applicantPhoneLabel.setText("");
                applicantPhone.setText("");
            } else {
                applicantPhoneLabel.setText(phoneKeyValue.key);
                applicantPhone.setText(phoneKeyValue.value);
            }
            serviceText.setText(StringFormatUtil.linkifyBracketDates(serviceText, product.insurance_info.disclaimer, R.color.blue, this));
        }


        // One watcher serves all four inputs, so any edit re-runs updateNextButtonState;
        // applicantCompany is a TextView but still fires it when onConfirm calls setText.
        applicantEmail.addTextChangedListener(textWatcher);
        applicantCompany.addTextChangedListener(textWatcher);
        passwordSet.addTextChangedListener(textWatcher);
        passwordReset.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the starting button state, which is disabled while the fields are empty; after
        // that, the watcher handles each edit.
        updateNextButtonState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.insurance_applicant_company:
                loadInsuranceAddresses();
                TrackingUtil.onEvent(this, "Button", "Click", "请求保单机构地址");
                break;
            case R.id.insurance_applicant_next:
                submitForm();
                TrackingUtil.onEvent(this, "Button", "Click", "下一步");
                break;
            case R.id.insurance_applicant_help_email:
            case R.id.insurance_applicant_help_company:
            case R.id.insurance_applicant_help_pwd:
                // All three help icons open the same help_tip URL, and a tap does nothing when the
                // product has none.
                if (product != null && product.insurance_info != null &&
                        !TextUtils.isEmpty(product.insurance_info.help_tip)) {
                    ContextUtil.openUrl(this, product.insurance_info.help_tip);
                    TrackingUtil.onEvent(this, "Button", "Click", "H5帮助页面");
                }
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButtonState();
        }
    };

    /**
     * Compares trimmed text, so '123456' and '123456 ' count as a match. It checks only that the
     * fields are non-empty and equal, not the email format or the six-digit rule, which is why
     * submitForm validates again.
     */
    private void updateNextButtonState() {
        String email = applicantEmail.getText().toString().trim();
        String address = applicantCompany.getText().toString().trim();
        String pwdSet = passwordSet.getText().toString().trim();
        String pwdReset = passwordReset.getText().toString().trim();
        boolean enabled = !TextUtils.isEmpty(email)
                && !TextUtils.isEmpty(address)
                && !TextUtils.isEmpty(pwdSet)
                && TextUtils.equals(pwdSet, pwdReset);

        nextButton.setEnabled(enabled);
        nextButton.setBackgroundResource(enabled ?
                R.drawable.selector_main_button : R.drawable.bt_disable_round_corner);
    }

    /**
     * Checks the email format, then the region, then the six-digit rule, then the matching repeat,
     * stopping at the first failure with an error shown on an input field. Only when all of them
     * pass does it request the options JSON, whose pub_key encrypts the password before
     * submitPolicyHolder runs.
     */
    private void submitForm() {
        final String email = applicantEmail.getText().toString().trim();
        final String address = applicantCompany.getText().toString().trim();
        final String pwdSet = passwordSet.getText().toString().trim();
        final String pwdReset = passwordReset.getText().toString().trim();

        if (!Util.isEmailValid(email)) {
            applicantEmail.setError("邮箱地址不合法");
            return;
        }

        if (TextUtils.isEmpty(address)) {
            applicantEmail.setError("尚未选择保险服务区域地址");
            return;
        }

        // Together these mean exactly six digits: '012345' passes, while '12345' and '12a456'
        // fail; an empty string is digits-only but has length 0, so it fails too.
        if (TextUtils.isDigitsOnly(pwdSet) && pwdSet.length() == 6) {
            if (TextUtils.equals(pwdSet, pwdReset)) {
                ProductHttper.fetchInsuranceOptions(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onDataReceived(JSONObject json) {
                        // A missing return_code defaults to -1 and counts as failure, so a
                        // non-zero code, an empty key or an encryption exception ends the flow
                        // with nothing submitted.
                        int retCode = json.optInt("return_code", -1);
                        if (retCode == 0) {
                            String publicKey = json.optString("pub_key", "");
                            if (TextUtils.isEmpty(publicKey)) {
                                return;
                            }

                            // Strip the PEM armor and line breaks, leaving only the key body
                            publicKey = publicKey.replace("-----BEGIN RSA PUBLIC KEY-----", "")
                                    .replace("-----END RSA PUBLIC KEY-----", "")
                                    .replace("\n", "")
                                    .trim();

                            try {
                                // pwdReset equals pwdSet here, so encrypting either gives the same
                                // plaintext.
                                byte[] encryptedBytes = RsaUtil.encryptWithKey(pwdReset.getBytes(), publicKey);
                                // URL_SAFE writes '-' and '_' instead of '+' and '/'. NO_PADDING
                                // drops trailing '='. NO_WRAP keeps the output on a single line
                                // with no inserted newlines. A 256-byte ciphertext becomes
                                // 342 characters.
                                String encryptedPwd = Base64.encodeToString(encryptedBytes, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
                                submitPolicyHolder(encryptedPwd, email);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } else {
                passwordReset.setError("两次密码输入不一致");
            }
        } else {
            passwordSet.setError("请输入6位数字密码");
        }
    }


    /**
     * Sends the user id, product id, encrypted password, chosen province and city, and the email.
     * On code 0 with a declaration URL it opens WebActivity under request code 9120 and caches the
     * values; on code 1856 it shows the server's return_message as a toast; any other code does
     * nothing visible.
     */
    private void submitPolicyHolder(String password, final String email) {
        // password is already the encrypted string.
        ProductHttper.submitInsuranceInfo(QxfApplication.getCurrentUser().user_id, product.product_id,
                password, province, city, email,
                new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                    @Override
                    public void onDataReceived(JSONObject json) {
                        int retCode = json.optInt("return_code", -1);
                        if (retCode == 0) {
                            if (product == null || product.insurance_info == null ||
                                    TextUtils.isEmpty(product.insurance_info.declaration)) {
                                return;
                            }

                            // Agreeing on the declaration page (web_agree_protocol) returns RESULT_OK;
                            // onActivityResult then opens the insurance buy screen.
                            Intent intent = new Intent(PolicyHolderInfoActivity.this, WebActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("url", product.insurance_info.declaration);
                            intent.putExtra("where_url_come_from", -1);
                            startActivityForResult(intent, 9120);

                            // The cached values, including the encrypted password, last only as
                            // long as this activity, because onDestroy removes all four keys.
                            SharedPrefsUtil.putString("province", province);
                            SharedPrefsUtil.putString("city", city);
                            SharedPrefsUtil.putString("email", email);
                            SharedPrefsUtil.putString("insurance_secret_code", password);

                        } else if (retCode == 1856) {
                            String retMsg = json.optString("return_message", "");
                            showToast(retMsg, Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    private void loadInsuranceAddresses() {
        // The province list comes from the buyProduct response, whose provinces field holds a JSON
        // array string that Gson parses into InsuranceAddressBean objects. Each tap builds a new
        // dialog and replaces the previous reference.
        ProductHttper.buyProduct(product.product_id, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject json) {
                int retCode = json.optInt("return_code", -1);
                if (retCode == 0) {
                    String provinceString = json.optString("provinces", "");
                    List<InsuranceAddressBean> addressList = new Gson()
                            .fromJson(provinceString,
                                    new TypeToken<List<InsuranceAddressBean>>() {
                                    }.getType());

                    // Gson returns null for an empty string, so a missing provinces field shows no
                    // dialog.
                    if (addressList != null) {
                        addressDialog = new BottomInsuranceAddressDialog(PolicyHolderInfoActivity.this, addressList);
                        addressDialog.setOnActionConfirmClickListener(PolicyHolderInfoActivity.this);
                        addressDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onConfirm(String province, String city) {
        // Stores the pick for submission and shows province and city joined with no separator,
        // e.g. 'Zhejiang' and 'Hangzhou' become 'ZhejiangHangzhou'; this setText also triggers the
        // watcher.
        this.province = province;
        this.city = city;
        this.applicantCompany.setText(province + city);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the declaration page started in submitPolicyHolder moves on to
        // InsuranceBuyActivity; any other result leaves the user on this form.
        if (requestCode == 9120 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, InsuranceBuyActivity.class);
            intent.putExtra("product", product);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the four keys written after a successful submit, whether or not a submit ever
        // happened in this instance.
        SharedPrefsUtil.removeKeys("province", "city", "email", "insurance_secret_code");
    }
}
