/*
 * Computes a lowercase hex MD5 of byte data and uses it to compare the app's signing certificate
 * with an expected key.
 */
package com.fensatec.kemusi;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SUtil {
	// Exits the process when the signing certificate's MD5 differs from the expected one
	public static void check(Activity activity, String rawKey) {
		// Any exception, such as a null rawKey, is only printed, and the process keeps running.
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is compared.
			Signature sign = packageInfo.signatures[0];
			final String key = MD5(sign.toByteArray());
			if (key.toUpperCase().equals(rawKey.toUpperCase()) == false) {
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String MD5(byte[] byteStr) {
		StringBuffer md5StrBuff = new StringBuffer();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(byteStr);
			byte[] byteArray = messageDigest.digest();
			// Each byte becomes two lowercase hex digits, so 0x0A gives 0a and a full digest gives
			// 32 characters. If MD5 is unavailable, the empty string is returned.
			for (int i = 0; i < byteArray.length; i++) {
				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
					md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
				} else {
					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5StrBuff.toString();
	}
}
