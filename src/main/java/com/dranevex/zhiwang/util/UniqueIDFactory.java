/*
 * Builds a 32-character device id and stores it in the app's private "installation" file. The base
 * is the best available identifier, followed by part of a hash over that identifier, the Android
 * ID and a digest of build properties. How the id was built is reported to tracking.
 * readIdFromFile returns the stored copy, or an empty string when the file is absent or
 * unreadable. getEncryptionKey hashes the Android ID and the build digest into a key and caches it
 * in a static field.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dranevex.zhiwang.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 生成唯一的设备ID文件
 *
 */
public class UniqueIDFactory {
    /**
     * Empty means not yet derived; getEncryptionKey fills it on first use and reuses it for the
     * rest of the process.
     */
    private static String encryptionKey = "";
    private static String logTag = "unique_id_info";

    /**
     * 获取加密的密钥
     */
    public static String getEncryptionKey(Context context) {
        if (TextUtils.isEmpty(encryptionKey)) {
            Log.info(logTag, "init encryption key");
            encryptionKey = Md5Util.md5(getAndroidId(context) + getBuildSignature());
        }
        Log.info(logTag, "encryption key is ready");
        return encryptionKey;
    }

    /**
     * generate the device id and save it to a file
     */
    public static String generateUniqueId(Context context) {
        // Fields for the "guidcreate" tracking event; "ruletype" records which source supplied the
        // base identifier.
        Map<String, String> args = new HashMap<String, String>();

        String imei = getImei(context);
        Log.info(logTag, "generate unique device id and imei is\t" + imei);
        StringBuilder newImei = new StringBuilder();
        // The base identifier is the IMEI, then the Android ID, then a random UUID. In the UUID
        // case nothing device-bound fixes the first 15 characters, so each call yields a different
        // id.
        if (TextUtils.isEmpty(imei)) {
            // 获取不到真实的IMEI时，取ANDROID_ID，如果再获取不到，再用uuid
            imei = getAndroidId(context);

            if (TextUtils.isEmpty(imei)) {
                imei = UUID.randomUUID().toString();
                args.put("ruletype", "UUID");
                Log.info(logTag, "use uuid to replace imei and the new imei is\t" + imei);
            } else {
                args.put("ruletype", "ANDROID_ID");
            }
        } else {
            args.put("ruletype", "IMEI");
        }
        String buildSignature;
        // Dashes and underscores are stripped, so a 36-character UUID becomes 32 hex characters
        // before the length checks below.
        String temImei = imei.replace("-", "").replace("_", "");
        newImei.append(temImei);
        newImei.append(getAndroidId(context));
        newImei.append(getBuildSignature());
        // The Android ID is appended even when it already served as the base identifier.
        buildSignature = Md5Util.md5(newImei.toString());

        Log.info(logTag, "before encrypt is " + newImei.toString() + " and after encrypt is " + buildSignature);

        String uuid;
        // Always 15 identifier characters plus the first 17 hash characters, 32 in total. A
        // 15-character IMEI is used as is, and a 10-character id gets 5 zeros. A 32-character
        // stripped UUID is cut to its first 15.
        if (temImei.length() == 15) {
            uuid = temImei + buildSignature.substring(0, 17);
        } else if(temImei.length() < 15) {
            uuid = temImei + "000000000000000".substring(0, 15 - temImei.length())
                    + buildSignature.substring(0, 17);
        } else {
            uuid = temImei.substring(0, 15) + buildSignature.substring(0, 17);
        }

        Log.info(logTag, "the unique device id is " + uuid);
        args.put("guid", uuid);
        args.put("newdevice", WelcomeActivity.shouldShowWelcome() + "");
        TrackingUtil.onEvent(context, "", "guidcreate", "", args);

        // The file is written after the tracking event; a write failure is only printed and the id
        // is still returned.
        saveIdToFile(context, uuid);

        return uuid;
    }

    /**
     * save the id to file installation
     * @param uuid: the unique device id
     */
    private static void saveIdToFile(Context context, String uuid) {
        File installation = new File(context.getFilesDir(), "installation");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(installation);
            out.write(uuid.getBytes());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * read unique device id from the file
     */
    public static String readIdFromFile(Context context) {
        Log.info(logTag, "get unique device id from file");
        File installation = new File(context.getFilesDir(), "installation");
        // The whole file content is returned as the id, so it must hold only what saveIdToFile
        // wrote.
        if (installation.exists()) {
            RandomAccessFile f = null;
            try {
                f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                Log.info(logTag, "unique id from file is " + new String(bytes));
                return new String(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (f != null) {
                        f.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * 获取硬件编译信息的签名hashcode
     * 虽然实际上是更具实际参数的长度来计算hashcode，返回类型定义为String
     * 足够区别设备了
     */
    private static String getBuildSignature() {
        // The parenthesized first term makes the rest string concatenation, so each term appends
        // one digit instead of being summed. A MODEL of length 12 adds "2", giving "35" plus 13
        // digits, 15 characters.
        return "35" + (Build.BOARD.length() % 10) +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10; //13 digits
    }

    /**
     * 获取ANDROID_ID，作为唯一值的一部分
     */
    private static String getAndroidId(Context context) {
        String uuid = "";
        try {
            // A null ANDROID_ID and any exception both leave the empty string, so callers only
            // need an isEmpty check.
            uuid = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (uuid == null) {
                uuid = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }

    /**
     * 获取IMEI
     *
     */
    public static String getImei(Context context) {
        Log.debug("phone_permission", "get imei");
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            // An all-zero id, one containing '*', null and any exception all come back as an empty
            // string, which makes generateUniqueId fall back to other sources.
            if ("000000000000000".equals(imei)) {
                return "";
            } else if (imei != null && imei.indexOf('*') >= 0) {
                return "";
            }
            if (imei == null) {
                imei = "";
            }
            Log.debug("phone_permission", "imei is " + imei);
        } catch (Exception ex) {
            Log.debug("phone_permission", "exception\t" + ex.getMessage());
            return "";
        }

        return imei;
    }
}
