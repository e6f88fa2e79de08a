/*
 * init sets up a fixed thread pool once and a main-thread handler. get then either answers from a
 * file already on disk or downloads the file through HttpGet.getToDown on the pool and posts the
 * outcome to the main thread. init must come before get.
 */
package com.fensatec.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fensatec.libs.CryptTool;
import com.fensatec.libs.HttpGet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files into the cache on a small pool of threads and reports on the main thread.
 */
public class FileLoaderUtils {
	private static ExecutorService pool = null;
	private static Handler main = null;

	public static void init(Context ctx, int threads, int timeout) {
		if (pool == null) {
			// Made only on the first init, so later calls keep the first pool and its thread
			// count.
			pool = Executors.newFixedThreadPool(threads);
		}
		main = new Handler(Looper.getMainLooper());
	}

	/**
	 * Fetches url into path, or into the cache under the MD5 of the url when path is empty. A file
	 * already there is reused unless refresh is set.
	 */
	public static void get(final String url, final OnFileLoadListener listener, boolean refresh, String path) {
		if (StringUtils.isEmpty(path)) {
			String name = url.substring(url.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			// The default name is the MD5 of the url plus the extension of its last segment, so a
			// url ending in /a/b.png caches as that hash followed by .png.
			path = CacheUtils.image_loader_cache_path + "/" + CryptTool.getInstance().MD5(url) + (dot < 0 ? "" : name.substring(dot));
		}
		final String file = path;
		if (!refresh && FileUtils.isFileExist(file)) {
			// A cache hit calls back at once on the caller's thread, with isCache true and no
			// OnLoading.
			listener.OnSuccess(file, true);
			return;
		}
		// OnLoading runs on the caller's thread before the download is queued.
		listener.OnLoading();
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// Writes through a .part file, so with refresh an existing copy stays until the
				// new one is complete.
				final boolean ok = HttpGet.getToDown(url, file);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							listener.OnSuccess(file, false);
						} else {
							listener.OnError("download failed: " + url);
						}
					}
				});
			}
		});
	}

	/**
	 * The app's own strings are hidden behind this; no decoder is written here, so the characters
	 * come back as they are.
	 */
	public static String decodeClass(char[] chars, int n) {
		return new String(chars);
	}

	public interface OnFileLoadListener {
		void OnSuccess(String path, boolean isCache);

		void OnLoading();

		void OnError(String msg);
	}
}
