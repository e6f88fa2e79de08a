/*
 * Keeps the application's started count in step with this screen's start and stop, and toasts when
 * the count falls to zero without the screen having marked its exit safe.
 */
package com.fensatec.kemusi;

import android.widget.Toast;

/**
 * Tells the user when the app goes to the background. A screen sets safe before a deliberate
 * leave (finish, the store, the browser, a payment), and then no toast is shown.
 */
public class ZSafeActivity extends ZwActivity {
	public boolean safe = false;

	@Override
	protected void onStart() {
		super.onStart();
		((KemusiApplication) getApplication()).started++;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each return to the screen, so a flag set for one leave covers only that
		// leave.
		safe = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		KemusiApplication app = (KemusiApplication) getApplication();
		app.started--;
		// When moving between screens, the next one starts before this one stops, so the count
		// stays above zero then.
		if (!safe && app.started <= 0) {
			Toast.makeText(getApplicationContext(), "应用已切换到后台运行", Toast.LENGTH_SHORT).show();
		}
	}
}
