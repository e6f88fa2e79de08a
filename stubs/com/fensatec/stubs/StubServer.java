/*
 * Serves every route from one handler on a daemon thread pool. handle reads the form body,
 * dispatches on the path and always closes the exchange. start must run before url, stop or any
 * request. Tests read or change the public config, reports and audioRequests while requests run.
 * Any other path, including a media path that misses the pattern, gets a 404.
 */
package com.fensatec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers, which can't be had: one small HTTP server on 127.0.0.1 that
 * serves the config server (/api/kemusi/config), the feedback server (/api/report/report), the
 * speech server (/api/app/speekvo), the media server (/question/c4/{voice}/{speed}/{id}.mp3) and
 * the pay server with its billing (/api/app/cfg, /api/app/login, /api/app/zhuxiao,
 * /api/app/order). Speech and media answers are tones rendered as WAV, not speech. Billing
 * answers unpaid: only a test's own call to markPaid makes an account a VIP.
 */
public class StubServer {
	/** The config it answers, from the app's own defaults; a test may change a value. */
	public final Map<String, Object> config = new ConcurrentHashMap<String, Object>();
	/** The feedback reports it was sent, oldest first. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The requests the speech and media servers were sent: their params, or the media path. */
	public final List<String> audioRequests = Collections.synchronizedList(new ArrayList<String>());
	/** Plan prices: month, quarter, year. */
	public double[] prices = {30, 80, 268};

	/** Accounts by uid, to the end of their VIP in ms (0 for an account that never paid). */
	private final Map<String, Long> accounts = new ConcurrentHashMap<String, Long>();
	private static final Pattern MEDIA = Pattern.compile("/question/c4/(\\d+)/(\\d+)/([0-9a-zA-Z]+)\\.mp3");
	private HttpServer server;

	public StubServer() {
		config.put("num", 100);
		config.put("anum", 100);
		config.put("wnum", 500);
		config.put("tnum", 5);
		config.put("to", 1);
		config.put("ato", 1);
		config.put("rest", 10);
		config.put("restt", 10);
		for (String key : new String[]{"sou", "pver", "pmust", "mfix", "good", "ht", "np"}) {
			config.put(key, 0);
		}
		config.put("msg", "");
	}

	public StubServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL to put in the system property api.host. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Billing's answer for this uid becomes paid, and the account a VIP for that many days. */
	public void markPaid(String uid, int days) {
		accounts.put(uid, System.currentTimeMillis() + days * 86400000L);
	}

	public boolean hasAccount(String uid) {
		return accounts.containsKey(uid);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = form(ex);
		try {
			switch (path) {
				case "/api/kemusi/config":
					json(ex, toJson(config));
					return;
				case "/api/report/report":
					if (empty(p.get("report"))) {
						json(ex, "{\"ret\":1,\"msg\":\"反馈内容不能为空\"}");
					} else {
						reports.add(p);
						json(ex, "{\"ret\":0}");
					}
					return;
				case "/api/app/speekvo":
					audioRequests.add(p.toString());
					if (empty(p.get("text")) || empty(p.get("key"))) {
						json(ex, "{\"ret\":1,\"msg\":\"参数错误\"}");
					} else {
						send(ex, 200, "audio/wav", wav(p.get("text").length(), number(p.get("speed"), 5)));
					}
					return;
				case "/api/app/cfg":
					json(ex, empty(p.get("pro")) ? "{\"ret\":1,\"msg\":\"参数错误\"}"
							: "{\"ret\":0,\"data\":[" + prices[0] + "," + prices[1] + "," + prices[2] + "]}");
					return;
				case "/api/app/login":
					json(ex, login(p.get("uid")));
					return;
				case "/api/app/zhuxiao":
					json(ex, accounts.remove(String.valueOf(p.get("uid"))) != null ? "{\"ret\":0}"
							: "{\"ret\":1,\"msg\":\"帐号不存在\"}");
					return;
				case "/api/app/order":
					Long end = accounts.get(String.valueOf(p.get("uid")));
					json(ex, end != null && end > System.currentTimeMillis() ? "{\"ret\":0,\"msg\":\"支付成功，\"}"
							: "{\"ret\":1,\"msg\":\"未支付\"}");
					return;
				default:
					Matcher m = MEDIA.matcher(path);
					if (m.matches()) {
						audioRequests.add(path);
						send(ex, 200, "audio/wav", wav(m.group(3).length(), number(m.group(2), 5)));
					} else {
						send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					}
			}
		} finally {
			ex.close();
		}
	}

	/** An unknown or empty uid gets a new account; the reply names its VIP state. */
	private String login(String uid) {
		if (empty(uid) || !accounts.containsKey(uid)) {
			uid = UUID.randomUUID().toString().replace("-", "");
			accounts.put(uid, 0L);
		}
		long end = accounts.get(uid);
		long left = end - System.currentTimeMillis();
		String vip = end == 0 ? "" : ",\"vend\":" + end / 1000;
		return "{\"ret\":0,\"uid\":\"" + uid + "\",\"vip\":" + (left > 0 ? 1 : 0) + ",\"vday\":"
				+ (left > 0 ? (left + 86399999L) / 86400000L : 0) + vip + "}";
	}

	/** A tone of 60 ms a character at speed 5, shorter at a higher speed, as 8 kHz 8-bit WAV. */
	static byte[] wav(int chars, int speed) {
		int rate = 8000;
		int samples = (int) Math.min(60L * rate, 60L * chars * 5 / Math.max(1, speed) * rate / 1000);
		byte[] out = new byte[44 + samples];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes())
				.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(samples);
		for (int i = 0; i < samples; i++) {
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
		}
		return out;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static int number(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static String toJson(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : new HashMap<String, Object>(map).entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			Object v = e.getValue();
			sb.append('"').append(e.getKey()).append("\":");
			sb.append(v instanceof Number ? v.toString() : "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return sb.append('}').toString();
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
