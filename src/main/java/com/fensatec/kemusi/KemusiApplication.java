/*
 * Keeps the started-screen count that ZSafeActivity reads and writes. When the process starts, it
 * installs a crash handler that saves each uncaught exception's stack trace in the settings and
 * then passes the exception on.
 */
package com.fensatec.kemusi;

import android.app.Application;

import com.fensatec.utils.SettingManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Counts the app's started screens (ZSafeActivity tells from it when the app went to the
 * background). Records an uncaught exception's stack trace under the setting crashlog, which the feedback
 * screen offers to send, then hands on to the handler that was there before.
 */
public class KemusiApplication extends Application {
	/**
	 * Raised in ZSafeActivity.onStart and lowered in onStop, so zero or less means no screen of
	 * the app is started.
	 */
	int started = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept so the crash still reaches the handler that was installed before, which ends the
		// process as usual.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				// A crash can come before anything else has set up the settings, so they are
				// created here on demand.
				if (SettingManager.instance() == null) {
					SettingManager.init(KemusiApplication.this);
				}
				SettingManager.instance().setString("crashlog", trace.toString());
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}
