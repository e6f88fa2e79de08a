/*
 * Builds info's reply from the given Context; a version it cannot read stays empty.
 */
package com.fensatec.stubs;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libsoutil behind com.fensatec.soutil.soutil, which can't be had:
 * a Robolectric shadow. The library is not loaded, and info answers from the Context it is given
 * in the form the callers split: the package name, "|", the version name.
 */
@Implements(className = "com.fensatec.soutil.soutil")
public class ShadowSoutil {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static String info(Object dic) {
		Context ctx = (Context) dic;
		String version = "";
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ctx.getPackageName() + "|" + version;
	}
}
