/*
 * Runs the app outside a device. main runs the single JUnit test Launch under Robolectric, prints
 * any failure traces to stderr and exits with 0 on success or 1 otherwise. Launch sets api.host to
 * the stub server's URL before the launcher activity is built, so the app's first requests already
 * reach the stub. It then drains the main looper for about three seconds and dumps the visible
 * text of the window and of the latest dialog, if that dialog is still showing.
 */
package com.fensatec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatec.kemusi.LogoActivity;
import com.fensatec.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn -q -Pstart): Robolectric is the app's host here. This starts the stub
 * server, points the app at it, launches the manifest's launcher activity, runs the main looper
 * while real time passes and prints what the screen shows.
 */
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		// The app's Timers are not daemon threads.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			StubServer server = new StubServer().start();
			System.setProperty("api.host", server.url());
			Activity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
			long end = System.currentTimeMillis() + 3000;
			// Idles every 50 ms, about 60 passes in 3 s, so work that background threads and
			// Timers post in that time also runs on the main looper.
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			System.out.println("== " + activity.getClass().getSimpleName() + " ==");
			print(activity.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog ==");
				print(dialog.getWindow().getDecorView());
			}
			server.stop();
		}

		/**
		 * Walks depth first in child order. A view that is not VISIBLE hides its whole subtree,
		 * and any TextView subclass with non-empty text, buttons included, prints one line.
		 */
		private static void print(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println(((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
