/*
 * Builds the intents for the dialer, this app's details page, picking an image, taking a photo and
 * cropping it. The pick, camera and crop builders only return intents, so the caller starts them
 * and handles the results.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

/**
 * Intents for the phone dialer, the app settings page, and picking, taking and cropping the
 * avatar photo.
 */
public class IntentUtil {

    /** 拨打电话：打开拨号界面并填好号码，没有拨号应用时什么也不做 */
    public static void callPhone(Context context, String phoneNumber) {
        // ACTION_DIAL only fills in the number on the dialer. The user still places the call, so
        // the CALL_PHONE permission is not needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // NEW_TASK lets a context that is not an Activity start the dialer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.error("IntentUtil", "no dialer", e);
        }
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // No catch here, so ActivityNotFoundException reaches the caller if nothing handles the
        // settings intent.
        activity.startActivity(intent);
    }

    public static Intent createAlbumIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Picks from the images collection on shared storage. The chosen item comes back as the
        // data Uri of the result.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public static Intent createCameraIntent(Activity activity, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags let the camera app write to an output Uri owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** 裁剪成正方形头像，结果写回同一个 uri */
    public static Intent createCropIntent(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect with a 300×300 output gives a square avatar 300 px on each side.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // With return-data off, the cropped image goes to EXTRA_OUTPUT rather than into the result
        // intent, which here is the Uri that was read.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
