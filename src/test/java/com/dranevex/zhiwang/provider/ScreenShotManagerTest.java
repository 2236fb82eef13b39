/*
 * Fakes a new photo in the media store and follows the screenshot flow to the saved, marked image.
 * Images serves the file path and capture time that the test sets, and notifyChange wakes the
 * app's observer, which shows a popup tip. A click on the tip's feedback button brings up a
 * confirm dialog, and its positive button saves the image. The test then looks for dark pixels in
 * the bottom-right corner, where the QR code is expected.
 */
package com.dranevex.zhiwang.provider;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job M10, screenshot report: a new screenshot is offered for feedback and gets the QR code of the page's details. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotManagerTest {

    /** The phone's image store, holding the one screenshot just taken. */
    public static class Images extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets both fields before
         * notifying.
         */
        static String path;
        static long taken;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection and the filter and always returns the same single row of path and
         * capture time.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN});
            cursor.addRow(new Object[]{path, taken});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The flow only reads, so writes store nothing and report null or 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aScreenshotGetsTheQrCodeOnRequest() throws Exception {
        freshStart();
        Application app = RuntimeEnvironment.getApplication();
        // Without storage permissions the app cannot read the media row or the file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under the "media" authority so that MediaStore image queries reach this
        // provider.
        Robolectric.setupContentProvider(Images.class, "media");
        // A started screen gives the tip and dialog an activity to appear over.
        Activity screen = start(BaseActivity.createRegisterIntent(app));

        // An all-white 400 by 600 PNG, so that any dark pixel later must come from the added mark.
        File shot = new File(app.getCacheDir(), "Screenshot_20261215.png");
        Bitmap white = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Images.path = shot.getPath();
        // The current time makes the row count as a screenshot that was just taken.
        Images.taken = System.currentTimeMillis();
        // This change notification is what starts the observer's handling.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertTrue(runUntil(() -> shadowOf(app).getLatestPopupWindow() != null));
        // The extra run lets the popup finish laying out before its content view is searched.
        run(300);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        // The tip and its dialog live on the observer's thread, which gets their touches.
        android.view.View feedback = tip.getContentView().findViewById(R.id.btn_feedback_question);
        feedback.post(feedback::performClick);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null));
        // Lets the dialog finish showing before its button is looked up.
        run(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        android.widget.Button ok = confirm.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.post(ok::performClick);
        // Waits for the toast text the app shows once the marked image has been saved.
        assertTrue(runUntil(() -> "已保存至相册".equals(latestToast())));
        // The marked image overwrites the same file, so the path is decoded again.
        Bitmap marked = BitmapFactory.decodeFile(shot.getPath());
        // The width stays 400, showing the mark was drawn onto the image rather than changing its
        // size.
        assertEquals(400, marked.getWidth());
        int dark = 0;
        // Scans the bottom-right 150 by 150 block (x 250 to 399, y 450 to 599); white has red 255,
        // so a red value below 128 counts as dark.
        for (int x = 250; x < 400; x++) {
            for (int y = 450; y < 600; y++) {
                dark += Color.red(marked.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue("the QR code sits in the bottom-right corner", dark > 0);
    }
}
