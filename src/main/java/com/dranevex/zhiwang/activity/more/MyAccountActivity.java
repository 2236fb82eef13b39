/*
 * Shows the signed-in user's account page and lets the user change the avatar. Each onResume reads
 * the user from QxfApplication and fills rows for the bank card, real-name status, account
 * insurance, VIP info, server-sent account entries, password management and trusteeship
 * authorization. Clicks go either to onClick, switched by view id, or to lambdas that open URLs.
 * Changing the avatar runs dialog, then camera or album, then crop, then upload, across several
 * activity results. The photoFile and avatarUri fields carry the image from one result to the
 * next, so the camera or album step must set them before the crop and upload steps read them.
 */
package com.dranevex.zhiwang.activity.more;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.GlideApp;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.AvatarChangeDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.ui.ActionViewWrapper;
import com.dranevex.zhiwang.ui.ItemViewFormatter;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.FileFactory;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.SpanStringBuilder;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.ToastUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UriUtil;
import com.dranevex.zhiwang.util.Util;

import java.io.File;

import org.json.JSONObject;

@Layout(value = R.layout.activity_my_account)
public class MyAccountActivity extends BaseActivity implements View.OnClickListener, AvatarChangeDialog.OnAvatarChangeListener {

    /**
     * Created on the first avatar tap and reused after that; this activity is its listener.
     */
    private AvatarChangeDialog avatarDialog;
    /**
     * Reassigned on every onResume, and read later by click handlers, so a handler sees the user
     * loaded at the most recent resume.
     */
    private User currentUser;

    @InjectView(value = R.id.bt_logout)
    Button btLogout;
    @InjectView(value = R.id.tv_phone)
    TextView tvPhone;
    @InjectView(value = R.id.rl_password_management)
    RelativeLayout passwordManagementLayout;
    @InjectView(value = R.id.ll_account_entry)
    LinearLayout accountEntryContainer;
    @InjectView(value = R.id.v_my_bankcard)
    ViewGroup bankCardLayout;
    @InjectView(value = R.id.account_insurance)
    ViewGroup accountInsuranceLayout;
    @InjectView(value = R.id.v_user_name)
    ViewGroup userNameLayout;
    @InjectView(R.id.my_account_avatar)
    ImageView avatarView;
    @InjectView(value = R.id.p2p_auth_state)
    ViewGroup authStateLayout;
    @InjectView(value = R.id.iv_vip_tag)
    ImageView vipTagView;
    @InjectView(value = R.id.ll_vip_growth_container)
    ViewGroup vipGrowthContainer;
    @InjectView(value = R.id.tv_vip_growth_key)
    TextView vipGrowthKeyView;
    @InjectView(value = R.id.tv_vip_growth_value)
    TextView vipGrowthValueView;

    /**
     * Source for the crop intent, and the image shown in the avatar view once cropping succeeds.
     */
    private Uri avatarUri;
    /**
     * Set by openCamera or by the album result; uploadAvatar sends this file and then reads its
     * bytes for the local cache.
     */
    private File photoFile;

    /**
     * Cancelling the avatar dialog needs no cleanup, since no file or URI is created until the
     * camera or album is chosen.
     */
    @Override
    public void onCancelClick() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once here rather than in onResume; after a successful upload, uploadAvatar
        // reloads it.
        Util.loadUserAvatar(this, avatarView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so data changed while another screen was open is shown on
        // return.
        currentUser = QxfApplication.getCurrentUser();
        bindUserViews();
    }

