/*
 * Detects screenshots by watching the internal and external image stores, and offers to turn a new
 * screenshot into a feedback image. startListen, called once from the Application, records a start
 * time and builds two observers on a background looper; registerObservers attaches them and
 * records the current Activity. Each change reaches onMediaContentChanged, which checks storage
 * permission, reads the newest image row, and runs its path and time through processScreenShot's
 * time, keyword and duplicate checks before a popup appears. Confirming the popup's dialog
 * rewrites the file with a QR code drawn over its bottom-right corner.
 */
package com.dranevex.zhiwang.provider;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore.Images.Media;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.ImageUtil;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.RsaUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShotManager implements MediaContentHandler{
    /**
     * Wall-clock millis when listening began; images with an earlier date taken are ignored.
     */
    private long startTime;
    private boolean started = false;
    private boolean registered = false;
    private Context context;
    private Activity activity;
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;
    /**
     * Last URI reported, kept so that retryLastShot can rerun the check once storage permission is
     * granted.
     */
    private Uri lastUri;

    private static ScreenShotManager instance;
    /**
     * Matched as substrings of the lower-cased file path, so underscore, hyphen, space and joined
     * spellings are all caught.
     */
    private static final String[] screenShotKeywords = new String[]{
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };
    /**
     * File path and capture time in millis, read from the newest row.
     */
    private static final String[] queryColumns = new String[]{
            Media.DATA, Media.DATE_TAKEN
    };
    /**
     * Paths already shown a tip, capped by isRecentlyHandled so the same screenshot is not offered
     * twice.
     */
    private static final List<String> recentPaths = new ArrayList<>();

    private ScreenShotManager() {
    }

    public static ScreenShotManager getInstance() {
        synchronized (ScreenShotManager.class) {
            if (instance == null) {
                synchronized (ScreenShotManager.class) {
                    instance = new ScreenShotManager();
                }
            }
            return instance;
        }
    }

    /**
     * Later calls return early because started stays true. The observers deliver onChange through
     * a handler on the dedicated worker thread, not the main thread.
     */
    public void startListen(Application application) {
        if (started) {
            return;
        }
        final HandlerThread screenShotWorker = new HandlerThread("Screenshot_Observer");
        screenShotWorker.start();
        startTime = System.currentTimeMillis();
        started = true;

        Handler screenShotHandler = new Handler(screenShotWorker.getLooper());
        internalObserver = new MediaContentObserver(screenShotHandler, Media.INTERNAL_CONTENT_URI, this);
        externalObserver = new MediaContentObserver(screenShotHandler, Media.EXTERNAL_CONTENT_URI, this);

        // The application context outlives any Activity; registerObservers and unregisterObservers
        // treat its absence as startListen not having run.
        context = application.getApplicationContext();
    }

    /**
     * Updates the Activity on every call, even when the observers are already registered, so the
     * tip appears over whichever screen registered last. Throws IllegalStateException if
     * startListen has not run.
     */
    public void registerObservers(Activity from) {
        this.activity = from;
        if (context == null) {
            throw new IllegalStateException("must call method startListenScreenShot in application first");
        }

        if (!registered) {
            context.getContentResolver()
                    .registerContentObserver(Media.INTERNAL_CONTENT_URI, false, internalObserver);
            context.getContentResolver()
                    .registerContentObserver(Media.EXTERNAL_CONTENT_URI, false, externalObserver);
            registered = true;
        }
    }

    /**
     * Detaches both observers but keeps the Activity; releaseActivity clears it.
     */
    public void unregisterObservers() {
        if (context == null) {
            throw new IllegalStateException("must call method startListenScreenShot in application first");
        }
        if (registered) {
            context.getContentResolver().unregisterContentObserver(internalObserver);
            context.getContentResolver().unregisterContentObserver(externalObserver);
            registered = false;
        }
    }

    /**
     * Drops the Activity when it is destroyed, so the singleton does not keep it. Pausing keeps it,
     * as the permission result that retries the last shot comes before the next resume.
     */
    public void releaseActivity(Activity from) {
        if (activity == from) {
            activity = null;
        }
    }

    /**
     * Reprocesses the last reported URI, and does nothing if none has arrived yet or no Activity
     * is held.
     */
    public void retryLastShot() {
        onMediaContentChanged(lastUri);
    }

    private boolean hasStoragePermission() {
        // Below API 16 the check is skipped and returns true; from then on both read and write
        // storage permissions must be granted to the held Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return true;
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                3);
    }

    @Override
    public void onMediaContentChanged(Uri uri) {
        // Stored before any check, so a permission prompt can later be followed by retryLastShot
        // on the same URI.
        lastUri = uri;

        if (lastUri == null || activity == null) {
            return;
        }

        // Without permission nothing is queried. If the system advises a rationale, an indefinite
        // Snackbar asks first and its button makes the request; otherwise the request is made
        // directly. Either way this call ends, and the screenshot is handled only by a later retry
        // or change.
        if (!hasStoragePermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(activity.findViewById(android.R.id.content), R.string.screenshot_permission_grant_hint, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.bt_confirm, v -> ScreenShotManager.this.requestStoragePermission()).show();
            } else {
                requestStoragePermission();
            }
            return;
        }

        Cursor cursor = null;
        try {
            // The URI is the whole internal or external image table, not a single item, so the
            // sort clause orders by date added and appends a limit to fetch only the newest row.
            cursor = context.getContentResolver().query(uri, queryColumns,
                    null, null, "date_added desc limit 1");
            if (cursor == null) {
                return;
            }
            // An empty result means there are no image rows, and nothing is shown.
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(Media.DATA);
                int dateTakenIndex = cursor.getColumnIndex(Media.DATE_TAKEN);
                String data = cursor.getString(dataIndex);
                long dateTaken = cursor.getLong(dateTakenIndex);
                processScreenShot(data, dateTaken);
            }
        } catch (Exception e) {
            // Errors from the query or from showing the tip are logged and dropped; the finally
            // block closes the cursor on every path.
            e.printStackTrace();
            Log.error(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Filters by capture time and path keywords first, then by the recent-path list, so only new
     * screenshot files reach the popup.
     */
    private void processScreenShot(String data, long dateTaken) {
        if (!isScreenShot(data, dateTaken)) {
            Log.debug("Not screenshot event");
            return;
        }
        Log.debug("Screen_Shot data: " + data + ", dateTaken: " + dateTaken);
        if (isRecentlyHandled(data)) {
            return;
        }
        showScreenShotTip(data, dateTaken);
    }

    /**
     * Shows a full-width popup at the top of the window with a thumbnail; it closes itself after
     * 3000 ms unless the feedback button is tapped first.
     */
    private void showScreenShotTip(final String path, final long dateTaken) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View tipView = inflater.inflate(R.layout.screen_shot_tip, null);
        ImageView view = (ImageView) tipView.findViewById(R.id.iv_screen_shot);
        // The thumbnail is sampled down toward the margin_70 size on both sides instead of
        // decoding the full screenshot.
        loadSampledBitmap(view, path,
                context.getResources().getDimensionPixelSize(R.dimen.margin_70),
                context.getResources().getDimensionPixelSize(R.dimen.margin_70));

        // With no window nothing is shown; with a window but no decor view, the dialog opens
        // directly in place of the popup.
        if (activity.getWindow() == null) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            showFeedbackDialog(path, dateTaken);
            return;
        }
        final PopupWindow tip = new PopupWindow(tipView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tip.showAtLocation(decorView, Gravity.TOP, 0, 0);

        tipView.findViewById(R.id.btn_feedback_question).setOnClickListener(v -> {
            showFeedbackDialog(path, dateTaken);
            tip.dismiss();
            TrackingUtil.trackClick(activity, "反馈问题");
        });

        // The isShowing check skips a popup already closed by the button, and any exception from
        // dismissing is only printed.
        tipView.postDelayed(() -> {
            try {
                if (tip.isShowing()) {
                    tip.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 3000);
    }

    /**
     * Decodes the file twice: first with inJustDecodeBounds to read only its size, then with the
     * largest power-of-two sample that keeps both halved dimensions at or above the request.
     * Example: a 1080x1920 image with a 140x140 request has halves 540x960; samples 1 and 2
     * (270x480) pass and double, but at 4 the width 135 is under 140, so 4 is used and a 270x480
     * bitmap is decoded.
     */
    private void loadSampledBitmap(ImageView view, String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        int sampleSize = 1;
        // An image already within the request on both sides keeps sample size 1.
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            while (halfHeight/sampleSize >= reqHeight && halfWidth/sampleSize >= reqWidth) {
                sampleSize *= 2;
            }
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    /**
     * Confirm runs sendFeedback; otherwise both buttons only record a click.
     */
    private void showFeedbackDialog(final String path, final long dateTaken) {
        DialogUtil.showConfirmDialog(activity, "反馈问题", "将为您生成带二维码的截图，该二维码包含页面信息用于查找您的问题。关注\"指旺财富\"公众号并发送此图片即可。",
                context.getString(R.string.bt_confirm), context.getString(R.string.bt_cancel), (dialog, which) -> {
                    sendFeedback(path, dateTaken);
                    TrackingUtil.trackClick(activity, "反馈问题弹窗-确定");
        }, (dialog, which) -> {
            TrackingUtil.trackClick(activity, "反馈问题弹窗-取消");
        });
    }

    // Overwrites the screenshot file with a copy carrying a QR code of user and device info
    private void sendFeedback(String path, long dateTaken) {
        // An empty path or an undecodable file ends the call with no changes.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Bitmap screenShot = BitmapFactory.decodeFile(path);
        if (screenShot == null) {
            return;
        }

        JSONObject object = new JSONObject();
        JSONObject ciphertext = new JSONObject();
        JSONObject plaintext = new JSONObject();
        // Stays 0 when no user is signed in, so the payload still carries a user_id field.
        long userId = 0;
        User user = QxfApplication.getCurrentUser();
        if (user != null) {
            userId = user.user_id;
        }
        try {
            // Only the user ID is RSA-encrypted and Base64-encoded under ciphertext; capture time,
            // app and OS version, model and brand stay readable under plaintext.
            ciphertext.put("user_id", RsaUtil.encryptToBase64(String.valueOf(userId).getBytes()));
            plaintext.put("timestamp", dateTaken);
            plaintext.put("app_version", "5.8.2");
            plaintext.put("os_version", Build.VERSION.RELEASE);
            plaintext.put("device_model", Build.MODEL);
            plaintext.put("brand", Build.BRAND);
            object.put("ciphertext", ciphertext);
            object.put("plaintext", plaintext);
        } catch (JSONException e) {
            // A JSON error is only printed, and the QR code is built from whatever fields were
            // added before it.
            e.printStackTrace();
        }

        Bitmap qrCode = ImageUtil.createQrCode(context, object.toString());
        if (qrCode == null) {
            return;
        }

        // The merged copy replaces the original screenshot file at the same path.
        Bitmap merged = mergeWatermark(screenShot, qrCode);
        saveBitmap(merged, path);
    }

    /**
     * Copies the screenshot into a new bitmap of the same size and config, then draws the QR code
     * flush with the bottom-right corner. Example: a 1080x1920 screenshot with a 300x300 code
     * places it at left 780, top 1620.
     */
    private Bitmap mergeWatermark(Bitmap screenShot, Bitmap qrCode) {
        Bitmap waterShot = Bitmap.createBitmap(screenShot.getWidth(), screenShot.getHeight(), screenShot.getConfig());
        Canvas canvas = new Canvas(waterShot);

        canvas.drawBitmap(screenShot, new Matrix(), null);
        canvas.drawBitmap(qrCode, screenShot.getWidth()-qrCode.getWidth(), screenShot.getHeight()-qrCode.getHeight(), null);

        return waterShot;
    }

    /**
     * The extension check is case-sensitive, so only a path ending in lower-case .png is written
     * as PNG; anything else becomes JPEG, both at quality 100. The toast shows only after compress
     * returns without an IOException.
     */
    private void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) return;

        try (FileOutputStream out = new FileOutputStream(path)) {
            if (path.endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            Toast.makeText(activity, "已保存至相册", 0).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isScreenShot(String path, long dateTaken) {
        // Accepts only images taken at or after startTime and no more than 10,000 ms before now.
        // Example: with now at 100,000, a dateTaken of 85,000 is 15,000 ms old and rejected, while
        // 95,000 goes on to the keyword check.
        if (dateTaken < startTime || System.currentTimeMillis() - dateTaken > 1000*10) {
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Lower-casing lets the lower-case keywords match names such as Screenshot_ or SCREEN-CAP.
        path = path.toLowerCase();
        for (String keyword : screenShotKeywords) {
            if (path.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for a path already in the list; a new path is appended and false is returned.
     * When the list holds 20 entries, the five oldest are removed first, so it drops to 15 and
     * grows back to 16.
     */
    private boolean isRecentlyHandled(String path) {
        if (recentPaths.contains(path)) {
            return true;
        } else {
            if (recentPaths.size() >= 20) {
                for (int i=0; i<5; ++i) {
                    recentPaths.remove(0);
                }
            }
            recentPaths.add(path);
        }
        return false;
    }
}
