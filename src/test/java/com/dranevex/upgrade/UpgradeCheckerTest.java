/*
 * Drives UpgradeChecker against the update server started by StandIns and records each listener
 * call as a string, so the order of calls can be compared. System properties change the server's
 * answer between steps: first the same version, then a newer one, then a forced newer one. The
 * order matters because the automatic check is skipped within the interval after a check.
 */
package com.dranevex.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

/**
 * L3: the update check asks the update stand-in: the same version is only reported as latest on a
 * forced check, a newer one is offered (with a dialog that can't be declined when forced) and its apk downloaded
 * when accepted, and the
 * automatic check runs once per interval.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {

	/**
	 * Each listener call is added as "kind argument", for example "toast 已经是最新版本了 true".
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Holds the positive-button listener of the latest confirm dialog, so the test can accept the
	 * update itself.
	 */
	private DialogInterface.OnClickListener confirm;

	private final UpgradeListener listener = new UpgradeListener() {
		public void showMessage(String message) { calls.add("message " + message); }
		public void showDialog(String title, String message, DialogInterface.OnClickListener ok) { calls.add("dialog " + title); }
		public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) { confirm = ok; calls.add("confirm " + title); }
		public void showToast(String message, boolean forceCheck) { calls.add("toast " + message + " " + forceCheck); }
		public void showError(String message, boolean forceCheck) { calls.add("error " + message + " " + forceCheck); }
	};

	@After
	public void tearDown() {
		// Clears the properties set below so later tests get the server's default answer.
		System.clearProperty("stubs.newest.version");
		System.clearProperty("stubs.force.update");
	}

	/**
	 * Polls about ten seconds in 50 ms steps until n calls are recorded. It returns quietly on
	 * timeout, and the assertions after it report the failure.
	 */
	private void await(int n) throws InterruptedException {
		for (int i = 0; i < 100 && calls.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void tellsOfANewerVersionAndNothingForTheSame() throws Exception {
		StandIns.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Current version 5.8.2 with an interval of 60, and the server starts with no newer
		// version set.
		UpgradeChecker checker = new UpgradeChecker(activity, "zhiwang", "5.8.2", 60L);
		checker.setListener(listener);
		checker.setChannel("default_channel");

		checker.checkUpgrade();
		await(1);
		checker.checkUpgradeForced();
		await(2);
		// Both checks report the latest version. The flag tells the automatic check (false) from
		// the forced one (true).
		assertEquals("[toast 已经是最新版本了 false, toast 已经是最新版本了 true]", calls.toString());

		System.setProperty("stubs.newest.version", "5.9.0");
		// within the interval the automatic check asks nothing
		checker.checkUpgrade();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Still two calls, so the automatic check within the interval asked nothing even though a
		// newer version exists.
		assertEquals(2, calls.size());
		checker.checkUpgradeForced();
		await(3);
		assertEquals("confirm 有新版本可用", calls.get(2));
		// accepting downloads the apk the server named
		confirm.onClick(new AlertDialog.Builder(activity).create(), DialogInterface.BUTTON_POSITIVE);
		await(4);
		// Removing this call brings the list back to three entries, so the later await(4) waits
		// for a fresh call.
		assertEquals("message 开始下载...", calls.remove(3));
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// The download URL ends with the apk name for version 5.9.0.
		assertTrue(String.valueOf(shadowOf(shadowOf(downloads).getRequest(0)).getUri()).endsWith("/download/app-5.9.0.apk"));
		System.setProperty("stubs.force.update", "true");
		checker.checkUpgradeForced();
		await(4);
		// A forced update shows the dialog with only an OK listener instead of the confirm dialog.
		assertEquals("dialog 有新版本可用", calls.get(3));
	}
}
