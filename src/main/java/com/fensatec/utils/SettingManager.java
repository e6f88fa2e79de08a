/*
 * Keeps app settings in one private SharedPreferences file, named after the package plus
 * "_settings", behind a process-wide singleton. init must run before instance() is used, because
 * every getter and setter goes through sp. Getters return the given default when a key is absent.
 */
package com.fensatec.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Everything the screens keep, in the app's SharedPreferences under the keys the code names.
 * Writes are committed at once, so a value set just before the process ends (the crash log) stays.
 */
public class SettingManager {
	/**
	 * Null until the first init call; each later init replaces it with a new one.
	 */
	private static SettingManager instance = null;
	private SharedPreferences sp;

	public static void init(Context ctx) {
		// Bound again on every call, so it always follows the running application.
		instance = new SettingManager();
		instance.sp = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName() + "_settings", Context.MODE_PRIVATE);
	}

	public static SettingManager instance() {
		return instance;
	}

	public int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public void setInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public void setBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public void setString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
