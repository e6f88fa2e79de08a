/*
 * Finds the manifest permissions that are not yet granted. If there are any, it asks for them
 * through a hidden fragment added to the activity; the fragment's result callback removes the
 * fragment and tells the listener whether every permission was granted. With nothing missing, the
 * listener hears true at once and no dialog appears. getImei reads the device id only when the
 * phone-state permission is held.
 */
package com.fensatec.kemusi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks at run time for the permissions that the manifest declares and that are not granted yet.
 */
public class PermissionsUtil {

	public void getPermissions(FragmentActivity act, OnListener listener) {
		List<String> missing = new ArrayList<String>();
		try {
			PackageManager pm = act.getPackageManager();
			PackageInfo info = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_PERMISSIONS);
			// Normal permissions are granted at install, so what is missing is the dangerous ones.
			for (String name : info.requestedPermissions == null ? new String[0] : info.requestedPermissions) {
				if (ContextCompat.checkSelfPermission(act, name) != PackageManager.PERMISSION_GRANTED) {
					missing.add(name);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package can't be read, the list stays empty and the caller is told true.
			e.printStackTrace();
		}
		if (missing.isEmpty()) {
			listener.onCallback(true);
			return;
		}
		// LogoActivity has no result callback of its own, so a headless fragment takes the answer.
		Asker asker = new Asker();
		asker.listener = listener;
		act.getSupportFragmentManager().beginTransaction().add(asker, "permissions").commit();
		// Runs the add now so the fragment is attached, since requestPermissions on a fragment
		// that is not yet attached throws.
		act.getSupportFragmentManager().executePendingTransactions();
		asker.requestPermissions(missing.toArray(new String[0]), 1);
	}

	/** The device id where the permission is given, else "". */
	public static String getImei(Activity act) {
		try {
			if (ContextCompat.checkSelfPermission(act, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				String id = ((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				return id == null ? "" : id;
			}
		} catch (Exception e) {
			// A missing telephony service or a refused read ends here, and the method returns "".
			e.printStackTrace();
		}
		return "";
	}

	public static class Asker extends Fragment {
		OnListener listener;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// An empty result, as when the request is interrupted, counts as refused; otherwise a
			// single denial makes the answer false.
			boolean all = grantResults.length > 0;
			for (int result : grantResults) {
				all &= result == PackageManager.PERMISSION_GRANTED;
			}
			// Allows state loss because the answer can arrive after the activity saved its state,
			// where a plain commit would throw.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (listener != null) {
				listener.onCallback(all);
			}
		}
	}

	public interface OnListener {
		void onCallback(boolean get);
	}
}
