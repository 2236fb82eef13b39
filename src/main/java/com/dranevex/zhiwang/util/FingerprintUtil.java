/*
 * Answers fingerprint capability questions for the running device. Each method returns false below
 * API 23 (M) without touching the fingerprint or keyguard services. isFingerprintAvailable
 * combines the keyguard check with the enrolment check. Hardware detection is a separate query and
 * is not part of that combined result. Exceptions caught from the fingerprint service become
 * false, so callers get a plain boolean.
 */
package com.dranevex.zhiwang.util;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * util about fingerprint
 */
public final class FingerprintUtil {

    private FingerprintUtil() {}

    /**
     * @return true 如果包含指纹硬件
     *         false 如果系统版本低于 M 或，不包含指纹硬件
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintHardwareDetected(Context context) {
        if (Util.isSdkAtLeast(Build.VERSION_CODES.M)) {
            // A null manager is reported as no hardware rather than dereferenced.
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            if (fingerprintManager == null) {
                return false;
            }

            try {
                return fingerprintManager.isHardwareDetected();

            } catch (Exception e) {
                // Any exception from the hardware query is reported as false, so this method does
                // not throw.
                return false;
            }
        }
        return false;
    }

    /**
     * @return true 如果设备通过密码或者指纹加密
     *         false 如果系统版本低于 M
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isDeviceSecure(Context context) {
        if (Util.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return context.getSystemService(KeyguardManager.class).isKeyguardSecure();
        }
        return false;
    }

    /**
     * @return true 如果录入至少一个指纹
     *         false 如果系统版本低于 M
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasEnrolledFingerprints(Context context) {
        if (Util.isSdkAtLeast(Build.VERSION_CODES.M)) {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            if (fingerprintManager == null) {
                return false;
            }

            try {
                return fingerprintManager.hasEnrolledFingerprints();

            } catch (SecurityException e) {
                // 没有 USE_FINGERPRINT 权限
                return false;
            }
        }

        return false;
    }

    /**
     * @return true 如果已通过密码或者指纹加密并且至少录入一个指纹
     */
    public static boolean isFingerprintAvailable(Context context) {
        // The && short-circuits, so when the device has no secure lock screen the enrolment check
        // is never made.
        return isDeviceSecure(context) && hasEnrolledFingerprints(context);
    }
}
