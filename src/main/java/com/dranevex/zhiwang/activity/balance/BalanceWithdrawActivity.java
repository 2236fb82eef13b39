/*
 * Runs a balance withdrawal screen. It reads a JSON array of KeyValue entries from the launching
 * intent, then shows the bank card, the fast and normal withdraw choices, and a fee and deduction
 * summary that updates as the user types. The entered amount is kept as text in the amount field,
 * and every amount change re-checks the confirm button and redraws the summary. Confirming may
 * first show a deduction dialog. Without trusteeship the flow is trade password dialog, then
 * requestWithdrawSms, then the SMS dialog, then confirmWithSmsCode. With trusteeship it goes from
 * requestWithdrawSms to a web verification page, and on return to requestSmsCode and the SMS
 * dialog. Either way it ends on a success or pending result screen.
 */
package com.dranevex.zhiwang.activity.balance;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.buy.BuyBaseActivity;
import com.dranevex.zhiwang.activity.result.BuyPendingActivity;
import com.dranevex.zhiwang.activity.result.WithdrawSuccResultActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PayResult;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;
import com.dranevex.zhiwang.ui.buy.ProductDescriptionElementView;
import com.dranevex.zhiwang.ui.buy.ProductDividerElementView;
import com.dranevex.zhiwang.ui.buy.ProductInfoElementView;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the confirm button, both withdraw-type rows, the toolbar text and
 * the SMS dialog's resend button, which are all routed through onClick. It also receives amount
 * edits from the amount input view.
 */
@Layout(value = R.layout.activity_balance_withdraw)
public class BalanceWithdrawActivity extends BuyBaseActivity implements ProductAmountElementView.OnAmountChangedListener {

	@InjectView(value = R.id.balance_withdraw_btn_confirm)
	private Button btnConfirm;
	/**
	 * Kept as a field so that the password dialog's confirm lambda can send the same message text
	 * to tracking after the dialog was built.
	 */
	SpanStringBuilder descBuilder;

	@InjectView(value = R.id.view_withdraw_bankcard)
	private ProductInfoElementView bankCardView;

	@InjectView(value = R.id.v_divider_above_withdraw_type)
	private ProductDividerElementView typeDivider;

	@InjectView(value = R.id.v_balance_withdraw_input)
	private ProductAmountElementView amountInput;

	@InjectView(value = R.id.v_balance_withdraw_description)
	private ProductDescriptionElementView descriptionView;

	@InjectView(value = R.id.tv_toolbar_menu)
	private TextView toolbarMenuText;

	@InjectView(value = R.id.view_select_withdraw_type)
	private ProductInfoElementView withdrawTypeView;

	@InjectView(value = R.id.linear_withdraw_type_container)
	private LinearLayout withdrawTypeContainer;

	@InjectView(value = R.id.rl_withdraw_fast)
	private RelativeLayout fastWithdrawLayout;
	@InjectView(value = R.id.tv_withdraw_fast_content)
	private TextView fastContentText;
	@InjectView(value = R.id.tv_withdraw_fast_hint)
	private TextView fastHintText;
	@InjectView(value = R.id.img_fast_select)
	private ImageView fastSelectIcon;

	@InjectView(value = R.id.rl_withdraw_normal)
	private RelativeLayout normalWithdrawLayout;
	@InjectView(value = R.id.tv_withdraw_normal_content)
	private TextView normalContentText;
	@InjectView(value = R.id.tv_withdraw_normal_hint)
	private TextView normalHintText;
	@InjectView(value = R.id.img_normal_select)
	private ImageView normalSelectIcon;

	/**
	 * Saved so that updateExplainMenu can add the explain item once both the menu and the data
	 * exist, whichever arrives first.
	 */
	private Menu menu;
	/**
	 * Guards against inflating the explain menu twice, because updateExplainMenu is called from
	 * both onCreateOptionsMenu and fillData.
	 */
	private boolean explainMenuInflated;

	private KeyValue descriptionH5;
	private KeyValue bankCard;
	private KeyValue totalAmount;
	private KeyValue deduction;
	private KeyValue maxDeduction;
	/**
	 * Raw text of the amount input. onAmountChanged replaces empty input with "0", so this is
	 * never empty, but it may still fail to parse; the parsing helpers then fall back to zero.
	 */
	private String amount = "0";