    private void bindUserViews() {
        // bindBankCard also picks the divider style of the real-name row, which depends on whether
        // a card row follows it.
        bindBankCard();
        bindAccountInsurance();
        bindVipInfo();
        btLogout.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        tvPhone.setText(Util.maskPhoneNumber(currentUser.mobile_phone));
        // Null and empty entry arrays both hide the container.
        if (currentUser.account_entries != null && currentUser.account_entries.length > 0) {
            accountEntryContainer.setVisibility(View.VISIBLE);
            // onResume runs this method every time, so the old entry rows must be cleared or they
            // would pile up on each return.
            accountEntryContainer.removeAllViews();
            for (int i = 0; i < currentUser.account_entries.length; i++) {
                // The loop index is copied into a local so the click lambda can capture it.
                int position = i;
                View actionView = LayoutInflater.from(this).inflate(R.layout.layout_action_view, accountEntryContainer, false);
                // The wrapper style depends on the row's place in the list. With 3 entries, index
                // 0 uses createWithLayoutStyle, index 1 createWithFormat and index 2
                // createWithStyle. A single entry takes this first branch, even though it is both
                // first and last.
                if (currentUser.account_entries.length == 1) {
                    ActionViewWrapper.createWithDefaultFormat(actionView, currentUser.account_entries[i].title);
                } else if (position == 0) {
                    ActionViewWrapper.createWithLayoutStyle(actionView, currentUser.account_entries[i].title, R.dimen.margin_10);
                } else if (position == currentUser.account_entries.length - 1) {
                    ActionViewWrapper.createWithStyle(actionView, currentUser.account_entries[i].title, R.dimen.margin_10);
                } else {
                    ActionViewWrapper.createWithFormat(actionView, currentUser.account_entries[i].title, R.dimen.margin_10);
                }
                // The URL is read from currentUser when the row is clicked, not when the row is
                // built.
                actionView.setOnClickListener(v -> ContextUtil.openUrl(this, currentUser.account_entries[position].url));
                styleEntryTitle(actionView);
                accountEntryContainer.addView(actionView);
            }
        } else {
            accountEntryContainer.setVisibility(View.GONE);
        }
        // The password row goes through the same wrapper and title styling as the entry rows, so
        // they look alike.
        ActionViewWrapper.createWithDefaultFormat(passwordManagementLayout, getString(R.string.password_management));
        passwordManagementLayout.setOnClickListener(this);

        styleEntryTitle(passwordManagementLayout);

        // Also called from refreshCurrentUser with a freshly fetched user, which is why it takes
        // the user as a parameter.
        bindTrusteeship(currentUser);
    }

