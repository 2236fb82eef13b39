/*
 * Runs the real-name step of the depository flow as a RealNameActivity subclass. Each request's
 * success handler starts the next request. The account-status reply decides whether the user gets
 * a contract, the trusteeship web page, or the risk test. A web page opened with request code 9100
 * returns control to checkAccountStatus through onActivityResult, so the status is queried again
 * after every visit to the page. The risk test either shows P2pRiskTestDialog, whose submit posts
 * the answers, or goes straight to loading bank cards before openNextTarget. The product field and
 * the two edit texts are state that every request reads, and a layout listener scrolls the form as
 * the root view's height changes.
 */
package com.dranevex.zhiwang.activity.buy.legal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.buy.BuyActivity;
import com.dranevex.zhiwang.activity.buy.RealNameActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.AssetParams;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Contract;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.MsgAlert;
import com.dranevex.zhiwang.bean.RealNameInfo;
import com.dranevex.zhiwang.bean.Trusteeship;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.AccountUpgradeDialog;
import com.dranevex.zhiwang.dialog.P2pRiskTestDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ContractHttper;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.ImageUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.RuleUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Real-name screen for the depository flow. The sequence is: submit name and ID, optionally open
 * the trusteeship web page, query the account status, then sign a contract or open trusteeship, or
 * run the risk test, then load bank cards. openNextTarget finally returns a result and
 * finishes.
 */
