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
		long end = System.currentTimeMillis() + 5000;
		while (req == null && System.currentTimeMillis() < end) {
			waitFor(() -> true);
			req = shadowOf(a).getLastRequestedPermission();
		}
		int[] results = new int[req.requestedPermissions.length];
		java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
		}
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		return a;
	}

	@Test
	public void firstStartAsksConsentThenPermissionsThenOpensMainMenu() {
		ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class).setup();
		assertEquals(c.get().getString(com.fensatec.carkemusi.R.string.privacy_text), dialogText(latestDialog()));
		agreeAndAnswer(c, true);
		assertTrue(waitStarted(MainActivity.class).getBooleanExtra("logo", false));
		assertTrue(PayUtils.getInstance().getUUIDCache().length() > 0);
		assertTrue(server.hasAccount(PayUtils.getInstance().getUUIDCache()));
	}
}
