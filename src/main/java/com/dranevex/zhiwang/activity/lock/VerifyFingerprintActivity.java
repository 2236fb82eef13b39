/*
 * Locks the app behind a fingerprint check, with a login-password fallback and an option to sign
 * in with another account. onCreate builds the keystore, key generator, cipher and authentication
 * callback. Each onResume checks the permission and the hardware, creates the key if needed,
 * prepares the cipher and starts a scan. onPause cancels the scan. A match finishes with
 * RESULT_OK, and any error other than cancellation offers the password dialog or exit. The
 * password route sends a salted MD5 of the input to the server and finishes with RESULT_OK and a
 * verify_result extra when return_code is 0.
 */
package com.dranevex.zhiwang.activity.lock;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.dialog.InputLoginPasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.FingerprintUtil;
import com.dranevex.zhiwang.util.Md5Util;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Every fingerprint and keystore call here needs API 23; the annotation only silences lint and
 * adds no check at runtime.
 */
@TargetApi(Build.VERSION_CODES.M)
public class VerifyFingerprintActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null whenever no scan is running. A cancelled CancellationSignal stays cancelled, so it is
     * dropped after cancel and a new one is created for the next scan.
     */
    private CancellationSignal cancelSignal;
    private FingerprintManager.AuthenticationCallback authCallback;
    /**
     * These three are set by initKeyStore and stay null if a provider or algorithm lookup fails,
     * because those exceptions are only printed.
     */
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private KeyStore keyStore;
    /**
     * Guards generateKey for this activity instance; initCipher resets it to false after deleting
     * an invalidated key so the key can be created again.
     */
    private boolean keyGenerated = false;

    /**
     * Wraps the same cipher object that initCipher re-initialises, so authenticate always sees the
     * freshly initialised cipher without a new CryptoObject being built.
     */
    private FingerprintManager.CryptoObject cryptoObject;

    private TextView changeAccountView;
    private TextView unlockPasswordView;
    private TextView userInfoView;

    /**
     * Starts at 0, so the first back press always shows the exit toast.
     */
    private long lastBackPressTime;

    /**
     * These dialogs are built on first use and reused; each show method checks isShowing so
     * repeated triggers never stack copies.
     */
    private AlertDialog tooManyTriesDialog;
    private AlertDialog permissionDeniedDialog;
    private AlertDialog keyguardUnsecureDialog;

    /**
     * Replaced on every showPasswordDialog; verifyLoginPassword reads the typed password from the
     * latest instance.
     */
    private InputLoginPasswordDialog passwordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_verify);

        userInfoView = findViewById(R.id.fingerprint_user_info);
        changeAccountView = findViewById(R.id.fingerprint_change_account);
        unlockPasswordView = findViewById(R.id.fingerprint_unlock_thru_password);

        changeAccountView.setOnClickListener(this);
        unlockPasswordView.setOnClickListener(this);

        // Dereferences the current user directly, so a user must be set in QxfApplication before
        // this activity starts.
        userInfoView.setText(StringUtil.concatNonEmpty(QxfApplication.getCurrentUser().name, " ", Util.maskPhoneNumber(QxfApplication.getCurrentUser().mobile_phone)));
        // Key generation is not done here: checkFingerprintAvailable does it on resume, once the
        // permission and fingerprint hardware are confirmed.
        initKeyStore();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again after the app returns from the permission prompt or the security settings
        // screen, so availability is re-checked each time. SecurityException covers authenticate
        // being called while the permission is missing.
        if (checkFingerprintAvailable()) {
            try {
                startFingerprintAuth();
            } catch (SecurityException e) {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor while the app is in the background; the resulting
        // FINGERPRINT_ERROR_CANCELED is ignored by the callback.
        cancelFingerprintAuth();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fingerprint_change_account:
                TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.log_other_account), getToolbarTitleText().toString(), null);
                // Session data is cleared only after the request returns data. Then the tab
                // container opens with next_target set to go_login and this lock screen closes.
                requestUserInfo(new CommonQxfResponseListener(VerifyFingerprintActivity.this, DialogUtil.showProgressDialog(VerifyFingerprintActivity.this)) {
                    @Override
                    public void onDataReceived(JSONObject data) {
                        stopPushAndClearSession();
                        Intent intent = new Intent(VerifyFingerprintActivity.this, TabContainerActivity.class);
                        intent.putExtra("next_target", "go_login");
                        startActivity(intent);
                        finish();
                    }
                });
                break;
            case R.id.fingerprint_unlock_thru_password:
                TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.verify_login_password), getToolbarTitleText().toString(), null);
                // false means cancelling the password dialog just closes it, leaving the
                // fingerprint screen in place instead of reopening the too-many-tries dialog.
                showPasswordDialog(false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 7208 must match the request code passed to requestPermissions in
        // checkFingerprintAvailable.
        if (requestCode == 7208) {
            // An empty grantResults (an interrupted request) is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkFingerprintAvailable()) {
                    try {
                        startFingerprintAuth();
                    } catch (SecurityException e) {
                        showPermissionDeniedDialog();
                    }
                }
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 ignores auto-repeat while the key is held. Example: a press at 10000 ms
        // shows the toast; a press at 11500 ms (a gap of 1500, within 2000) exits; a press at
        // 12500 ms (a gap of 2500) only shows the toast again. Returning true consumes Back, so
        // the lock screen is never simply popped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showToast(getString(R.string.exit_app_str), Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                ContextUtil.exitApp(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The transformation must match the key spec in generateKey (CBC with PKCS7 padding),
            // or cipher.init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        authCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Cancellation comes from this activity's own cancelFingerprintAuth in onPause, so
                // it must not open the too-many-tries dialog. All other errors, such as lockout,
                // end the scan and open it.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    return;
                }
                TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.fingerprint_tracking_auth_error), getToolbarTitleText().toString(), null);
                showTooManyTriesDialog();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.fingerprint_tracking_auth_failure), getToolbarTitleText().toString(), null);
                showAuthFailToast();
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.fingerprint_tracking_auth_succ), getToolbarTitleText().toString(), null);
                finishVerified();
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
            }
        };


        // Built before the cipher is initialised; initCipher initialises the same cipher before
        // each authenticate call.
        cryptoObject = new FingerprintManager.CryptoObject(cipher);
    }

    @Override
    public CharSequence getToolbarTitleText() {
        return getString(R.string.fingerprint_unlock);
    }

    private void showTooManyTriesDialog() {
        if (tooManyTriesDialog == null) {
            // Not cancelable, so the user must choose between exiting and entering the password.
            tooManyTriesDialog = DialogUtil.createAlertBuilder(this)
                    .setCancelable(false)
                    .setMessage(R.string.fingerprint_verify_too_many_try)
                    .setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.fingerprint_tracking_auth_error) + "-" + getString(R.string.bt_cancel), getToolbarTitleText().toString(), null);
                            ContextUtil.exitApp(VerifyFingerprintActivity.this);
                        }
                    })
                    .setPositiveButton(R.string.verify_login_password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.fingerprint_tracking_auth_error) + "-" + getString(R.string.verify_login_password), getToolbarTitleText().toString(), null);
                            // true makes cancelling the password dialog reopen this dialog, so
                            // there is no path back to scanning after the error.
                            showPasswordDialog(true);
                        }
                    })
                    .create();
        }

        if (!tooManyTriesDialog.isShowing()) {
            tooManyTriesDialog.show();
        }
    }

    private void finishVerified() {
        // The fingerprint path sets no extra, while the password path adds verify_result=true,
        // which lets callers tell the two apart.
        setResult(RESULT_OK);
        finish();
    }

    private void showAuthFailToast() {
        showToastResource(R.string.fingerprint_auth_fail, Toast.LENGTH_SHORT);
    }

    /**
     * Shared by the permission-denied and insecure-lock-screen dialogs.
     */
    private DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.fingerprint_tracking_quit), getToolbarTitleText().toString(), null);
            ContextUtil.exitApp(VerifyFingerprintActivity.this);
        }
    };

    private DialogInterface.OnClickListener securitySettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TrackingUtil.onEvent(getApplicationContext(), "Button", "Click", getString(R.string.fingerprint_tracking_open_security_setting), getToolbarTitleText().toString(), null);
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            // Without this check, a device that has no security settings screen would throw
            // ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showToastResource(R.string.system_settings_not_open, Toast.LENGTH_SHORT);
            }
        }
    };

    private void showPermissionDeniedDialog() {
        if (permissionDeniedDialog == null) {
            permissionDeniedDialog = DialogUtil.createAlertBuilder(this)
                    .setCancelable(false)
                    .setMessage(R.string.fingerprint_permission_denied)
                    .setPositiveButton(R.string.bt_confirm, quitListener)
                    .create();
        }

        if (!permissionDeniedDialog.isShowing()) {
            permissionDeniedDialog.show();
        }
    }

    private void showKeyguardUnsecureDialog(int resId) {
        if (keyguardUnsecureDialog == null) {
            // resId is used only when the dialog is first built; later calls reuse that first
            // message.
            keyguardUnsecureDialog = DialogUtil.createAlertBuilder(this)
                    .setCancelable(false)
                    .setMessage(resId)
                    .setPositiveButton(R.string.bt_confirm, securitySettingsListener)
                    .setNegativeButton(R.string.bt_cancel, quitListener)
                    .create();
        }

        if (!keyguardUnsecureDialog.isShowing()) {
            keyguardUnsecureDialog.show();
        }
    }

    // Prepares the cipher with the fingerprint-bound key; false if the key is unusable.
    private boolean initCipher() {
        try {
            // The AndroidKeyStore must be loaded with a null parameter before getKey.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("fingerprint_default_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            try {
                keyStore.deleteEntry("fingerprint_default_key");
                keyGenerated = false;
                generateKey();
                cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("fingerprint_default_key", null));
            } catch (KeyStoreException | UnrecoverableKeyException
                    | NoSuchAlgorithmException | InvalidKeyException ex) {
                return false;
            }
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            return false;
        }

        return true;
    }

    public void startFingerprintAuth() {
        if (initCipher()) {
            // A signal left from a scan that was never cancelled is reused.
            if (cancelSignal == null) {
                cancelSignal = new CancellationSignal();
            }

            FingerprintManager manager = this.getSystemService(FingerprintManager.class);
            // Flags 0 and a null handler use the default delivery for the callbacks in
            // authCallback.
            manager.authenticate(cryptoObject, cancelSignal, 0, authCallback, null);
        }
    }

    public void cancelFingerprintAuth() {
        if (cancelSignal != null) {
            // Nulling here is what makes startFingerprintAuth create a fresh signal next time.
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    // Creates the AES key in the Android keystore once per activity instance.
    private void generateKey() {
        if (keyGenerated) return;

        try {
            keyStore.load(null);

            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder("fingerprint_default_key",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists only from API 24; false keeps the key
            // valid when new fingerprints are enrolled.
            if (Util.isSdkAtLeast(Build.VERSION_CODES.N)) {
                builder.setInvalidatedByBiometricEnrollment(false);
            }

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            // Set only after success, so a failed attempt is retried on the next resume.
            keyGenerated = true;
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            showKeyguardUnsecureDialog(R.string.fingerprint_keyguard_unsecure);
        }
    }

    private boolean checkFingerprintAvailable() {
        // Without the permission, a request is made and false is returned;
        // onRequestPermissionsResult continues the flow with code 7208.
        if (Util.hasPermission(this, Manifest.permission.USE_FINGERPRINT)) {
            // When the helper reports fingerprints as unusable, the dialog offers security
            // settings or exit, and no key is created.
            if (!FingerprintUtil.isFingerprintAvailable(this)) {
                showKeyguardUnsecureDialog(R.string.fingerprint_keyguard_unsecure);
                return false;
            } else {
                generateKey();
                return true;
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, 7208);
        }
        return false;
    }

    private void verifyLoginPassword() {
        // If no user is logged in or no password dialog exists, nothing is sent and no feedback is
        // shown.
        if (QxfApplication.isLogin() && passwordDialog != null) {
            UserHttper.verifyLoginPassword(
                    "" + QxfApplication.getCurrentUser().user_id,
                    Md5Util.md5WithSalt(passwordDialog.passwordInput.getText().toString().trim()),
                    new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
                        @Override
                        public void onSuccessResponse(JSONObject data) {
                            super.onSuccessResponse(data);

                            // A missing return_code becomes -1 and is treated as a failure.
                            int code = data.optInt("return_code", -1);

                            if (code == 0) {
                                // The progress dialog is dismissed here only for success; other
                                // outcomes are left to the base listener.
                                requestDialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("verify_result", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else if (!data.isNull("return_message")) {
                                showToast(data.optString("return_message"), Toast.LENGTH_SHORT);
                            }
                        }
                    });
        }
    }

    private void showPasswordDialog(final boolean fromTryLimit) {
        // A fresh dialog each time, so no earlier input carries over.
        passwordDialog = new InputLoginPasswordDialog(this);
        passwordDialog.setCancelable(false);
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setConfirmAction(getResources().getString(R.string.bt_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NEGATIVE only matters when the dialog came from the too-many-tries dialog;
                // NEUTRAL sends the password for verification.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (fromTryLimit) {
                            showTooManyTriesDialog();
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        verifyLoginPassword();
                        break;
                }
            }
        });

        passwordDialog.show();
    }
}
