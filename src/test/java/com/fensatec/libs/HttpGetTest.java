/*
 * Exercises HttpGet and the code built on it against the stub server. It covers URL redirection
 * through api.host, form posts, downloads to files, PayUtils login replies and FileLoaderUtils
 * caching. Every host is rewritten to the stub server, so the hosts in the URLs only carry their
 * paths. Stopping the server mid-test shows what each call gives when the connection fails.
 */
package com.fensatec.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensatec.AppTestBase;
import com.fensatec.kemusi.PrivacyActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class HttpGetTest extends AppTestBase {

	@Test
	public void apiHostReplacesSchemeAndHostAndKeepsThePath() {
		// While api.host holds the stub server's URL, only the path survives. Once api.host is
		// cleared, target returns the URL unchanged.
		assertEquals(server.url() + "/api/app/cfg", HttpGet.target("https://api.pay.example/api/app/cfg"));
		System.clearProperty("api.host");
		assertEquals("https://api.pay.example/api/app/cfg", HttpGet.target("https://api.pay.example/api/app/cfg"));
	}

	@Test
	public void postSendsTheFormAndFailsToAnEmptyReply() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("report", "a&b=c 中文");
		// Reserved characters and Chinese arrive intact, so the form survives encoding and
		// decoding. With the server stopped, the reply is an empty string, not an exception.
		assertEquals("{\"ret\":0}", HttpGet.post("https://x.example/api/report/report", p));
		assertEquals("a&b=c 中文", server.reports.get(0).get("report"));
		server.stop();
		assertEquals("", HttpGet.post("https://x.example/api/report/report", p));
	}

	@Test
	public void downloadsKeepOnlyCompleteOkReplies() throws Exception {
		File dir = Files.createTempDirectory("down").toFile();
		File ok = new File(dir, "a.mp3");
		assertTrue(HttpGet.getToDown("https://m.example/question/c4/0/5/abc.mp3", ok.getPath()));
		// The stub answers WAV bytes under an .mp3 name. A 404 returns false and leaves no file,
		// while a 200 carrying an error JSON (speekvo with no params) is still saved.
		assertEquals("RIFF", new String(Files.readAllBytes(ok.toPath()), 0, 4));
		File missing = new File(dir, "b.mp3");
		assertFalse(HttpGet.getToDown("https://m.example/nothing.mp3", missing.getPath()));
		assertFalse(missing.exists());
		File json = new File(dir, "c.mp3");
		assertTrue(HttpGet.postToDown("https://s.example/api/app/speekvo", new HashMap<String, String>(), json.getPath()));
		assertEquals(1, new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8")).getInt("ret"));
	}

	@Test
	public void loginErrorsReachTheListener() {
		PrivacyActivity host = start(PrivacyActivity.class);
		// A one-slot array, so the listener can set the code from inside its callbacks.
		int[] code = {0};
		PayUtils.OnLoginListener l = new PayUtils.OnLoginListener() {
			public void OnSuccess(JSONObject data) {
				code[0] = 1;
			}

			public void OnError(int c, String msg) {
				code[0] = c;
			}
		};
		PayUtils.getInstance().zhuxiao(host, "nobody", "k", l);
		waitFor(() -> code[0] != 0);
		// zhuxiao for an unknown uid fails with the server's ret 1. Login with the server down
		// gives -1, caches no UUID and grants no VIP.
		assertEquals(1, code[0]);
		code[0] = 0;
		server.stop();
		PayUtils.getInstance().login(host, "", "k", l);
		waitFor(() -> code[0] != 0);
		assertEquals(-1, code[0]);
		assertEquals("", PayUtils.getInstance().getUUIDCache());
		assertFalse(PayUtils.getInstance().hasVip());
	}

	@Test
	public void fileLoaderDownloadsOnceThenReusesTheCache() {
		PrivacyActivity host = start(PrivacyActivity.class);
		com.fensatec.utils.CacheUtils.initImageLoaderCache(host);
		com.fensatec.utils.FileLoaderUtils.init(host, 2, 30000);
		String[] result = new String[1];
		com.fensatec.utils.FileLoaderUtils.OnFileLoadListener l = new com.fensatec.utils.FileLoaderUtils.OnFileLoadListener() {
			public void OnSuccess(String path, boolean isCache) {
				result[0] = path + "|" + isCache;
			}

			public void OnLoading() {
			}

			public void OnError(String msg) {
				result[0] = "error";
			}
		};
		String url = "https://m.example/question/c4/0/5/abcd.mp3";
		com.fensatec.utils.FileLoaderUtils.get(url, l, false, "");
		waitFor(() -> result[0] != null);
		assertTrue(result[0].endsWith(".mp3|false"));
		String path = result[0].split("[|]")[0];
		assertTrue(new File(path).isFile());
		result[0] = null;
		com.fensatec.utils.FileLoaderUtils.get(url, l, false, "");
		// No waitFor here: a cached file is reported at once with isCache true, and the server
		// still saw only one request.
		assertEquals(path + "|true", result[0]);
		assertEquals(1, server.audioRequests.size());
		result[0] = null;
		com.fensatec.utils.FileLoaderUtils.get("https://m.example/none.gif", l, false, "");
		waitFor(() -> result[0] != null);
		// A 404 reaches OnError.
		assertEquals("error", result[0]);
	}
}
