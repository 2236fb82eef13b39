/*
 * Checks the account screen for the demo user: the masked phone, the real name, and the first
 * paying card, whose row opens the bank card list. The avatar test registers fake handlers for
 * camera, crop and album, answers each screen through receiveResult, and lets cropAndUpload finish
 * the crop and fetch the avatar the server then holds. The server is expected to hold the chosen
 * image's bytes in Base64, URL_SAFE with no line breaks.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.request;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;
import com.dranevex.zhiwang.http.UserHttper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A15: my account shows the masked phone, the real name and the first paying card, which opens my bank cards. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountProfileTest {

    @Test
    public void showsTheProfileAndOpensTheBankCards() {
        freshStart();
        logInDemoUser();
        Activity account = start(new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));
        // The middle four digits of the phone are masked.
        assertEquals("138****0000", ((TextView) account.findViewById(R.id.tv_phone)).getText().toString());
        View name = account.findViewById(R.id.v_user_name);
        // The real name is the extra text of the name row.
        assertEquals("张三", ((TextView) name.findViewById(R.id.tv_extra)).getText().toString());
        View card = account.findViewById(R.id.v_my_bankcard);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card row shows the bank name and the card's last four digits.
        assertEquals("招商银行(尾号1234)", ((TextView) card.findViewById(R.id.tv_extra)).getText().toString());

        click(account, R.id.v_my_bankcard);
        Intent cards = nextStarted();
        assertEquals(UserBankCardsActivity.class.getName(), cards.getComponent().getClassName());
        // The "from" extra tells the card list it was opened from my account.
        assertEquals("my_account", cards.getStringExtra("from"));
    }

    /** A15: a photo from the camera, then a picture from the album, each cropped, becomes the avatar on the server. */
    @Test
    public void avatarFromCameraAndAlbumIsUploaded() throws Exception {
        freshStart();
        logInDemoUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addDataType("image/*");
        // Registers one handler for each action (capture, crop, pick), so each of the app's
        // implicit intents resolves.
        for (IntentFilter filter : new IntentFilter[]{new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), crop, pick}) {
            // The action's hash keeps the three component names distinct.
            ComponentName photos = new ComponentName("com.example.photos", "Photos" + filter.getAction(0).hashCode());
            // Implicit intents started as activities only match filters that carry
            // CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(photos);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(photos, filter);
        }
        Activity account = start(new Intent(app, MyAccountActivity.class));
        ShadowActivity shadow = shadowOf(account);

        click(account, R.id.my_account_avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.change_avatar_take_a_photo).performClick();
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        byte[] photo = "camera photo".getBytes(StandardCharsets.UTF_8);
        // the camera writes the photo into the app's file that the address names
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo under the app's external pictures folder, with the file name the
        // address ends in.
        Files.write(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), photo);
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        // The crop answers with no data, so the uploaded bytes are the photo as written.
        assertEquals(Base64.encodeToString(photo, Base64.URL_SAFE | Base64.NO_WRAP), cropAndUpload(account));

        click(account, R.id.my_account_avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.change_avatar_pick_a_picture).performClick();
        Intent album = shadow.getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("album", ".jpeg");
        Files.write(picture.toPath(), "album picture".getBytes(StandardCharsets.UTF_8));
        // The album answers with a file address of the picture as its data.
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Base64.encodeToString(Files.readAllBytes(picture.toPath()), Base64.URL_SAFE | Base64.NO_WRAP),
                cropAndUpload(account));
    }

    /** Returns from the crop screen; gives the avatar the server then holds. */
    private static String cropAndUpload(Activity account) {
        // The crop screen is the next one started for a result after the camera or album answer.
        Intent crop = shadowOf(account).getNextStartedActivityForResult().intent;
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));   // the upload's progress
        return request(UserHttper::fetchAvatar).optString("image");
    }
}
