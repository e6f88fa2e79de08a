/*
 * Shows the policy and the terms in a dialog that can't be cancelled. When consent is asked for,
 * it stores that consent in the settings under a key that carries a hash of the shipped policy
 * text. initVer must run before show or showHuiyuan so the key reflects the current text, and
 * refusing ends the calling screen.
 */
package com.fensatec.kemusi;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fensatec.carkemusi.R;
import com.fensatec.utils.SettingManager;

/**
 * The privacy policy and membership terms dialogs. ver follows the shipped policy text, so a
 * changed text asks for consent again.
 */
public class Privacy {
	public static String ver = "";

	public static void initVer(ZSafeActivity act) {
		// Hex of the text's String.hashCode, so almost any change to the text gives another key
		// and an older consent no longer matches.
		ver = Integer.toHexString(act.getString(R.string.privacy_text).hashCode());
	}

	public static void show(ZSafeActivity act, boolean ask, OnPrivacyListener listener) {
		dialog(act, ask, R.string.privacy_title, R.string.privacy_text, "privacy" + ver, listener);
	}

	public static void showHuiyuan(ZSafeActivity act, boolean ask, OnPrivacyListener listener) {
		// Its key also uses the policy text's hash, so consent to the terms is asked again
		// whenever the policy text changes.
		dialog(act, ask, R.string.huiyuan_title, R.string.huiyuan_text, "huiyuan" + ver, listener);
	}

	/**
	 * With ask, 同意 stores the consent under key and goes on, 不同意 closes the screen; without,
	 * the text is only shown.
	 */
	private static void dialog(final ZSafeActivity act, boolean ask, int title, int text, final String key, final OnPrivacyListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle(title).setMessage(text);
		if (ask) {
			builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SettingManager.instance().setBoolean(key, true);
					if (listener != null) {
						listener.onCallback();
					}
				}
			});
			builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Marked safe so ZSafeActivity's onStop shows no background toast for this
					// exit.
					act.safe = true;
					act.finish();
				}
			});
		} else {
			builder.setPositiveButton("关闭", null);
		}
		AlertDialog dialog = builder.create();
		// Without cancel, neither back nor a touch outside can close the dialog, so the user must
		// pick a button.
		dialog.setCancelable(false);
		dialog.show();
	}

	public interface OnPrivacyListener {
		void onCallback();
	}
}
