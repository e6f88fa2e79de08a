/*
 * Base class for the Robolectric tests. Before each test it starts a fresh stub server, points
 * api.host at it and rebinds SettingManager to the test application; after the test it stops the
 * server and clears the property. The static helpers drive the UI from the test thread and drain
 * the main looper after each action, so posted work has run. Other helpers read back dialogs,
 * toasts and started intents.
 */
package com.fensatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fensatec.stubs.StubServer;
import com.fensatec.utils.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Each test gets its own stub server, with HttpGet pointed at it, and fresh settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		System.setProperty("api.host", server.url());
		SettingManager.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("api.host");
	}

	protected static SettingManager settings() {
		return SettingManager.instance();
	}

	/** Runs the main looper while real time passes (the app's threads and Timers) until cond holds. */
	protected static void waitFor(BooleanSupplier cond) {
		waitFor(cond, 15000);
	}

	/**
	 * The condition is checked right after each drain and before the deadline, so it is always
	 * tried at least once; waitFor(() -> true) therefore means a single drain. A condition still
	 * false after ms throws AssertionError.
	 */
	protected static void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The newest dialog that activity a showed (earlier tests' screens may still show theirs). */
	protected static Dialog latestDialogOf(Activity a) {
		// Searches newest first. Each dialog's context is unwrapped through ContextWrapper layers
		// until it is a or no longer a wrapper, so a themed wrapper around a still matches.
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.content.Context ctx = shown.get(i).getContext();
			while (ctx instanceof android.content.ContextWrapper && ctx != a) {
				ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
			}
			if (ctx == a) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The text of a shown dialog: an AlertDialog's message, or the tips view of a custom one. */
	protected static String dialogText(Dialog d) {
		if (d == null) {
			return "";
		}
		TextView tips = d.findViewById(com.fensatec.carkemusi.R.id.tips);
		if (tips == null) {
			tips = d.findViewById(android.R.id.message);
		}
		return tips.getText().toString();
	}

	protected static void click(Dialog d, int id) {
		View v = d.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity of the app that was started, skipping other intents (permission requests). */
	protected static Intent nextStarted() {
		Intent i;
		// Each call takes intents off the application's queue of started intents. Intents without
		// a component are dropped, and the one returned is consumed, so the next call gives the
		// following intent or null.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null) {
				return i;
			}
		}
		return null;
	}

	/** Waits for the app to start cls and returns its intent. */
	protected static Intent waitStarted(Class<?> cls) {
		// The array lets the lambda keep its result. Intents for other classes that are pulled
		// from the queue along the way are lost.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i = nextStarted();
			if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	protected static <T extends Activity> T start(Class<T> cls, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		// extras are key and value pairs. An Integer value becomes an int extra and any other
		// value is cast to Boolean, so the list must have even length and hold only Integer or
		// Boolean values.
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Integer) {
				i.putExtra((String) extras[k], (Integer) extras[k + 1]);
			} else {
				i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
			}
		}
		T a = org.robolectric.Robolectric.buildActivity(cls, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Logs in through the app's PayUtils, then has billing mark the account paid for days. */
	protected String loginVip(Activity host, int days) {
		// The first login passes an empty id and takes the uid from the success callback. After
		// the stub server marks that uid paid, a second login with it lets the app pick up the
		// paid days. If OnError fires instead, uid stays null and waitFor throws after 15 s.
		String[] uid = new String[1];
		com.fensatec.libs.PayUtils.OnLoginListener l = new com.fensatec.libs.PayUtils.OnLoginListener() {
			public void OnSuccess(org.json.JSONObject data) {
				uid[0] = data.optString("uid");
			}

			public void OnError(int code, String msg) {
			}
		};
		com.fensatec.libs.PayUtils.getInstance().login(host, "", "k", l);
		waitFor(() -> uid[0] != null);
		server.markPaid(uid[0], days);
		String first = uid[0];
		uid[0] = null;
		com.fensatec.libs.PayUtils.getInstance().login(host, first, "k", l);
		waitFor(() -> uid[0] != null);
		return first;
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