    /**
     * Overrides the title look set by ActionViewWrapper. The view must contain
     * tv_action_view_title inside a RelativeLayout, or the layout-params cast throws. The size is
     * passed in pixels because getDimensionPixelSize has already converted the dimension.
     */
    private void styleEntryTitle(View actionView) {
        TextView tvTitle = (TextView) actionView.findViewById(R.id.tv_action_view_title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_16));
        tvTitle.setTextColor(Util.getColorSafe(this, R.color.a_black));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
        lp.leftMargin = Util.getDimensionPixels(R.dimen.margin_15);
        tvTitle.setLayoutParams(lp);
    }

    /**
     * If vip_level_info is null, nothing here runs: the VIP views keep their layout defaults and
     * the container gets no click listener.
     */
    private void bindVipInfo() {
        if (currentUser.vip_level_info != null) {
            User.VipInfo vipInfo = currentUser.vip_level_info;
            // The tag image comes from the entry whose id is "icon"; if there is no such entry,
            // the previous image stays.
            KeyValue tags = KeyValueUtil.findById(vipInfo.vip_tags, "icon");
            if (tags != null) {
                Util.loadImage(vipTagView, tags.value);
            }
            if (vipInfo.vip_wealth != null) {
                vipGrowthKeyView.setVisibility(View.VISIBLE);
                vipGrowthValueView.setVisibility(View.VISIBLE);
                vipGrowthKeyView.setText(vipInfo.vip_wealth.key);
                // Appends ">" to the value, so a value of "120" shows as "120>".
                vipGrowthValueView.setText(String.format("%s>", vipInfo.vip_wealth.value));
            } else {
                vipGrowthKeyView.setVisibility(View.GONE);
                vipGrowthValueView.setVisibility(View.GONE);
            }
            // The container stays clickable even when the wealth texts are hidden.
            vipGrowthContainer.setOnClickListener(this);
        }
    }

    /**
     * The row is shown only when the list holds an entry with id "account_insurance_info". Both
     * miss cases, a null list or no matching entry, fall through to GONE, because the found case
     * returns early.
     */
    private void bindAccountInsurance() {
        if (currentUser.account_insurance != null) {
            KeyValue item = KeyValueUtil.findById(currentUser.account_insurance, "account_insurance_info");
            if (item != null) {
                accountInsuranceLayout.setVisibility(View.VISIBLE);
                ((TextView) accountInsuranceLayout.findViewById(R.id.tv_key)).setText(item.key);
                ((TextView) accountInsuranceLayout.findViewById(R.id.tv_extra)).setText(item.extra);
                ((TextView) accountInsuranceLayout.findViewById(R.id.tv_extra)).setTextColor(Util.getColorSafe(this, R.color.color_ff7800));
                // The URL is the entry's value.
                accountInsuranceLayout.setOnClickListener(v -> ContextUtil.openWebUrl(this, item.value, 3));
                // Skips the GONE line below.
                return;
            }
        }
        accountInsuranceLayout.setVisibility(View.GONE);
    }

    /**
     * Only the first successful-pay card is shown. With no card, the name row gets lines on both
     * sides; with a card, the name row keeps only its top line and the card row gets both lines,
     * the top one indented.
     */
    private void bindBankCard() {
        if (currentUser.success_pay_bank_cards == null || currentUser.success_pay_bank_cards.length == 0) {
            ItemViewFormatter.decorateBothLines(userNameLayout, R.dimen.margin_10);
            bankCardLayout.setVisibility(View.GONE);
        } else {
            ItemViewFormatter.decorateTopLine(userNameLayout, R.dimen.margin_10);
            ItemViewFormatter.decorateBothLinesTopIndented(bankCardLayout, R.dimen.margin_10);
            bankCardLayout.setVisibility(View.VISIBLE);
            // The text is the bank name followed directly by the masked number, with no separator.
            BankCard card = currentUser.success_pay_bank_cards[0];
            ((TextView) bankCardLayout.findViewById(R.id.tv_extra)).setText(card.bank_name + card.formatMaskNumber());
            ((TextView) bankCardLayout.findViewById(R.id.tv_key)).setText(getString(R.string.my_bankcard));
            bankCardLayout.setOnClickListener(this);
        }

        ((TextView) userNameLayout.findViewById(R.id.tv_key)).setText(getString(R.string.real_identity));
        // The real-name text is rewritten on every bind, so it follows changes to
        // has_realname_verify.
        final TextView tvExtra = (TextView) userNameLayout.findViewById(R.id.tv_extra);
        // Black is set first so a plain name shows black. The "not complete" text carries its own
        // red color from SpanStringBuilder.appendColor.
        tvExtra.setTextColor(Util.getColorSafe(this, R.color.a_black));
        // A verified user shows the name; otherwise a red "not complete" span is shown.
        tvExtra.setText(currentUser.has_realname_verify ? currentUser.name :
                new SpanStringBuilder().appendColor(getString(R.string.not_complete), Util.getColorSafe(this, R.color.g_red)).getBuilder());
    }

    /**
     * Handles the fixed rows. Account entries, insurance and trusteeship rows use their own
     * lambdas instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_logout:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.logout), getTitle().toString(), null);
                showLogoutDialog();
                break;
            case R.id.rl_password_management:
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.password_management), getTitle().toString(), null);
                startActivityWithExtras(PasswordMngActivity.class);
                break;
            case R.id.my_account_avatar:
                if (avatarDialog == null) {
                    avatarDialog = new AvatarChangeDialog(this);
                    avatarDialog.setAvatarChangeListener(this);
                }
                // Avoids calling show on a dialog that is already visible, for example after a
                // quick double tap.
                if (!avatarDialog.isShowing()) {
                    avatarDialog.show();
                }
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.change_avatar), getTitle().toString(), null);
                break;
            case R.id.v_my_bankcard:
                TrackingUtil.onEvent(this, "Button", "Click", "我的银行卡", getTitle().toString(), null);
                openBankCards();
                break;
            case R.id.ll_vip_growth_container:
                // vip_level must be present as well, since its extra is the URL to open.
                if (currentUser.vip_level_info != null && currentUser.vip_level_info.vip_level != null) {
                    TrackingUtil.onEvent(this, "Click", "财富值");
                    ContextUtil.openUrl(this, currentUser.vip_level_info.vip_level.extra);
                }
                break;
        }
    }

    /**
     * With the camera permission, the camera opens directly. From API 23 the permission is
     * requested, and the answer arrives in onRequestPermissionsResult under the same code 7208.
     * Older systems have no runtime request, so the app settings screen opens instead.
     */
    @Override
    public void onTakePhotoClick() {
        if (Util.hasPermission(this, android.Manifest.permission.CAMERA)) {
            openCamera();
        } else {
            if (Util.isSdkAtLeast(Build.VERSION_CODES.M)) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 7208);
            } else {
                IntentUtil.openAppSettings(this);
            }
        }
    }

    @Override
    public void onPickPictureClick() {
        // If no activity can handle the picker intent, the tap does nothing.
        Intent pickerIntent = IntentUtil.createAlbumIntent();
        if (pickerIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pickerIntent, 2004);
        }
    }

    /**
     * Crops the image at the given URI; the result comes back under code 2005.
     */
    private void startCrop(Uri currentAvatarUri) {
        Intent cropIntent = IntentUtil.createCropIntent(this, currentAvatarUri);
        if (cropIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cropIntent, 2005);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7208) {
            // An empty grantResults, as when the request is interrupted, counts as denied and
            // shows the explanation dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                showCameraDeniedDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The trusteeship web page started under this code triggers a refetch of the user whatever
        // its result code; the other codes below need RESULT_OK.
        if (requestCode == 9104) {
            refreshCurrentUser();
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 2003) {
                // The camera wrote into photoFile, created in openCamera, so the URI is rebuilt
                // from that file for cropping.
                avatarUri = UriUtil.getUriForFile(photoFile);
                startCrop(avatarUri);
            } else if (requestCode == 2004) {
                // The album returned no image, so the flow stops without touching photoFile or
                // avatarUri.
                if (data == null || data.getData() == null) {
                    return;
                }
                // The picked content is copied into a new local file so uploadAvatar has a File to
                // send; avatarUri then points to that copy.
                photoFile = FileFactory.createImageFile(this);
                avatarUri = UriUtil.copyUriToFile(this, data.getData(), photoFile);
                startCrop(avatarUri);
            } else if (requestCode == 2005) {
                // Shows the cropped image as a circle right away, before the upload finishes.
                GlideApp.with(this).load(avatarUri).circleCrop().into(avatarView);
                uploadAvatar();
            }
        }
    }

    /**
     * The progress dialog is handed to the base listener. A return_code of 0 means success; a
     * missing code defaults to -1 and counts as failure. On failure the server's return_message is
     * shown if present; otherwise this method shows nothing.
     */
    private void uploadAvatar() {
        UserHttper.uploadAvatar(photoFile, new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onSuccessResponse(JSONObject response) {
                super.onSuccessResponse(response);
                final int returnCode = response.optInt("return_code", -1);
                if (returnCode == 0) {
                    byte[] fileBytes = FileFactory.readFileBytes(photoFile);
                    // The cached string uses URL_SAFE encoding, so any reader of this key must
                    // decode with matching flags.
                    String avatarInString = Base64.encodeToString(fileBytes, Base64.URL_SAFE);
                    // The key is per user, "avatar_in_string" plus the user_id, so accounts on one
                    // device do not share a cached avatar.
                    SharedPrefsUtil.putString("avatar_in_string" + QxfApplication.getCurrentUser().user_id, avatarInString);
                    ContextUtil.loadAvatar(MyAccountActivity.this, avatarView);
                    ToastUtil.showCenterToast(MyAccountActivity.this, getString(R.string.upload_succ), R.drawable.icon_upload_succ);
                } else if (!response.isNull("return_message")) {
                    showToast(response.optString("return_message"), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void openBankCards() {
        Intent intent = new Intent(this, UserBankCardsActivity.class);
        // Tags the bank-card screen with "from" set to "my_account".
        intent.putExtra("from", "my_account");
        startActivity(intent);
    }

    /**
     * Confirming starts requestUserInfo with a progress dialog. The session is cleared and the
     * home tab opened only inside onDataReceived. The negative button has no listener and only
     * dismisses the dialog.
     */
    private void showLogoutDialog() {
        Dialog dialog = com.dranevex.zhiwang.util.DialogUtil.createAlertBuilder(this)
                .setMessage("确定退出？")
                .setPositiveButton(R.string.bt_confirm, (dialog1, which) -> {
                    requestUserInfo(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                        @Override
                        public void onDataReceived(JSONObject response) {
                            stopPushAndClearSession();
                            goToHomeTab();
                        }
                    });
                })
                .setNegativeButton(R.string.bt_cancel, null)
                .create();
        showManagedDialog(dialog);
    }

    /**
     * Explains the camera denial and offers the app settings screen, where the permission can
     * still be granted.
     */
    private void showCameraDeniedDialog() {
        com.dranevex.zhiwang.util.DialogUtil.createAlertBuilder(this)
                .setMessage(R.string.camera_permission_denied)
                .setNegativeButton(R.string.deny, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    IntentUtil.openAppSettings(MyAccountActivity.this);
                })
                .show();
    }

    /**
     * A new image file and its URI are created before each camera launch and overwrite any earlier
     * ones; the 2003 result relies on photoFile still pointing at this file.
     */
    private void openCamera() {
        photoFile = FileFactory.createImageFile(this);
        avatarUri = UriUtil.getUriForFile(photoFile);
        Intent cameraIntent = IntentUtil.createCameraIntent(this, avatarUri);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 2003);
        }
    }

    /**
     * Replaces the app-wide user but rebinds only the trusteeship row. The currentUser field is
     * not reassigned here, so the other rows pick up the new user at the next onResume.
     */
    private void refreshCurrentUser() {
        UserHttper.requestUserInfo(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject response) {
                JSONObject userJson = response.optJSONObject("user");
                User user = GsonUtil.fromJson(userJson.toString(), User.class);
                QxfApplication.setCurrentUser(user);
                bindTrusteeship(user);
            }
        });
    }

    /**
     * Shown only when trusteeship_info has an entry with id "is_trusteeship_biz_auth"; otherwise
     * the row is hidden. The entry's icon field is shown as the row's extra text. The click opens
     * a web page under request code 9104, so returning from it calls refreshCurrentUser.
     */
    private void bindTrusteeship(final User user) {
        if (user.trusteeship_info != null) {
            KeyValue item = KeyValueUtil.findById(user.trusteeship_info, "is_trusteeship_biz_auth");
            if (item != null) {
                authStateLayout.setVisibility(View.VISIBLE);
                ((TextView) authStateLayout.findViewById(R.id.tv_key)).setText(item.key);
                ((TextView) authStateLayout.findViewById(R.id.tv_extra)).setText(item.icon);
                authStateLayout.setOnClickListener(v -> {
                    TrackingUtil.trackClick(this, item.key);
                    ContextUtil.openWebFull(this, item.extra, item.value, null, 9104, user.customer_service, null);
                });
                return;
            }
        }
        authStateLayout.setVisibility(View.GONE);
    }
}