public class LegalRealNameActivity extends RealNameActivity
        implements P2pRiskTestDialog.OnSubmitButtonClickListener
{
    /**
     * Filled and made clickable by loadTrusteeshipExplain; the ID watcher hides it while the ID
     * error text is showing and shows it again otherwise.
     */
    @InjectView(R.id.tv_legal_account_explain)
    private TextView legalAccountExplain;

    /**
     * Holds the new-user tip loaded by showNewUserTip, or stays gone for other users.
     */
    @InjectView(R.id.tv_top_yellow_bar)
    private TextView topYellowBar;

    /**
     * Its layout changes drive layoutChangeListener, which scrolls the form when the bottom edge
     * moves far enough.
     */
    @InjectView(R.id.rl_root_view)
    private ViewGroup rootView;

    /**
     * Horizontal strip of trust icons; its measured height is the scroll offset used by
     * scrollPastTopIcons.
     */
    @InjectView(R.id.recycler_real_name_top_information)
    private RecyclerView topInformationRecycler;

    @InjectView(R.id.scroll_view)
    private ScrollView scrollView;

    /**
     * Hidden when the form scrolls past the top icons and shown again when it scrolls back to the
     * top.
     */
    @InjectView(R.id.iv_bottom_credit_addition)
    private ImageView bottomCreditAdditionImage;

    /**
     * The adapter is built on this same list object, so loadTrustIcons clears and refills it in
     * place rather than replacing it; notifyDataSetChanged then shows the new items.
     */
    private List<KeyValue> topInformationList = new ArrayList<>();
    /**
     * Null until loadTrustIcons first finds icons; after that, calls only refresh it.
     */
    private RecyclerView.Adapter topInformationAdapter;
    /**
     * Parsed from shared preferences by loadCustomerService; when nothing is stored it stays null,
     * which hides and disables the menu item.
     */
    private KeyValue customerService;

    @InjectView(R.id.v_placeholder)
    private View placeholderView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.open_bank_depository));
        initViews();
        loadTrusteeshipExplain();
        loadCustomerService();
        loadTrustIcons();
        // Focus moves to the name field through a handler post 100 ms after creation rather than
        // immediately.
        getHandler().postDelayed(() -> nameEditText.requestFocus(), 100);
    }

    private void initViews()
    {
        rootView.setBackgroundColor(getResources().getColor(R.color.white));
        // The listener fires on every layout of the root; passes with no height change give a
        // delta of 0 and do nothing.
        rootView.addOnLayoutChangeListener(layoutChangeListener);

        // The inherited risk-test navigation is hidden here because the risk test is shown later
        // as a dialog from loadRiskTest.
        riskTestNavView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);

        ViewCompat.setBackground(nameEditText, ContextCompat.getDrawable(this, R.drawable.selector_edit_text_bottom_line));
        ViewCompat.setBackground(identityEditText, ContextCompat.getDrawable(this, R.drawable.selector_edit_text_bottom_line));

        // One LayoutParams object is set on both fields, so both get the margin_20 dimension on
        // the left and right and share any later change made to it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameEditText.getLayoutParams();
        layoutParams.rightMargin = layoutParams.leftMargin = Util.getDimensionPixels(R.dimen.margin_20);
        nameEditText.setLayoutParams(layoutParams);
        identityEditText.setLayoutParams(layoutParams);

        // The inherited formatHintWatcher is removed first, so only the validation below reacts to
        // ID input.
        identityEditText.removeTextChangedListener(formatHintWatcher);
        identityEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Spaces are stripped before checking, so an ID typed in spaced groups is
                // validated as one continuous string.
                String id = s.toString().replaceAll(" ", "");
                // An error shows only once the stripped ID reaches RuleUtil.minIdLength and fails
                // the identity_id rule; a shorter, partly typed ID keeps the normal look even if
                // it would fail.
                if (id.length() >= RuleUtil.minIdLength && !RuleUtil.matchRule("identity_id", id))
                {
                    identityErrorText.setVisibility(View.VISIBLE);
                    legalAccountExplain.setVisibility(View.GONE);
                    ViewCompat.setBackground(identityEditText,
                            ContextCompat.getDrawable(LegalRealNameActivity.this, R.drawable.edit_text_bottom_line_error));
                }
                else
                {
                    // Covers both a valid ID and one still shorter than the minimum, restoring the
                    // explain text and normal underline.
                    identityErrorText.setVisibility(View.GONE);
                    legalAccountExplain.setVisibility(View.VISIBLE);
                    ViewCompat.setBackground(identityEditText,
                            ContextCompat.getDrawable(LegalRealNameActivity.this, R.drawable.selector_edit_text_bottom_line));
                }
            }
        });
    }

    @Override
    public void showNewUserTip()
    {
        // The inherited new-user task text is always hidden; the tip goes in the yellow bar
        // instead, only for a logged-in user flagged is_new_user, with product id 0 when no
        // product is set.
        newUserTaskText.setVisibility(View.GONE);
        if (QxfApplication.isLogin() && QxfApplication.getCurrentUser().is_new_user)
            Util.loadTipText(this, product != null ? product.product_id : 0, "user/realname", topYellowBar);
        else
            topYellowBar.setVisibility(View.GONE);
    }

    private void loadTrustIcons()
    {
        // Icons come from cached about-us URLs, not from a request; when they are missing, the
        // strip is hidden and the bottom image is not loaded.
        AboutUsUrls aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();
        if (aboutUsUrls == null || aboutUsUrls.user_realname_add_trust_icons == null)
        {
            topInformationRecycler.setVisibility(View.GONE);
        }
        else
        {
            topInformationList.clear();
            Collections.addAll(topInformationList, aboutUsUrls.user_realname_add_trust_icons);
            Util.loadImage(bottomCreditAdditionImage, aboutUsUrls.user_realname_add_trust_pos_img);

            topInformationRecycler.setVisibility(View.VISIBLE);
            // The layout manager and adapter are created once; later calls with data only notify
            // the existing adapter.
            if (topInformationAdapter == null)
            {
                LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                topInformationRecycler.setLayoutManager(manager);

                topInformationAdapter = new CommonAdapter<KeyValue>(this, topInformationList)
                {
                    @Override
                    public void onBindItem(ViewHolder holder, int position, int viewType)
                    {
                        // A null entry in the cached icon array is skipped, leaving that item's
                        // views as inflated.
                        KeyValue addition = topInformationList.get(position);
                        if (addition == null)
                            return;

                        TextView itemText = holder.findTextView(R.id.tv_text);
                        ImageView itemImage = holder.findImageView(R.id.iv_image);
                        itemText.setText(addition.key);
                        Util.loadImage(itemImage, addition.value);

                        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                        if (layoutParams == null)
                            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Each item takes a third of the screen width, e.g. a 1080 px screen gives
                        // 360 px items, so three icons fill the width and any more scroll
                        // sideways.
                        layoutParams.width = DisplayMetricsUtil.getScreenWidth() / 3;
                        holder.itemView.setLayoutParams(layoutParams);
                    }

                    @Override
                    public int getLayoutRes(int viewType)
                    {
                        return R.layout.item_real_name_top_information;
                    }
                }.getRecyclerAdapter();

                topInformationRecycler.setAdapter(topInformationAdapter);
            }
            else
            {
                topInformationAdapter.notifyDataSetChanged();
            }
        }
    }

    int maxBottom;

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // maxBottom keeps the largest bottom seen, but the branch below compares only the last
            // two layouts. Example: oldBottom 1920 and bottom 1200 give a delta of 720, which is
            // above 150, so scrollPastTopIcons runs. The reverse change gives -720 and scrolls back to
            // the top.
            int largestBottom = Math.max(maxBottom, oldBottom);
            // A positive delta means the bottom edge moved up, so the root got shorter; a negative
            // one means it got taller.
            int bottomDelta = oldBottom - bottom;
            maxBottom = largestBottom;
            // the layout shrank or grew noticeably, e.g. the soft keyboard was shown or hidden
            if (bottomDelta > 150)
            {
                scrollPastTopIcons();
            }
            else if (bottomDelta < -150)
            {
                scrollToTop();
            }
        }
    };

    /**
     * Scrolls down by the icon strip's measured height and hides the bottom image. It runs 50 ms
     * later on the handler, after the layout pass that triggered it.
     */
    protected void scrollPastTopIcons()
    {
        getHandler().postDelayed(() ->
        {
            scrollView.smoothScrollTo(0, topInformationRecycler.getMeasuredHeight());
            scrollView.requestLayout();
            bottomCreditAdditionImage.setVisibility(View.GONE);
        }, 50);
    }

    /**
     * Reverses scrollPastTopIcons: after the same 50 ms delay it scrolls back to 0 and shows the
     * bottom image again.
     */
    protected void scrollToTop()
    {
        getHandler().postDelayed(() ->
        {
            scrollView.smoothScrollTo(0, 0);
            scrollView.requestLayout();
            bottomCreditAdditionImage.setVisibility(View.VISIBLE);
        }, 50);
    }

    private void loadCustomerService()
    {
        // The button counts only when its id equals customer_service, ignoring case. The show
        // event here, the menu icon and the click handler all apply this same check.
        customerService = GsonUtil.fromJson(SharedPrefsUtil.getString("customer_service"), KeyValue.class);
        if (customerService != null && customerService.id.equalsIgnoreCase("customer_service"))
        {
            TrackingUtil.onEvent(this, "Show", "客服按钮");
        }
    }

    private void loadTrusteeshipExplain()
    {
        User user = QxfApplication.getCurrentUser();
        // Without a logged-in user or trusteeship_info, the explain text is hidden and gets no
        // click handler.
        if (user == null || user.trusteeship_info == null)
        {
            legalAccountExplain.setVisibility(View.GONE);
        }
        else
        {
            legalAccountExplain.setVisibility(View.VISIBLE);
            // Title and content are looked up by id in the trusteeship_info list; either may be
            // absent independently.
            KeyValue titleKeyValue = KeyValueUtil.findById(user.trusteeship_info, "trusteeship_title");
            if (titleKeyValue != null)
                legalAccountExplain.setText(titleKeyValue.value);

            final KeyValue contentKeyValue = KeyValueUtil.findById(user.trusteeship_info, "trusteeship_content");
            if (contentKeyValue != null)
                legalAccountExplain.setOnClickListener(v -> DialogUtil.buildTextDialog(this, contentKeyValue.key, contentKeyValue.value, contentKeyValue.extra, null));
            else
                legalAccountExplain.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    protected void submitRealName()
    {
        // Name and ID are trimmed before sending; the values saved on success below are read again
        // from the fields untrimmed.
        String name = nameEditText.getText().toString().trim();
        String iDCardNumber = identityEditText.getText().toString().trim();
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("id_card_number", iDCardNumber);

        CommonHttper.requestWithParams(URLConfig.userRealnameUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this))
        {
            @Override
            protected void onSuccess(final JSONObject data)
            {
                // The -1 default makes a reply without return_code take the failure path.
                final int returnCode = data.optInt("return_code", -1);
                final String trusteeshipUrl = data.optString("trusteeship_url");
                final KeyValue trusteeshipButton = GsonUtil.fromJson(data.optString("trusteeship_url_close_icon"), KeyValue.class);
                // This local customerService shadows the field and is only passed on to the web
                // page.
                final KeyValue customerService = GsonUtil.fromJson(data.optString("customer_service"), KeyValue.class);
                Map<String, String> realNameResult = buildTrackingMap();

                // On failure the server message is shown, the result is tracked with a failure
                // status, and the user stays on the form to correct the input.
                if (returnCode != 0)
                {
                    DialogUtil.buildMessageDialogRes(LegalRealNameActivity.this, data.optString("return_message"), R.string.bt_confirm, null);
                    realNameResult.put("status", "失败");
                    TrackingUtil.trackEventWithCategory(LegalRealNameActivity.this, "realname_result", "", realNameResult);
                    return;
                }

                // The cached current user is marked verified and given the typed name before any
                // trusteeship step, so later screens see the verification even if the depository
                // flow stops here.
                User currentUser = QxfApplication.getCurrentUser();
                currentUser.has_realname_verify = true;
                currentUser.name = nameEditText.getText().toString();
                QxfApplication.setCurrentUser(currentUser);

                RealNameInfo realNameInfo = new RealNameInfo();
                realNameInfo.name = nameEditText.getText().toString();
                realNameInfo.idCardNumber = identityEditText.getText().toString();
                SharedPrefsUtil.saveRealNameInfo(realNameInfo);

                realNameResult.put("status", "成功");
                TrackingUtil.trackEventWithCategory(LegalRealNameActivity.this, "realname_result", "", realNameResult);

                // org.json's optString returns an empty string for a missing key, so a reply
                // without trusteeship_url goes straight to checkAccountStatus.
                if (TextUtils.isEmpty(trusteeshipUrl))
                {
                    checkAccountStatus();
                }
                else
                {
                    // Uses request code 9100, the same value onActivityResult matches to call
                    // checkAccountStatus once this page returns.
                    ContextUtil.openWebFull(LegalRealNameActivity.this
                            , LegalRealNameActivity.this.getString(R.string.open_bank_depository)
                            , trusteeshipUrl
                            , data.optString("trusteeship_url_warn_tip")
                            , 9100
                            , customerService
                            , trusteeshipButton);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error)
            {
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 9100 queries the status again whatever resultCode the page returns. For example,
        // backing out with RESULT_CANCELED still runs checkAccountStatus. Other request codes
        // reach super only with RESULT_OK.
        if (requestCode == 9100)
        {
            checkAccountStatus();
            return;
        }

        if (resultCode != RESULT_OK)
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkAccountStatus()
    {
        HashMap<String, String> params = new HashMap<>();
        // Reads the fields as they are now, untrimmed, and sends product_id 0 when no product is
        // set.
        params.put("id_card_number", identityEditText.getText().toString());
        params.put("name", nameEditText.getText().toString());
        params.put("product_id", StringUtil.longToString(product != null ? product.product_id : 0));

        CommonHttper.requestWithParams(URLConfig.newTrusteeshipAccountQueryUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this))
        {
            @Override
            protected void onSuccess(final JSONObject data)
            {
                final int returnCode = data.optInt("return_code", -1);
                // Same error handling as submitRealName: show the message and stop, with no
                // tracking here.
                if (returnCode != 0)
                {
                    DialogUtil.buildMessageDialogRes(LegalRealNameActivity.this, data.optString("return_message"), R.string.bt_confirm, null);
                    return;
                }

                // Both branches fill this tracking map, but with different encodings: 1 or 0 in
                // the integrated branch, success or failure labels in the other.
                Map<String, String> account = new HashMap<>();
                if (data.optBoolean("is_integrated")) //non buy process
                {
                    final Trusteeship trusteeship = GsonUtil.fromJson(data.optString("trusteeship"), Trusteeship.class);
                    final Contract contracts = GsonUtil.fromJson(data.optString("contracts"), Contract.class);
                    // A null trusteeship is only logged; no dialog is shown and the flow stops
                    // here.
                    if (trusteeship == null)
                    {
                        Log.debug("trusteeship", "Illegal state. check server return message. is integrated is true, but trusteeship is null.");
                        return;
                    }

                    account.put("process", "非首购");

                    int openTrusteeship = trusteeship.needOpenTrusteeship() ? 1 : 0;
                    int hasBizAuth = trusteeship.has_trusteeship_biz_auth ? 1 : 0;
                    account.put("account", StringUtil.intToString(openTrusteeship));
                    account.put("auth", StringUtil.intToString(hasBizAuth));
                    TrackingUtil.trackEvent(LegalRealNameActivity.this, "gfaccount", account);

                    final String url = trusteeship.trusteeship_url;
                    final String title = trusteeship.trusteeship_url_title;
                    final String buttonText = trusteeship.button_title;
                    // optBoolean gives false for missing keys, so a reply without either flag goes
                    // on to loadRiskTest.
                    final boolean needContract = data.optBoolean("need_contract");
                    final boolean needTrusteeship = data.optBoolean("need_trusteeship");
                    final String precautionUrl = data.optString("detail_url");
                    final KeyValue trusteeshipButton = GsonUtil.fromJson(data.optString("trusteeship_url_close_icon"), KeyValue.class);
                    final KeyValue customerService = GsonUtil.fromJson(data.optString("customer_service"), KeyValue.class);

                    if (!needContract && !needTrusteeship)
                    {
                        loadRiskTest();
                    }
                    else
                    {
                        // The dialog receives the contract, precaution URL, image, button text and
                        // openTrusteeshipAction through bindContract; the action itself decides
                        // which step comes first and dismisses the dialog.
                        final AccountUpgradeDialog dialog = new AccountUpgradeDialog(LegalRealNameActivity.this);
                        Callable<Void> openTrusteeshipAction = () ->
                        {
                            if (needContract) //contract should display first
                            {
                                if (contracts != null)
                                {
                                    // With both needs set, the callback given to ContractHttper
                                    // opens the trusteeship page; with only a contract needed, it
                                    // just dismisses. Example: need_contract true and
                                    // need_trusteeship false give a contract request and a
                                    // dismiss, but no page with code 9100.
                                    Callable<Void> signTrusteeshipCallback = needTrusteeship ? () ->
                                    {
                                        ContextUtil.openWebFull(LegalRealNameActivity.this, title, url, data.optString("trusteeship_url_warn_tip"), 9100, customerService, trusteeshipButton);
                                        dialog.dismiss();
                                        return null;
                                    } : () ->
                                    {
                                        dialog.dismiss();
                                        return null;
                                    };

                                    ContractHttper.requestContract(LegalRealNameActivity.this, contracts.type_name, signTrusteeshipCallback);
                                }
                                else
                                {
                                    // A needed but missing contract is only logged; the dialog is
                                    // not dismissed and no request is made.
                                    Log.debug("trusteeship", "Illegal state. check server return message. need contract， but contract is null！");
                                }
                            }
                            else
                            {
                                // With only trusteeship needed, the page opens with code 9100 and
                                // the dialog is dismissed.
                                ContextUtil.openWebFull(LegalRealNameActivity.this, title, url, data.optString("trusteeship_url_warn_tip"), 9100, customerService, trusteeshipButton);
                                dialog.dismiss();
                            }

                            return null;
                        };

                        dialog.bindContract(contracts, precautionUrl, trusteeship.image, buttonText, openTrusteeshipAction);
                        dialog.show();
                    }
                }
                else //first buy process
                {
                    account.put("process", "首购p2p");

                    // In this branch both flags feed tracking only; whether trusteeship_url is
                    // empty decides the next step.
                    final boolean hasOpenTrusteeshipAccount = data.optBoolean("has_open_trusteeship");
                    final boolean authSuccess = data.optBoolean("has_trusteeship_biz_auth");
                    account.put("account", hasOpenTrusteeshipAccount ? "成功" : "失败");
                    account.put("auth", (authSuccess ? "成功" : "失败"));
                    TrackingUtil.trackEvent(LegalRealNameActivity.this, "gfaccount", account);

                    final KeyValue trustButton = GsonUtil.fromJson(data.optString("trusteeship_url_close_icon"), KeyValue.class);
                    final KeyValue serviceLink = GsonUtil.fromJson(data.optString("customer_service"), KeyValue.class);
                    final String url = data.optString("trusteeship_url");
                    if (TextUtils.isEmpty(url)) //don't need open trusteeship account
                    {
                        loadRiskTest();
                    }
                    else
                    {
                        // A missing alert returns with nothing shown, even though a trusteeship
                        // URL was sent.
                        MsgAlert msgAlert = GsonUtil.fromJson(data.optString("alert"), MsgAlert.class);
                        if (msgAlert == null)
                            return;

                        // An image alert opens its own dialog, which receives the URL and code
                        // 9100; otherwise a text confirm dialog opens the page from its positive
                        // button.
                        if (msgAlert.isImageAlert())
                        {
                            Util.showAlertImageDialog(LegalRealNameActivity.this, msgAlert.image, data.optString("trusteeship_url_title"), url, data.optString("trusteeship_url_warn_tip"), 9100, serviceLink, trustButton);
                        }
                        else
                        {
                            DialogUtil.buildConfirmDialog(LegalRealNameActivity.this, msgAlert.message, msgAlert.more_action_tip, msgAlert.close_tip,
                                    (dialog, which) -> ContextUtil.openWebFull(LegalRealNameActivity.this, data.optString("trusteeship_url_title"), url, data.optString("trusteeship_url_warn_tip"), 9100, serviceLink, trustButton), null);
                        }
                    }
                }
            }

            @Override
            protected boolean interceptError(VolleyError error)
            {
                return false;
            }
        });
    }

    protected void loadRiskTest()
    {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", StringUtil.longToString(product != null ? product.product_id : 0));

        CommonHttper.requestWithParams(URLConfig.userRiskTestUrl, params, new ResponseListener(this, DialogUtil.showProgressDialog(this))
        {
            @Override
            protected void onSuccess(JSONObject data)
            {
                // Return code 0 shows the test and 5005 skips to bank cards; any other code ends
                // the flow with no message shown.
                int code = data.optInt("return_code", -1);
                if (code == 0)
                {
                    showRiskTestDialog(data);
                }
                else if (code == 5005)
                {
                    loadBankCards();
                }
            }

            @Override
            protected boolean interceptError(VolleyError error)
            {
                return false;
            }
        });
    }

    private void showRiskTestDialog(JSONObject data)
    {
        // The dialog is skipped only when both arrays are missing; if one is null, it is still
        // passed to the dialog.
        KeyValue[] questions = GsonUtil.fromJson(data.optString("questions"), KeyValue[].class);
        KeyValue[] infos = GsonUtil.fromJson(data.optString("infos"), KeyValue[].class);
        if (questions == null && infos == null)
            return;

        P2pRiskTestDialog riskTestDialog = new P2pRiskTestDialog(this);
        // This activity implements P2pRiskTestDialog.OnSubmitButtonClickListener and is passed
        // here, and its onSubmitButtonClick posts the answers.
        riskTestDialog.show(questions, infos, this);
        riskTestDialog.show();
        TrackingUtil.onEvent(this, "Show", "风险测评弹窗");
    }

    @Override
    protected void openNextTarget()
    {
        // The next_target extra picks where the result points; an empty or missing value falls
        // back to BuyActivity.
        String targetPage = getIntent().getStringExtra("next_target");
        // For this target only the name is returned, with none of the purchase extras below.
        if ("go_first_balance_charge".equals(targetPage))
        {
            Intent intent = new Intent();
            intent.putExtra("name", nameEditText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        Intent intent;
        if (!TextUtils.isEmpty(targetPage))
            intent = createIntentFor(nextTargetActivities.get(targetPage));
        else
            intent = createIntentFor(BuyActivity.class);

        intent.putExtra("name", nameEditText.getText().toString());
        intent.putExtra("is_first_buy", true);
        intent.putExtra("deliver_address_info", getIntent().getSerializableExtra("deliver_address_info"));
        // Missing extras are copied with defaults: plan_id becomes -1 and asset_id becomes 0.
        intent.putExtra("plan_id", getIntent().getIntExtra("plan_id", -1));
        intent.putExtra("asset_id", getIntent().getLongExtra("asset_id", 0));

        // amount and coupon_id are copied only when present, so the receiver never sees a default
        // for them.
        if (getIntent().hasExtra("amount"))
            intent.putExtra("amount", getIntent().getStringExtra("amount"));
        if (getIntent().hasExtra("coupon_id"))
            intent.putExtra("coupon_id", getIntent().getLongExtra("coupon_id", 0));

        // The built intent is handed back as this activity's result rather than started from here.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void loadBankCards()
    {
        AssetParams params = new AssetParams();
        // Without a product, productId keeps whatever default AssetParams gives it.
        if (product != null)
            params.productId = product.product_id;

        UserHttper.requestUserBankAccounts(params, new ResponseListener(this, DialogUtil.showProgressDialog(this))
        {
            @Override
            protected void onSuccess(JSONObject data)
            {
                // No default is given here, so a reply without return_code reads as 0 and counts
                // as success.
                if (data.optInt("return_code") != 0)
                {
                    DialogUtil.buildMessageDialogRes(LegalRealNameActivity.this, data.optString("return_message"), R.string.bt_confirm, null);
                    return;
                }

                // The cards are stored on the cached current user before openNextTarget, so the
                // next screen can read them from there.
                QxfApplication.getCurrentUser().success_pay_bank_cards =
                        GsonUtil.fromJson(data.optString("user_bank_accounts"), BankCard[].class);
                openNextTarget();
            }

            @Override
            protected boolean interceptError(VolleyError error)
            {
                return false;
            }
        });
    }

    @Override
    public void onSubmitButtonClick(String answers)
    {
        TrackingUtil.trackClick(this, "风险测评提交");

        Map<String, String> params = new HashMap<>();
        // The product id falls back from the product to the product_id extra, then to 0. Example:
        // with no product and an extra of 42, the request sends 42.
        long productId = 0;
        if (product != null)
            productId = product.product_id;
        else if (getIntent().hasExtra("product_id"))
            productId = getIntent().getLongExtra("product_id", 0);

        params.put("product_id", StringUtil.longToString(productId));
        params.put("answers", answers);
        CommonHttper.requestWithParams(URLConfig.userRiskTestSubmitUrl, params, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this))
        {
            @Override
            public void onDataReceived(JSONObject data)
            {
                String message = data.optString("return_message");
                // The server message is toasted, and bank cards load 500 ms later through the
                // handler; only onDataReceived is overridden on this listener.
                showToast(message, Toast.LENGTH_SHORT);
                getHandler().postDelayed(() ->
                {
                    loadBankCards();
                }, 500);

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.mn_customer_service:
            {
                // A call is placed only for a valid customer_service entry with a non-empty value,
                // but the item still reports the event as handled.
                if (customerService != null && customerService.id.equalsIgnoreCase("customer_service") && !TextUtils.isEmpty(customerService.value))
                {
                    TrackingUtil.onEvent(this, "Click", "客服按钮");
                    IntentUtil.callPhone(this, customerService.value);
                }
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_realname, menu);
        // Kept so updateCustomerServiceMenu can find the item in the inflated menu.
        this.menu = menu;

        if (menu != null)
        {
            updateCustomerServiceMenu();
        }

        return true;
    }

    private void updateCustomerServiceMenu()
    {
        // If the inflated menu has no customer-service item, the method returns with nothing
        // changed.
        final MenuItem menuItem = menu.findItem(R.id.mn_customer_service);
        if (menuItem == null)
            return;

        // The item is visible whenever an entry was parsed, even if its id does not match; only
        // the icon load checks the id.
        menuItem.setVisible(customerService != null);
        menuItem.setEnabled(customerService != null);

        if (customerService != null && customerService.id.equalsIgnoreCase("customer_service"))
        {
            Util.fetchImage(customerService.icon, new BaseImageListener()
            {
                @Override
                protected void onImageLoaded(final Bitmap bitmap)
                {
                    // The fetched bitmap is scaled to fit a square of the dp_20 dimension before
                    // it becomes the menu icon.
                    final int dp20 = (int) getResources().getDimension(R.dimen.dp_20);
                    final int width = dp20;
                    final int height = dp20;
                    Bitmap scaled = ImageUtil.scaleToFit(bitmap, width, height);
                    menuItem.setIcon(new BitmapDrawable(getResources(), scaled));
                }

                // On failure the item keeps the icon it was inflated with.
                @Override
                protected void onImageFailed()
                {
                }
            });
        }
    }
}