	private String feeLabel;
	/**
	 * Fee rate in units of one ten-thousandth of the amount, taken from the fee entry's value. It
	 * stays 0 when that entry is missing, and StringUtil.parseIntOrZero supplies the fallback when
	 * the value does not parse.
	 */
	private int feeRate = 0;
	private String durationText;
	private boolean dataLoaded;

	private boolean needTrusteeship;
	/**
	 * Slot 0 holds the fast option and slot 1 the normal option. A slot stays null when the data
	 * has no such entry, and the click handlers check for that.
	 */
	private KeyValue[] withdrawOptions = new KeyValue[2];
	/**
	 * Id of the chosen withdraw option, sent as withdraw_type. It starts as the id of an option
	 * whose extra is "1". If both options are marked, the normal one wins because it is read
	 * second.
	 */
	private String withdrawTypeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupToolbarFull(R.drawable.icon_back_black, true, true, false);
		applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);

		setupListeners();

		// The screen's data arrives as a JSON string extra. Listeners are attached before fillData
		// so that the first amount callback and the initial render see wired views.
		String jsonData = getIntent().getStringExtra("balance_withdraw_data");
		needTrusteeship = getIntent().getBooleanExtra("need_trusteeship", false);
		fillData(GsonUtil.fromJson(jsonData, KeyValue[].class));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.menu = menu;
		// The options menu may be created before or after fillData has run; either order leads to
		// exactly one inflation.
		updateExplainMenu();
		return super.onCreateOptionsMenu(menu);
	}

	private void setupListeners() {
		btnConfirm.setOnClickListener(this);
		amountInput.setOnAmountChangedListener(this);
		fastWithdrawLayout.setOnClickListener(this);
		normalWithdrawLayout.setOnClickListener(this);
		toolbarMenuText.setOnClickListener(this);
	}

	private void fillData(KeyValue[] keyValues) {
		// The toolbar text shows a phone icon; onClick makes it dial the service number.
		toolbarMenuText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone_contact, 0);
		fillWithdrawTypes(keyValues);
		descriptionH5 = KeyValueUtil.findById(keyValues, "withdraw_description_h5");
		// dataLoaded must be set before calling updateExplainMenu, so that if the menu already
		// exists the explain item can be added now.
		dataLoaded = true;
		updateExplainMenu();

		bankCard = KeyValueUtil.findById(keyValues, "bank_card");
		if (bankCard != null) {
			bankCardView.setProductInfo(bankCard.value, "");

			// The card icon loads asynchronously and is scaled with BitmapResizeUtil before being
			// shown; on failure 0 is passed to setProductIcon instead.
			Util.fetchImage(bankCard.icon, new BaseImageListener() {
				@Override
				protected void onImageLoaded(Bitmap bitmap) {
					bitmap = BitmapResizeUtil.resizeToFullHd(BalanceWithdrawActivity.this, bitmap);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
					bankCardView.setProductIcon(bitmapDrawable);
				}

				@Override
				protected void onImageFailed() {
					bankCardView.setProductIcon(0);
				}
			});
		}

		SpannableStringBuilder accountStrBuilder = new SpannableStringBuilder("余额账户 ");
		totalAmount = KeyValueUtil.findById(keyValues, "total_amount");
		if (totalAmount != null) {
			accountStrBuilder.append(StringFormatUtil.applyColorTags(String.format("[¥%s]", totalAmount.value), Util.getColorSafe(this, R.color.color_363636)));
		} else {
			accountStrBuilder.append(StringFormatUtil.applyColorTags(String.format("[¥%s]", "0.00"), Util.getColorSafe(this, R.color.color_363636)));
		}

		// The withdraw_amount entry supplies only the hint text of the amount input.
		KeyValue amountHint = KeyValueUtil.findById(keyValues, "withdraw_amount");
		if (amountHint != null) {
			amountInput.setHint(amountHint.value);
		}

		KeyValue fee = KeyValueUtil.findById(keyValues, "fee");
		if (fee != null) {
			// The fee entry's key is kept as a label. updateDescription appends "[%.2f]元" to it
			// and uses the result as a format pattern.
			this.feeLabel = fee.key;
			this.feeRate = StringUtil.parseIntOrZero(fee.value);
		}

		KeyValue duration = KeyValueUtil.findById(keyValues, "duration");
		if (duration != null) {
			durationText = duration.value;
		}

		// The first render runs with amount "0", so the confirm button starts disabled because the
		// amount is not greater than zero.
		updateDescription();
		updateConfirmButton();
	}

	private void fillWithdrawTypes(KeyValue[] keyValues) {
		KeyValue fastWithdraw = KeyValueUtil.findById(keyValues, "fast_withdraw");
		if (fastWithdraw != null) {
			withdrawOptions[0] = fastWithdraw;
			fastWithdrawLayout.setVisibility(View.VISIBLE);
			fastContentText.setText(fastWithdraw.key);
			fastHintText.setText(fastWithdraw.value);

			// An extra of "1" marks the option that is pre-selected and shows its check icon.
			if (TextUtils.equals("1", fastWithdraw.extra)) {
				withdrawTypeId = fastWithdraw.id;
				fastSelectIcon.setVisibility(View.VISIBLE);
			} else {
				fastSelectIcon.setVisibility(View.GONE);
			}
		} else {
			fastWithdrawLayout.setVisibility(View.GONE);
		}

		KeyValue normalWithdraw = KeyValueUtil.findById(keyValues, "normal_withdraw");
		if (normalWithdraw != null) {
			withdrawOptions[1] = normalWithdraw;
			normalWithdrawLayout.setVisibility(View.VISIBLE);
			normalContentText.setText(normalWithdraw.key);
			normalHintText.setText(normalWithdraw.value);

			if (TextUtils.equals("1", normalWithdraw.extra)) {
				withdrawTypeId = normalWithdraw.id;
				normalSelectIcon.setVisibility(View.VISIBLE);
			} else {
				normalSelectIcon.setVisibility(View.GONE);
			}
		} else {
			normalWithdrawLayout.setVisibility(View.GONE);
		}

		// When neither option is present, the divider, the type title and the container are all
		// hidden.
		if (fastWithdraw == null && normalWithdraw == null) {
			// 隐藏取现类型
			typeDivider.setVisibility(View.GONE);
			withdrawTypeView.setVisibility(View.GONE);

			withdrawTypeContainer.setVisibility(View.GONE);
		} else {
			typeDivider.setVisibility(View.VISIBLE);
			withdrawTypeView.setVisibility(View.VISIBLE);

			String typeName = getString(R.string.choose_withdraw_type);
			withdrawTypeView.setProductInfo(typeName, "");
			withdrawTypeContainer.setVisibility(View.VISIBLE);
		}

		// The deduction and max_deduction entries are read here; hasDeduction, calcDeduction and
		// updateDescription depend on them.
		deduction = KeyValueUtil.findById(keyValues, "deduction");
		maxDeduction = KeyValueUtil.findById(keyValues, "max_deduction");
	}

	private void updateExplainMenu() {
		// The explain item is added only when the menu exists, the data is loaded and the
		// description entry has a non-empty URL.
		if (menu != null && dataLoaded
				&& descriptionH5 != null
				&& !TextUtils.isEmpty(descriptionH5.value)) {
			if (!explainMenuInflated) {
				getMenuInflater().inflate(R.menu.menu_explain, menu);
				explainMenuInflated = true;
			}
		}
	}

	/**
	 * Shows the check icon on whichever option's id equals withdrawTypeId. If it matches neither
	 * option, both icons stay as they were.
	 */
	private void updateWithdrawTypeIcons() {
		if (withdrawOptions[0] != null && TextUtils.equals(withdrawTypeId, withdrawOptions[0].id)) {
			fastSelectIcon.setVisibility(View.VISIBLE);
			normalSelectIcon.setVisibility(View.GONE);
		}

		if (withdrawOptions[1] != null && TextUtils.equals(withdrawTypeId, withdrawOptions[1].id)) {
			fastSelectIcon.setVisibility(View.GONE);
			normalSelectIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A deduction counts only when both its key, used as a format label, and its value, used as a
	 * rate, are non-empty.
	 */
	private boolean hasDeduction() {
		return (deduction != null
				&& !TextUtils.isEmpty(deduction.key)
				&& !TextUtils.isEmpty(deduction.value));

	}

	/**
	 * An extra of "1" on the deduction entry makes the confirm button show showConfirmDialog
	 * before withdrawing.
	 */
	private boolean isDeductionTrusteeship() {
		return hasDeduction() && TextUtils.equals("1", deduction.extra);
	}

	private String getBankCardName() {
		String productName = "";
		if (bankCard != null) {
			productName = bankCard.value;
		}
		return productName;
	}

	/**
	 * Called only when isDeductionTrusteeship holds, so deduction is non-null here. The message
	 * joins deduction.key, "，" and the confirm text, fills the computed deduction in brackets
	 * through formatDeduction, and passes the result to applyColorTags with red.
	 */
	private void showConfirmDialog() {
		DialogUtil.buildConfirmDialog(
				this,
				StringFormatUtil.applyColorTags(formatDeduction(StringUtil.concatNonEmpty(deduction.key, "，", getString(R.string.confirm_withdraw)), calcDeduction(getAmountValue())), Util.getColorSafe(this, R.color.g_red)),
				getString(R.string.string_confirm),
				getString(R.string.bt_cancel),
				(dialog1, which) -> {
					// Confirming continues on the same path the button takes when no dialog is
					// needed.
					submitWithdraw();
					TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.withdraw_dialog_confirm),
							getString(R.string.balance_withdraw), getTrackingMap());
				},
				(dialog12, which) -> TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.withdraw_dialog_cancel),
						getString(R.string.balance_withdraw), getTrackingMap())
		).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.balance_withdraw_btn_confirm:
				if (isDeductionTrusteeship()) {
					showConfirmDialog();
				} else {
					submitWithdraw();
				}
				break;
			// This id is the SMS dialog's resend button, wired in showSmsDialog. It resends using
			// the inherited payAmount that the last requestWithdrawSms reply stored.
			case R.id.bt_get_sms_code:
				requestSmsCode(payAmount);
				if (smsCodeDialog != null) {
					smsCodeDialog.startCountDown();
				}

				TrackingUtil.onEvent(this, "Button", "Click", "重发", "短信验证码", null);
				break;
			case R.id.rl_withdraw_fast:
				// The null check ignores taps on a row whose option was not in the data.
				if (withdrawOptions[0] != null) {
					withdrawTypeId = withdrawOptions[0].id;
					TrackingUtil.onEvent(this, "Button", "Click", withdrawOptions[0].key, getString(R.string.balance_withdraw), getTrackingMap());
					updateWithdrawTypeIcons();
				}
				break;
			case R.id.rl_withdraw_normal:
				if (withdrawOptions[1] != null) {
					withdrawTypeId = withdrawOptions[1].id;
					TrackingUtil.onEvent(this, "Button", "Click", withdrawOptions[1].key, getString(R.string.balance_withdraw), getTrackingMap());
					updateWithdrawTypeIcons();
				}
				break;
			case R.id.tv_toolbar_menu:
				IntentUtil.callPhone(this, getString(R.string.service_phone_number));
				break;
			default:
				super.onClick(v);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The URL is checked again because this handler does not rely on the item only
			// existing when the URL is set.
			case R.id.item_explain:
				if (descriptionH5 != null && !TextUtils.isEmpty(descriptionH5.value)) {
					ContextUtil.openUrl(this, descriptionH5.value);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void confirmGiveUp() {
		setSubTitle(getString(R.string.confirm_abort_withdraw));
	}

	/**
	 * With trusteeship the local password step is skipped, and requestWithdrawSms sends no
	 * trade_password.
	 */
	private void submitWithdraw() {
		if (needTrusteeship) {
			requestWithdrawSms(amount);
		} else {
			showPasswordDialog();
		}
	}

	/**
	 * Builds a message such as the withdraw text, the amount in red and the unit, then an optional
	 * duration line, then the target card. The dialog's confirm button calls requestWithdrawSms,
	 * which reads the typed password through getPayPassword.
	 */
	private void showPasswordDialog() {
		tradePasswordDialog = new InputTradePasswordDialog(this);
		tradePasswordDialog.setTitle(R.string.input_trade_password_with_safe_alert);

		descBuilder = new SpanStringBuilder();
		// The amount is shown exactly as typed, without reformatting.
		descBuilder.append(getString(R.string.balance_account_withdraw)).appendColor(amount, Util.getColorSafe(this, R.color.g_red)).append(getString(R.string.unit_yuan));
		if (!TextUtils.isEmpty(durationText)) {
			descBuilder.append("\n").append(durationText);
		}

		descBuilder.append("\n").append("提现到" + getBankCardName());
		tradePasswordDialog.setMessage(descBuilder.getBuilder());
		tradePasswordDialog.setBuyButton(R.string.bt_confirm, (dialog, which) -> {
			requestWithdrawSms(amount);
			TrackingUtil.onEvent(BalanceWithdrawActivity.this, "Popup", "Click", getString(R.string.string_confirm), descBuilder.getBuilder().toString(), null);
		});
		tradePasswordDialog.show();
		TrackingUtil.onEvent(this, "Click", "立即购买");
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 9101 is the request code that requestWithdrawSms passes when it opens the trusteeship
		// page. Any result from that page then requests the SMS code for the stored payAmount.
		if (requestCode == 9101) {
			requestSmsCode(payAmount);
		}
	}

	/**
	 * Converts the typed amount to cents with DecimalUtil.parseCents and sends it along with the
	 * withdraw type and, without trusteeship, the trade password. A return_code of 0 continues the
	 * flow; any other code is passed to showUnsupportedBankDialog.
	 */
	private void requestWithdrawSms(String amountValue) {

		Map<String, String> params = new HashMap<>();
		final long amountCents = DecimalUtil.parseCents(amountValue);
		params.put("amount", String.valueOf(amountCents));
		if (!needTrusteeship) {
			params.put("trade_password", getPayPassword());
		}
		params.put("withdraw_type", withdrawTypeId);

		CommonHttper.requestWithParams(
				URLConfig.withdrawSmsUrl,
				params,
				new BaseQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
					@Override
					public void onSuccessResponse(final JSONObject response) {
						super.onSuccessResponse(response);
						// The default of -1 means a reply without return_code takes the failure
						// branch.
						int returnCode = response.optInt("return_code", -1);
						if (returnCode == 0) {
							// Stores the server's pay_amount, falling back to the sent cents, for
							// use by later resends and the trusteeship return.
							BalanceWithdrawActivity.this.payAmount = response.optLong("pay_amount", amountCents);
							if (needTrusteeship) {
								ContextUtil.openWebWithTitle(
										BalanceWithdrawActivity.this,
										getString(R.string.trusteeship_pwd_verify),
										response.optString("trusteeship_url"),
										9101);
							} else {
								// On this path return_message carries the phone hint shown in the
								// SMS dialog.
								String phone = response.optString("return_message", "");
								showSmsDialog(phone, amountCents);
							}
						} else {
							showUnsupportedBankDialog(response, null);
						}
					}
				}
		);

	}

	/**
	 * Calls the resend endpoint with user_id 0 when no user is logged in. Code 0 opens the SMS
	 * dialog; 40003 shows the password error dialog, whose retry restarts submitWithdraw; any
	 * other code goes to showUnsupportedBankDialog.
	 */
	private void requestSmsCode(final long amountCents) {
		Map<String, String> params = new HashMap<>();
		User user = QxfApplication.getCurrentUser();
		params.put("user_id", StringUtil.longToString(user != null ? user.user_id : 0L));
		params.put("amount", StringUtil.longToString(amountCents));

		CommonHttper.requestWithParams(
				URLConfig.withdrawSmsResendUrl,
				params,
				new ResponseListener(this, DialogUtil.showProgressDialog(this)) {
					@Override
					protected void onSuccess(final JSONObject response) {
						int returnCode = response.optInt("return_code", -1);
						if (returnCode == 0) {
							String phone = response.optString("return_message", "");
							showSmsDialog(phone, amountCents);
						} else if (returnCode == 40003) {
							showPasswordErrorDialog(new Runnable() {
								@Override
								public void run() {
									submitWithdraw();
								}
							});
						} else {
							showUnsupportedBankDialog(response, null);
						}
					}

					@Override
					protected boolean interceptError(VolleyError error) {
						return false;
					}
				}
		);
	}

	/**
	 * Dismisses the password dialog, then reuses a single SMS dialog across resends, clearing its
	 * inputs each time. The shown amount comes from the amount field through a cents round trip,
	 * while amountCents is what gets submitted.
	 */
	private void showSmsDialog(String phone, final long amountCents) {
		if (tradePasswordDialog != null) {
			tradePasswordDialog.dismiss();
		}

		String message = StringUtil.concatNonEmpty(getString(R.string.string_use), getBankCardName(), getString(R.string.string_withdraw), "¥", DecimalUtil.formatCents(DecimalUtil.parseCents(amount)));
		if (smsCodeDialog == null) {
			smsCodeDialog = new InputSmsCodeDialog(this);
		}
		smsCodeDialog.setTitle(R.string.input_sms_code_dialog_title);
		smsCodeDialog.setMessage(message);
		smsCodeDialog.clearInputs();
		smsCodeDialog.setPhoneHint(phone);

		// Routes the resend button to this activity's onClick and its bt_get_sms_code case.
		smsCodeDialog.smsButton.setOnClickListener(this);
		smsCodeDialog.setOnButtonClickListener((dialog, which) -> {
			// The positive button submits the code and the negative button only closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				confirmWithSmsCode(amountCents);

				TrackingUtil.onEvent(BalanceWithdrawActivity.this, "Popup", "Confirm", "确认", "短信验证码", null);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				smsCodeDialog.dismiss();
			}
		});

		smsCodeDialog.show();
		TrackingUtil.onEvent(BalanceWithdrawActivity.this, "Show", "短信验证码");
	}

	/**
	 * Submits the cents amount, the trade password, the fixed order_id "withdraw" and the typed
	 * SMS code, or "" when no dialog exists.
	 */
	private void confirmWithSmsCode(final long amountCents) {
		Map<String, String> params = new HashMap<>();
		params.put("amount", String.valueOf(amountCents));
		params.put("trade_password", getPayPassword());
		params.put("order_id", "withdraw");

		params.put("verify_code", smsCodeDialog == null ? "" : smsCodeDialog.getInputCode());

		CommonHttper.requestWithParams(
				URLConfig.withdrawDoUrl,
				params,
				new BaseQxfResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
					@Override
					public void onSuccessResponse(final JSONObject response) {
						super.onSuccessResponse(response);
						int returnCode = response.optInt("return_code", -1);
						// Code 0 opens the success screen with the server's steps string. Code 510
						// parses the whole reply as a PayResult and opens the pending screen. Both
						// finish this activity; any other code goes to showUnsupportedBankDialog.
						if (returnCode == 0) {

							if (smsCodeDialog != null) {
								smsCodeDialog.dismiss();
							}

							Intent intent = new Intent(BalanceWithdrawActivity.this, WithdrawSuccResultActivity.class);
							intent.putExtra("steps", response.optString("steps", ""));
							startActivity(intent);
							finish();
						} else if (510 == returnCode) {
							PayResult payResult = GsonUtil.fromJson(response.toString(), PayResult.class);
							Intent intent = new Intent(BalanceWithdrawActivity.this, BuyPendingActivity.class);
							intent.putExtra("pay_result", payResult);
							startActivity(intent);
							finish();
						} else {
							showUnsupportedBankDialog(response, null);
						}
					}
				}
		);
	}

	/**
	 * Rebuilds the summary from the current amount: the balance, then an optional fee line, then
	 * an optional deduction line, each on its own line.
	 */
	private void updateDescription() {
		SpannableStringBuilder accountStrBuilder = new SpannableStringBuilder("账户余额 ");
		if (totalAmount != null) {
			accountStrBuilder.append(StringFormatUtil.applyColorTags(String.format("[¥%s]", totalAmount.value), Util.getColorSafe(this, R.color.color_363636)));
		} else {
			accountStrBuilder.append(StringFormatUtil.applyColorTags(String.format("[¥%s]", "0.00"), Util.getColorSafe(this, R.color.color_363636)));
		}

		double amountDouble = getAmountValue();

		if (!TextUtils.isEmpty(feeLabel)) {
			// The fee is amount × feeRate / 10000, floored to two decimals. For example, 1000 at
			// rate 50 gives 5.00, and 333 at rate 15 gives 0.4995, which floors to 0.49.
			// BigDecimal.valueOf works from the double's decimal string form.
			double fee = BigDecimal.valueOf(amountDouble).multiply(new BigDecimal(feeRate)).divide(new BigDecimal(10000), 2, BigDecimal.ROUND_FLOOR).doubleValue();
			String feeText = String.format(feeLabel + "[%.2f]元", fee);
			accountStrBuilder.append("\n");
			accountStrBuilder.append(StringFormatUtil.applyColorTags(feeText, Util.getColorSafe(this, R.color.g_red)));
		}

		if (hasDeduction()) {
			double deductionDouble = calcDeduction(amountDouble);
			String deductionText = formatDeduction(deduction.key, deductionDouble);

			// Caps only the shown number. If max_deduction parses below the computed value, such
			// as computed 12.5 against "10", the text "[12.5]" becomes "[10]". This works only
			// when StringUtil.doubleToString renders the number the same way as formatDeduction's
			// string concatenation.
			if (maxDeduction != null) {
				if (StringUtil.parseDoubleOrZero(maxDeduction.value) < deductionDouble) {
					deductionText = deductionText.replace(StringUtil.doubleToString(deductionDouble), maxDeduction.value);
				}
			}

			accountStrBuilder.append("\n");
			accountStrBuilder.append(StringFormatUtil.applyColorTags(deductionText, Util.getColorSafe(this, R.color.g_red)));
		}

		descriptionView.setDescription(accountStrBuilder);
	}

	private double getAmountValue() {
		return StringUtil.parseDoubleOrZero(amount);
	}

	private double calcDeduction(final double amountDouble) {
		double deductionDouble = 0;
		if (hasDeduction()) {
			// This uses the same rule as the fee: amount × deduction.value / 10000, floored to two
			// decimals. For example, 500 at 20 gives 1.00. It returns 0 whenever hasDeduction()
			// is false, so callers need no separate null check on deduction.
			deductionDouble = BigDecimal.valueOf(amountDouble).multiply(BigDecimal.valueOf(StringUtil.parseDoubleOrZero(deduction.value))).divide(new BigDecimal(10000), 2, BigDecimal.ROUND_FLOOR).doubleValue();
		}
		return deductionDouble;
	}

	/**
	 * The label is a format pattern with one %s. For example, "%s yuan" with 1.0 gives "[1.0]
	 * yuan", since the double is joined as text and is not padded to two decimals.
	 */
	private String formatDeduction(final String label, final double deductionDouble) {
		return String.format(label, "[" + deductionDouble + "]");
	}

	/**
	 * Compares the amount with the balance as floats, using 0 when the balance entry is missing.
	 * An amount above the balance, such as 150 against 100.00, shows a toast and disables the
	 * button. A zero, negative or unparsable amount disables it without a toast.
	 */
	private void updateConfirmButton() {
		String availableAmount = totalAmount != null ? totalAmount.value : "0";

		float amountFloat = StringUtil.parseFloatOrZero(amount);
		float availableAmountFloat = StringUtil.parseFloatOrZero(availableAmount);

		boolean canBuy = true;
		if (amountFloat > availableAmountFloat) {
			canBuy = false;
			// This toast is raised on every amount change while the amount stays above the
			// balance.
			showToastResource(R.string.error_withdraw_input_amount, 0);
		}

		if (!(amountFloat > 0)) {
			canBuy = false;
		}

		btnConfirm.setEnabled(canBuy);
	}

	@Override
	public void onAmountChanged(final String amountStr) {
		// Empty input becomes "0" so that the parsers and the button check get a value. The button
		// is updated before the description is redrawn.
		if (!TextUtils.isEmpty(amountStr)) {
			amount = amountStr;
		} else {
			amount = "0";
		}
		updateConfirmButton();
		updateDescription();
	}
}
