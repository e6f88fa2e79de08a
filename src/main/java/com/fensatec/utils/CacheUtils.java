/*
 * Creates the cache folders; initImageLoaderCache must run before FileLoaderUtils.get builds a
 * default path from image_loader_cache_path.
 */
package com.fensatec.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own cache folders. image_loader_cache_path holds downloads and the read-aloud audio.
 */
public class CacheUtils {
	public static String image_loader_cache_path = null;

	public static void init(Context ctx) {
		ctx.getCacheDir().mkdirs();
	}

	public static void initImageLoaderCache(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "image_loader");
		dir.mkdirs();
		// The absolute path, used as the prefix for cached file names.
		image_loader_cache_path = dir.getAbsolutePath();
	}
}
