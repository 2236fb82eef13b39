/*
 * Shows the redeem form: an amount field with its title and hint, the paying-out account, a rule
 * hint, and a redeem button. The presenter recomputes the button's enabled state after every edit.
 * Tapping the available-amount text fills the field with the maximum, and tapping redeem opens the
 * trade password dialog. Both actions go through the presenter set by the activity.
 */
package com.dranevex.zhiwang.activity.asset.suixinbao;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.contracts.SuiXBRedeemContract;
import com.dranevex.zhiwang.util.BaseTextWatcher;

/**
 * 随心宝 赎回 Fragment
 */
@Layout(R.layout.fragment_suixinbao_redeem)
public class SuiXBRedeemFragment extends BaseFragment implements View.OnClickListener,SuiXBRedeemContract.View {

    @InjectView(R.id.tv_input_title)
    private TextView inputTitle;

    @InjectView(R.id.et_input)
    private EditText inputEdit;

    @InjectView(R.id.tv_pay_account_title)
    private TextView payAccountTitle;

    @InjectView(R.id.tv_total_in)
    private TextView totalInText;

    @InjectView(R.id.tv_pay_account)
    private TextView payAccountText;

    @InjectView(R.id.btn_redeem)
    private Button redeemButton;

    @InjectView(R.id.tv_redeem_rule_hint)
    private TextView ruleHintText;

    /**
     * Set by the presenter's constructor and needed before initView, which calls it.
     */
    SuiXBRedeemContract.Presenter presenter;
    @Override
    public void initView() {
        totalInText.setOnClickListener(this);
        redeemButton.setOnClickListener(this);
        inputEdit.addTextChangedListener(new BaseTextWatcher(){
            @Override
            public void afterTextChanged(Editable inputCents) {
                // 对用户输入进行合法性判断
                String inputCentsString = inputCents.toString();
                // 控制只输入两位小数
                int indexPoint = inputCentsString.indexOf('.');
                // Keeps at most two digits after the point. For "12.345" the point is at 2, and 4
                // < 5, so characters from index 5 on are cut, leaving "12.34". That edit fires
                // this watcher again, which then finds nothing to trim.
                if(indexPoint>0&&(indexPoint+2)<(inputCentsString.length()-1)){
                    inputCents.delete(indexPoint+3,inputCentsString.length());
                }
                // Runs on every change, including the fill from showErrorMessage, so the button
                // state always follows the field.
                presenter.submitRedeem();
            }
        });
        // start comes after the listeners are in place. It sets only a hint, not text, so the
        // watcher does not fire.
        presenter.start();
    }

    @Override
    public void setPresenter(SuiXBRedeemContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showRedeemInfo(KeyValue amount) {
        inputTitle.setText(amount.key);
        inputEdit.setHint(amount.value);
    }

    @Override
    public void showRedeemAmount(KeyValue account) {
        payAccountTitle.setText(account.key);
        payAccountText.setText(account.value);
    }

    @Override
    public void setRedeemButtonEnabled(boolean enable) {
        redeemButton.setEnabled(enable);
    }

    @Override
    public void showErrorMessage(String message) {
        // Writes into the input field itself; loadRedeemInfo uses this to fill in the full
        // redeemable amount.
        inputEdit.setText(message);
    }

    @Override
    public void showDialogMessage(String message) {
        // A null or empty message hides the hint.
        ruleHintText.setVisibility(TextUtils.isEmpty(message)?View.GONE:View.VISIBLE);
        ruleHintText.setText(message);
    }

    @Override
    public String getInputAmount() {
        return inputEdit.getText().toString().trim();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_total_in:
                // 点击可赎回金额后自动填充
                presenter.loadRedeemInfo();
                break;
            case R.id.btn_redeem:
                // 弹出交易密码输入框
                presenter.checkRedeemAmount();
                break;
        }
    }
}
