/*
 * A lazily made single instance that keeps the application context passed to init, so it holds no
 * activity in memory.
 */
package com.fensatec.libs;

import android.content.Context;

public class SoundManager {
	private static SoundManager instance = null;
	private Context context;

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void init(Context ctx) {
		context = ctx.getApplicationContext();
	}
}
