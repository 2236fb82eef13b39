/*
 * Lets the user pick the province and city, and when the server asks for it a specific branch, for
 * the bank card passed in the "bank_card" extra, then returns the edited card as the activity
 * result. onCreate wires the clicks and one text watcher, and bindBankCard prefills the card's
 * saved location and starts fetchBranchInfo, which loads the use_default_branch_bank flag, a tip
 * and a province-to-cities map. Picking a location in the dialog writes it into
 * bankCard.branch_bank and calls loadBranchBanks for that location, and picking a branch replaces
 * branch_bank outright. When a row is tapped before its data has loaded, the fetch is started and,
 * on a non-empty result, performClick re-enters onClick to open the dialog.
 */
package com.dranevex.zhiwang.activity.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BranchBankInfo;
import com.dranevex.zhiwang.dialog.ChooseBankLocationDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@Layout(R.layout.activity_choose_branch_bank)
public class ChooseBranchBankActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.tv_card_number_hint)
    private TextView cardNumberHint;
    @InjectView(R.id.tv_fill_card_info_hint)
    private TextView fillCardInfoHint;
    @InjectView(R.id.rl_fill_branch_bank)
    private RelativeLayout branchBankLayout;
    @InjectView(R.id.rl_bank_name)
    private RelativeLayout bankNameLayout;
    @InjectView(R.id.tv_selected_province)
    private TextView selectedProvince;
    @InjectView(R.id.tv_selected_bank)
    private TextView selectedBank;
    @InjectView(R.id.bt_confirm_finish)
    private Button confirmButton;
    @InjectView(R.id.tv_fund_inc_explain)
    private TextView fundIncExplain;

    /**
     * The card being edited; its branch_bank is changed in place and sent back on confirm. If the
     * extra is absent, this stays null, bindBankCard returns early and the watcher keeps confirm
     * disabled.
     */
    private BankCard bankCard;
    /**
     * Branches for the current province and city; set to null when the location changes, so the
     * next tap on the branch row fetches again.
     */
    private BranchBankInfo[] branchBanks;
    /**
     * Province names mapped to their city arrays, parsed from the "provinces" field; while null or
     * empty, tapping the location row fetches it instead of opening the dialog.
     */
    private HashMap<String, String[]> provinceCities;
    /**
     * Both dialogs are created on the first tap that has data and reused afterwards.
     */
    private ChooseBankLocationDialog provinceCityDialog;
    private ChooseBankLocationDialog bankNameDialog;

    /**
     * Shared by both labels and also called directly from fetchBranchInfo; it never reads its
     * Editable argument, only bankCard's fields, so passing null is harmless.
     */
    private TextWatcher textWatcher;

    /**
     * Stays true, with the branch row hidden, until fetchBranchInfo reads the server's
     * use_default_branch_bank flag.
     */
    private boolean useDefaultBranchBank = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bankCard = (BankCard) getIntent().getSerializableExtra("bank_card");
        branchBankLayout.setOnClickListener(this);
        bankNameLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // The text watchers must be attached before bindBankCard sets any text. That way
        // prefilled values re-evaluate the confirm button.
        initTextWatchers();
        bindBankCard();
    }

    private void initTextWatchers() {
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (bankCard == null) {
                    setButtonEnabled(false, confirmButton);
                    return;
                }

                // 不用输入分行名称
                if (useDefaultBranchBank) {
                    // Only province and city are required here; for example a saved province with
                    // an empty city keeps confirm disabled.
                    if (TextUtils.isEmpty(bankCard.branch_bank.province) || TextUtils.isEmpty(bankCard.branch_bank.city)) {
                        setButtonEnabled(false, confirmButton);
                    } else {
                        setButtonEnabled(true, confirmButton);
                    }
                } else {
                    // The branch row is shown in this case, so a branch name is required as well
                    // as the location.
                    if (TextUtils.isEmpty(bankCard.branch_bank.branch_name) || TextUtils.isEmpty(bankCard.branch_bank.province) || TextUtils.isEmpty(bankCard.branch_bank.city)) {
                        setButtonEnabled(false, confirmButton);
                    } else {
                        setButtonEnabled(true, confirmButton);
                    }
                }
            }
        };
        selectedProvince.addTextChangedListener(textWatcher);
        selectedBank.addTextChangedListener(textWatcher);

        // useDefaultBranchBank still holds its initial true when this runs, so the branch row
        // starts hidden and fetchBranchInfo sets its real visibility.
        if (useDefaultBranchBank) {
            bankNameLayout.setVisibility(View.GONE);
        } else {
            bankNameLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindBankCard() {
        if (bankCard == null) {
            return;
        }

        if (bankCard.branch_bank == null) {
            // A card without branch data gets an empty object so later steps can write into it;
            // confirm stays off because no location is set yet.
            bankCard.branch_bank = new BranchBankInfo();
            setButtonEnabled(false, confirmButton);
        } else {
            if (!TextUtils.isEmpty(bankCard.branch_bank.province) && !TextUtils.isEmpty(bankCard.branch_bank.city)) {
                // Province and city are shown joined with no separator, and setting the text runs
                // the watcher.
                selectedProvince.setText(bankCard.branch_bank.province + bankCard.branch_bank.city);
                // Prefetches the branches for the saved location without opening the branch
                // dialog.
                loadBranchBanks(false);
            }
            // This is reached from onCreate while the flag is still true, so fetchBranchInfo fills
            // the branch name again after the server's flag arrives.
            if (!useDefaultBranchBank && !TextUtils.isEmpty(bankCard.branch_bank.branch_name)) {
                selectedBank.setText(bankCard.branch_bank.branch_name);
            }
        }
        cardNumberHint.setText(getString(R.string.bank_card) + ": " + bankCard.bank_name + bankCard.formatMaskNumber());
        fillCardInfoHint.setText(StringFormatUtil.applyColorTags(bankCard.select_branch_bank_tip, getResources().getColor(R.color.f_link)));

        // Loads the flag, tip and provinces without opening the location dialog.
        fetchBranchInfo(false);
        String disclaimer = getIntent().getStringExtra("disclaimer");
        if (!TextUtils.isEmpty(disclaimer)) {
            fundIncExplain.setText(disclaimer);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm_finish:
                // The card, its branch and the flag are returned as separate extras.
                Intent intent = new Intent();
                intent.putExtra("bank_card", bankCard);
                intent.putExtra("branch_bank", bankCard.branch_bank);
                intent.putExtra("use_default_branch_bank", useDefaultBranchBank);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.rl_bank_name:
                // Branches are listed per location, so the user is told to pick a city first.
                if (bankCard.branch_bank == null || TextUtils.isEmpty(bankCard.branch_bank.province)) {
                    showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage(R.string.choose_city_first).setPositiveButton(R.string.bt_confirm, null).create());
                    return;
                }
                // No list yet: fetch it, and loadBranchBanks taps this row again if the result is
                // non-empty.
                if (branchBanks == null || branchBanks.length <= 0) {
                    loadBranchBanks(true);
                } else {
                    if (bankNameDialog == null) {
                        bankNameDialog = new ChooseBankLocationDialog(this, getString(R.string.please_choose_branch_bank), branchBanks, (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    onLocationChosen(R.id.rl_bank_name);
                                    break;
                            }
                        });
                    } else {
                        // The reused dialog gets the current list, which may belong to a newly
                        // chosen location.
                        bankNameDialog.setBranchInfos(branchBanks);
                    }
                    bankNameDialog.show();
                }
                break;
            case R.id.rl_fill_branch_bank:
                if (provinceCities == null || provinceCities.size() <= 0) {
                    fetchBranchInfo(true);
                } else {
                    if (provinceCityDialog == null) {
                        provinceCityDialog = new ChooseBankLocationDialog(this, getString(R.string.please_choose_province), provinceCities, (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                onLocationChosen(R.id.rl_fill_branch_bank);
                            }
                        });

                    }
                    provinceCityDialog.show();
                }
                break;

            default:
                break;
        }
    }

    private void onLocationChosen(int res) {
        switch (res) {
            case R.id.rl_fill_branch_bank:
                // Expects exactly [province, city]; any other result leaves the card unchanged.
                ArrayList<String> provinceCitiesResult = provinceCityDialog.getSelectedValues();
                if (provinceCitiesResult != null && provinceCitiesResult.size() == 2) {
                    // When the location differs, the shown branch is reset, a required branch name
                    // is cleared and the cached list is dropped; when the default branch is used,
                    // branch_name is kept.
                    if (!TextUtils.equals(bankCard.branch_bank.province, provinceCitiesResult.get(0)) || !TextUtils.equals(bankCard.branch_bank.city, provinceCitiesResult.get(1))) {
                        selectedBank.setText(R.string.please_choose);
                        if (!useDefaultBranchBank) {
                            bankCard.branch_bank.branch_name = "";
                        }
                        branchBanks = null;
                    }
                    bankCard.branch_bank.province = provinceCitiesResult.get(0);
                    bankCard.branch_bank.city = provinceCitiesResult.get(1);
                    selectedProvince.setText(bankCard.branch_bank.province + bankCard.branch_bank.city);
                    // Branches are fetched again even when the same location was picked.
                    loadBranchBanks(false);
                }
                break;

            case R.id.rl_bank_name:
                BranchBankInfo branchBankInfo = bankNameDialog.getSelectedBranch();
                if (branchBankInfo != null) {
                    // The whole branch_bank is replaced by the dialog's entry, so the province,
                    // city and branch_name the watcher checks now come from that entry.
                    bankCard.branch_bank = branchBankInfo;

                    if (!useDefaultBranchBank) {
                        // Setting the label runs the watcher; when the default branch is used no
                        // label changes here.
                        selectedBank.setText(bankCard.branch_bank.branch_name);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void fetchBranchInfo(boolean showProvinceDialog) {
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);

        ProductHttper.fetchBankBranches(bankCard.bank_id, new CommonQxfResponseListener(this, progressDialog) {
            @Override
            public void onDataReceived(JSONObject data) {
                // optBoolean gives false when the key is missing, which shows the branch row and
                // requires a branch name.
                useDefaultBranchBank = data.optBoolean("use_default_branch_bank");
                bankCard.select_branch_bank_tip = data.optString("select_branch_bank_tip");
                fillCardInfoHint.setText(StringFormatUtil.applyColorTags(bankCard.select_branch_bank_tip, getResources().getColor(R.color.f_link)));

                // 选择分行名称可见与否
                if (useDefaultBranchBank) {
                    bankNameLayout.setVisibility(View.GONE);
                } else {
                    bankNameLayout.setVisibility(View.VISIBLE);
                }

                // 自动填入分行名称
                if (!useDefaultBranchBank && !TextUtils.isEmpty(bankCard.branch_bank.branch_name)) {
                    selectedBank.setText(bankCard.branch_bank.branch_name);
                }

                // A change of the flag alters no label text, so the watcher is run by hand to
                // recompute the button.
                textWatcher.afterTextChanged(null);

                provinceCities = (HashMap<String, String[]>) GsonUtil.fromJsonType(data.optString("provinces"), new TypeToken<HashMap<String, String[]>>() {
                }.getType());
                // With provinceCities now filled, performClick re-enters onClick and opens the
                // location dialog.
                if (showProvinceDialog && provinceCities != null && provinceCities.size() > 0) {
                    branchBankLayout.performClick();
                }
            }
        });
    }

    private void loadBranchBanks(boolean showSubbranchDialog) {
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        // The bank id is sent as a string by appending an empty string.
        ProductHttper.fetchBranchBanks(bankCard.branch_bank.province, bankCard.branch_bank.city, bankCard.bank_id + "", new CommonQxfResponseListener(this, progressDialog) {
            @Override
            public void onDataReceived(JSONObject data) {
                branchBanks = new Gson().fromJson(data.optString("branch_banks"), new TypeToken<BranchBankInfo[]>() {
                }.getType());
                // If parsing gives null or an empty array, no dialog opens and the next tap
                // fetches again.
                if (showSubbranchDialog && branchBanks != null && branchBanks.length > 0) {
                    bankNameLayout.performClick();
                }
            }
        });
    }

}
