/*
 * Sends account and order requests to the pay server on a background thread and hands the parsed
 * reply back on the activity's UI thread. Each request carries the caller's uid and key, the
 * product name in pro and three device ids built from the settings and the hardware. A successful
 * login stores the server's uid and its whole reply in the settings and in user, and a
 * cancellation clears both and sets a flag. getInstance reloads user from the stored reply on
 * every call.
 */
package com.fensatec.libs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;

import com.fensatec.utils.SettingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Account and payment through the pay server: login, VIP state, cancellation and orders. The
 * account from the last login is kept in the settings, so VIP state survives a restart.
 */
public class PayUtils {
	public static String pro = "kemusi";
	/**
	 * The last login reply, read by hasVip and isVip; it is null before any login and after a
	 * cancellation.
	 */
	public static JSONObject user = null;

	private static final String HOST = "https://api.pay.example";
	private static PayUtils instance = null;
	/**
	 * The single progress dialog, touched only inside runOnUiThread blocks.
	 */
	private ProgressDialog loading = null;

	public static PayUtils getInstance() {
		if (instance == null) {
			instance = new PayUtils();
		}
		// The stored account is the one in force, also after a restart.
		try {
			String saved = SettingManager.instance().getString("pay_user", "");
			// A stored empty string means no account, so user becomes null; a stored reply that
			// can't be parsed leaves user as it was.
			user = saved.length() > 0 ? new JSONObject(saved) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	/** The user id the pay server gave at login, "" before the first login. */
	public String getUUIDCache() {
		return SettingManager.instance().getString("pay_uid", "");
	}

	public String getUUID() {
		String uid = getUUIDCache();
		// Prefers the server's uid and falls back to the device id before the first login.
		return uid.length() > 0 ? uid : getUUIDO();
	}

	/** An id made on this device once and kept. */
	public String getUUIDO() {
		String id = SettingManager.instance().getString("pay_devid", "");
		if (id.length() == 0) {
			// A random UUID with its dashes removed, which leaves 32 hex digits.
			id = UUID.randomUUID().toString().replace("-", "");
			SettingManager.instance().setString("pay_devid", id);
		}
		return id;
	}

	/** A hash of the hardware's own names. */
	public String getUUIDO2() {
		// This is the same on every device that shares these build values, unlike getUUIDO, which
		// is random and stored.
		return CryptTool.getInstance().MD5(Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.HARDWARE);
	}

	public String getUUIDP() {
		return CryptTool.getInstance().MD5(getUUIDO() + getUUIDO2());
	}

	/** The stored account has had VIP: the pay server names its VIP end only for such accounts. */
	public boolean hasVip() {
		return user != null && user.has("vend");
	}

	public boolean isVip() {
		// Only a vip field equal to 1 counts; a missing field reads as 0.
		return user != null && user.optInt("vip", 0) == 1;
	}

	/** The account was cancelled on this device. */
	public boolean hasCme() {
		return SettingManager.instance().getBoolean("pay_cme", false);
	}

	public void login(final Activity act, String uid, String key, final OnLoginListener listener) {
		call(act, "/api/app/login", params(uid, key), new Result() {
			public void ok(JSONObject json) {
				// Stored before the listener runs, so the listener already sees the updated
				// getUUID and isVip.
				SettingManager.instance().setString("pay_uid", json.optString("uid", ""));
				SettingManager.instance().setString("pay_user", json.toString());
				user = json;
				listener.OnSuccess(json);
			}

			public void error(int code, String msg) {
				listener.OnError(code, msg);
			}
		});
	}

	public void zhuxiao(final Activity act, String uid, String key, final OnLoginListener listener) {
		call(act, "/api/app/zhuxiao", params(uid, key), new Result() {
			public void ok(JSONObject json) {
				SettingManager.instance().setString("pay_uid", "");
				SettingManager.instance().setString("pay_user", "");
				// Recorded so hasCme reports the cancellation even after the account data is gone.
				SettingManager.instance().setBoolean("pay_cme", true);
				user = null;
				listener.OnSuccess(json);
			}

			public void error(int code, String msg) {
				listener.OnError(code, msg);
			}
		});
	}

	public void WxPay(Activity act, String uid, double price, String desc, String key, OnPayListener listener) {
		pay(act, "wx", uid, price, desc, key, listener);
	}

	public void AliPay(Activity act, String uid, double price, String desc, String key, OnPayListener listener) {
		pay(act, "ali", uid, price, desc, key, listener);
	}

	/**
	 * Creates the order for the channel; the pay server answers whether it was paid.
	 */
	private void pay(Activity act, String channel, String uid, double price, String desc, String key, final OnPayListener listener) {
		Map<String, String> params = params(uid, key);
		params.put("channel", channel);
		// Sent as String.valueOf of the double, so a price of 12 goes out as 12.0.
		params.put("price", String.valueOf(price));
		params.put("desc", desc);
		call(act, "/api/app/order", params, new Result() {
			public void ok(JSONObject json) {
				// Only the server's message is passed on, not the rest of the reply.
				listener.OnSuccess(json.optString("msg", ""));
			}

			public void error(int code, String msg) {
				listener.OnError(code, msg);
			}
		});
	}

	public void _showLoading(final Activity act, final String msg) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				// A dialog that is already showing is left alone, so repeated calls don't stack
				// dialogs.
				if (loading != null && loading.isShowing()) {
					return;
				}
				loading = new ProgressDialog(act);
				loading.setMessage(msg);
				loading.setCancelable(false);
				// A finishing activity can't host a new window, so in that case the dialog is only
				// built, not shown.
				if (!act.isFinishing()) {
					loading.show();
				}
			}
		});
	}

	public void _closeLoading(Activity act) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				// Cleared so the next _showLoading builds a fresh dialog.
				loading = null;
			}
		});
	}

	private Map<String, String> params(String uid, String key) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("key", key);
		params.put("pro", pro);
		// Every request carries all three device ids, whatever the endpoint.
		params.put("uido", getUUIDO());
		params.put("uido2", getUUIDO2());
		params.put("uidp", getUUIDP());
		return params;
	}

	private interface Result {
		void ok(JSONObject json);

		void error(int code, String msg);
	}

	/**
	 * Posts off the main thread; ret 0 goes to ok, anything else to error, both on the activity's
	 * UI thread.
	 */
	private void call(final Activity act, final String path, final Map<String, String> params, final Result result) {
		new Thread(new Runnable() {
			public void run() {
				// A blocking network call, so it runs on its own thread; a failed request gives
				// "".
				String res = HttpGet.post(HOST + path, params);
				int code = -1;
				String msg = "网络错误";
				JSONObject json = null;
				try {
					// An empty or non-JSON reply throws here and leaves ret at -1 with the
					// network-error text; a JSON reply without ret also ends as -1 with that text.
					json = new JSONObject(res);
					code = json.getInt("ret");
					msg = json.optString("msg", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into finals so the UI-thread runnable can capture them.
				final JSONObject reply = json;
				final int ret = code;
				final String text = msg;
				act.runOnUiThread(new Runnable() {
					public void run() {
						if (ret == 0) {
							result.ok(reply);
						} else {
							result.error(ret, text);
						}
					}
				});
			}
		}).start();
	}

	public interface OnLoginListener {
		void OnSuccess(JSONObject data);

		void OnError(int code, String msg);
	}

	public interface OnPayListener {
		void OnSuccess(String message);

		void OnError(int code, String msg);
	}
}
