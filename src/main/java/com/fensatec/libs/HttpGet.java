/*
 * Opens connections with fixed timeouts, optionally pointed at another host, and moves reply
 * bodies into memory or files. post and postToDown send a form body through send, while getToDown
 * only opens the URL. All three hand the connection to copy, which checks the status and length
 * and always disconnects. Errors never escape: callers get "" or false.
 */
package com.fensatec.libs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls. The system property api.host (e.g. http://127.0.0.1:8901), when set, replaces
 * the scheme and host of every URL and keeps its path.
 */
public class HttpGet {
	/**
	 * Milliseconds, applied both to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	static String target(String url) {
		String host = System.getProperty("api.host", "");
		if (host.length() == 0) {
			return url;
		}
		// Finds the first slash after the scheme: for a URL whose path is /api/x, that path is
		// kept and the configured host is put before it; a URL with no path gives the host alone.
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return host + (path < 0 ? "" : url.substring(path));
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(target(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static HttpURLConnection send(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// A null value is sent as an empty field, and pairs follow the map's iteration order.
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		byte[] data = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Closing the stream finishes the body; the exchange completes when copy asks for the
		// response code.
		try (OutputStream out = conn.getOutputStream()) {
			out.write(data);
		}
		return conn;
	}

	/**
	 * Copies the whole body to out; false when the reply is not a 200 or ends early.
	 */
	private static boolean copy(HttpURLConnection conn, OutputStream out) throws IOException {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// This is -1 when the server names no length, and then any amount read counts as
			// whole; with a length of 1000 and only 600 bytes read, the copy reports false.
			long expected = conn.getContentLengthLong();
			long total = 0;
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					total += n;
				}
			}
			return expected < 0 || expected == total;
		} finally {
			// Runs on every path, including a non-200 reply and a thrown read error.
			conn.disconnect();
		}
	}

	private static boolean toFile(HttpURLConnection conn, String path) throws IOException {
		// Written beside the target and renamed only after a full copy, so a partly fetched body
		// never appears at path.
		File tmp = new File(path + ".part");
		boolean ok;
		try (OutputStream out = new FileOutputStream(tmp)) {
			ok = copy(conn, out);
		}
		ok = ok && tmp.renameTo(new File(path));
		if (!ok) {
			// A failed or short download leaves no partial file behind.
			tmp.delete();
		}
		return ok;
	}

	/**
	 * Posts the map form-encoded and returns the reply body, or "" when the request fails.
	 */
	public static String post(String url, Map<String, String> params) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (copy(send(url, params), out)) {
				return out.toString("UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean postToDown(String url, Map<String, String> params, String path) {
		try {
			return toFile(send(url, params), path);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean getToDown(String url, String path) {
		try {
			return toFile(open(url), path);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
