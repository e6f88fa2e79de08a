/*
 * Walks through LogoActivity's start-up: the privacy dialog, the permission request, the config
 * from the stub server, and the update or notice dialogs that config triggers. Each run ends in
 * MainActivity or a finishing activity. agreeAndAnswer accepts the privacy text and answers the
 * permission request by hand, because Robolectric only records such requests. The tests then poll
 * the activity's latest dialog with waitFor, since those dialogs follow the config reply.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fensatec.AppTestBase;
import com.fensatec.libs.PayUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartupTest extends AppTestBase {

	private LogoActivity agreeAndAnswer(ActivityController<LogoActivity> c, boolean grant) {
		LogoActivity a = c.get();
		AlertDialog privacy = (AlertDialog) latestDialog();
		privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowActivity.PermissionsRequest req = null;
		// Polls for up to 5 s. If no request came, req stays null and the next line fails the test
		// with a NullPointerException.
		long end = System.currentTimeMillis() + 5000;
		while (req == null && System.currentTimeMillis() < end) {
			waitFor(() -> true);
			req = shadowOf(a).getLastRequestedPermission();
		}
		// Every requested permission gets the same answer.
		int[] results = new int[req.requestedPermissions.length];
		java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			// Granting on the shadow application as well makes later permission checks agree with
			// the answer sent below.
			shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
		}
		// Robolectric does not deliver permission results itself, so the callback is called
		// directly.
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		return a;
	}

	@Test
	public void firstStartAsksConsentThenPermissionsThenOpensMainMenu() {
		ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class).setup();
		assertEquals(c.get().getString(com.fensatec.carkemusi.R.string.privacy_text), dialogText(latestDialog()));
		agreeAndAnswer(c, true);
		assertTrue(waitStarted(MainActivity.class).getBooleanExtra("logo", false));
		// Start-up logged in: the UUID it cached is an account the stub server created at login.
		assertTrue(PayUtils.getInstance().getUUIDCache().length() > 0);
		assertTrue(server.hasAccount(PayUtils.getInstance().getUUIDCache()));
	}

	@Test
	public void disagreeClosesTheApp() {
		LogoActivity a = Robolectric.buildActivity(LogoActivity.class).setup().get();
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusedPermissionsOfferRetryOrQuitAndTheNextStartSkipsConsent() {
		LogoActivity a = agreeAndAnswer(Robolectric.buildActivity(LogoActivity.class).setup(), false);
		// A refusal shows a dialog. Its negative button, labelled to ask again, records a new
		// permission request, and its positive button quits.
		waitFor(() -> "获取权限失败，保存练习数据需要获取读写存储权限！".equals(dialogText(latestDialogOf(a))));
		AlertDialog d = (AlertDialog) latestDialogOf(a);
		assertEquals("获取权限", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> shadowOf(a).getLastRequestedPermission() != null);
		d.show();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertTrue(a.isFinishing());

		// Clears Robolectric's record of dialogs, so latestDialogOf on the second start sees only
		// that start's own. Null there means consent was not asked again.
		org.robolectric.shadows.ShadowDialog.reset();
		LogoActivity again = Robolectric.buildActivity(LogoActivity.class).setup().get();
		waitFor(() -> shadowOf(again).getLastRequestedPermission() != null);
		assertEquals(null, latestDialogOf(again));
	}

	private LogoActivity startGranted() {
		return agreeAndAnswer(Robolectric.buildActivity(LogoActivity.class).setup(), true);
	}

	@Test
	public void updateWithNoStoreKeepsTheDialogAndCancelGoesOn() {
		// A pver of 100 brings the update dialog.
		server.config.put("pver", 100);
		LogoActivity a = startGranted();
		waitFor(() -> "当前版本不是最新，请前往应用市场更新！".equals(dialogText(latestDialogOf(a))));
		AlertDialog d = (AlertDialog) latestDialogOf(a);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// With no app store to open, the positive button only shows a toast and leaves the dialog
		// up. The negative button carries on to MainActivity.
		assertEquals("请手动打开应用市场更新", toast());
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitStarted(MainActivity.class);
	}

	@Test
	public void mustUpdateHasNoCancel() {
		server.config.put("pver", 100);
		// pmust 1 makes the update compulsory, so the cancel button is hidden.
		server.config.put("pmust", 1);
		LogoActivity must = startGranted();
		waitFor(() -> "当前版本不是最新，请前往应用市场更新！".equals(dialogText(latestDialogOf(must))));
		assertEquals(android.view.View.GONE, ((AlertDialog) latestDialogOf(must)).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void noticeFromTheConfigShowsBeforeTheMenuAndBangQuits() {
		server.config.put("msg", "题库已更新");
		LogoActivity a = startGranted();
		waitFor(() -> "题库已更新".equals(dialogText(latestDialogOf(a))));
		// The config's num is saved in the settings.
		assertEquals(100, settings().getInt("num", 0));
		org.robolectric.shadows.ShadowDialog.reset();

		// A notice ending in an exclamation mark quits: button2, the negative button, finishes the
		// activity. Permissions are granted up front, so this start needs no answer to a request.
		server.config.put("msg", "服务已停止!");
		ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class).setup();
		shadowOf(c.get().getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET);
		waitFor(() -> "服务已停止!".equals(dialogText(latestDialogOf(c.get()))));
		click(latestDialogOf(c.get()), android.R.id.button2);
		assertTrue(c.get().isFinishing());
	}
}
