/*
 * Drives the question screen's read-aloud buttons against the stub server. It checks which request
 * fetches the audio, that the reply is cached and replayed, that each reading counts in unum, and
 * which dialog shows. Each test starts QuestionActivity on subject 2 and calls cached to register
 * the current question's audio with Robolectric's player. It then taps a button and waits for the
 * player to reach STARTED or for the server's audioRequests to grow. Requests go wherever the
 * system property api.host points, and one test points it at a second server.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;
import com.fensatec.libs.CryptTool;
import com.fensatec.utils.CacheUtils;
import com.fensatec.utils.QuestionUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class ReadAloudTest extends AppTestBase {

	@Before
	public void noGuide() {
		settings().setBoolean("has_show_ques_tips", true);
	}

	/**
	 * Reads the activity's private mPlayer by reflection. The result may be null, which
	 * waitPlaying allows.
	 */
	private static MediaPlayer player(QuestionActivity a) throws Exception {
		java.lang.reflect.Field f = QuestionActivity.class.getDeclaredField("mPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(a);
	}

	/** The cache file of the current question: voice, speed 5, MD5 of its text. */
	private static String cached(QuestionActivity a) {
		String md5 = CryptTool.getInstance().MD5(QuestionUtils.c4GetSpeekText(a, a.getQid()));
		String path = CacheUtils.image_loader_cache_path + "/05" + md5 + ".mp3";
		// Robolectric's shadow player only plays a data source it has media info for; this one
		// lasts 1000 ms and prepares with no delay. It must name the question on screen, so tests
		// call cached again after menu_next.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return path;
	}

	private static void waitPlaying(QuestionActivity a) {
		waitFor(() -> {
			try {
				return player(a) != null && shadowOf(player(a)).getState() == ShadowMediaPlayer.State.STARTED;
			} catch (Exception e) {
				// Reflection errors are rethrown unchecked, so a bad field name fails the test
				// instead of reading as not playing.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void soundButtonFetchesCachesAndPlaysTheQuestion() throws Exception {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		String path = cached(a);
		click(a, R.id.menu_sound);
		// The first tap shows the reading tip, whose 100 matches the num the stub server's config
		// sends.
		assertEquals("一共有100次朗读题目次数！", dialogText(latestDialog()));
		waitPlaying(a);
		assertTrue(new File(path).isFile());
		assertEquals(1, server.audioRequests.size());
		assertTrue(server.audioRequests.get(0).contains("text=" + QuestionUtils.c4GetSpeekText(a, 1)));
		// unum counts readings: 1 now and 2 after the replay below. The server sees only one
		// request, so a play from the cache still counts.
		assertEquals(1, settings().getInt("unum", 0));

		click(a, R.id.menu_sound); // stops
		click(a, R.id.menu_sound); // plays the cached file
		waitPlaying(a);
		assertEquals(1, server.audioRequests.size());
		assertEquals(2, settings().getInt("unum", 0));
	}

	@Test
	public void anErrorReplyIsNotKeptSoTheNextTapAsksAgain() throws Exception {
		settings().setBoolean("tippay", true);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		cached(a);
		AtomicInteger errors = new AtomicInteger();
		// Port 0 lets the system pick a free port. This server answers every request with status
		// 200 and an error JSON instead of audio.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			byte[] body = "{\"ret\":1,\"msg\":\"busy\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			errors.incrementAndGet();
		});
		busy.start();
		System.setProperty("api.host", "http://127.0.0.1:" + busy.getAddress().getPort());
		click(a, R.id.menu_sound);
		waitFor(() -> errors.get() == 1);
		// Gives the app time to finish with the error reply before its server goes away.
		Thread.sleep(500);
		busy.stop(0);
		System.setProperty("api.host", server.url());
		click(a, R.id.menu_sound);
		waitPlaying(a);
		// The stub server got the request, so the error reply was not kept as the question's audio
		// file.
		assertEquals(1, server.audioRequests.size());
	}

	@Test
	public void autoReadTurnedOnWhileMutedReadsTheNextPageWithItsTip() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// With the music stream at volume 0, turning auto-read on must not fetch anything yet.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		click(a, R.id.menu_auto_sound);
		assertEquals(0, server.audioRequests.size());
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		click(a, R.id.menu_next);
		// Registered only after menu_next, because cached uses the question now on screen.
		cached(a);
		waitFor(() -> server.audioRequests.size() == 1);
		assertEquals("一共有100次朗读题目次数！", dialogText(latestDialog()));
	}

	@Test
	public void configSouTakesAudioFromTheMediaServer() {
		settings().setInt("sou", 1);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		String path = cached(a);
		click(a, R.id.menu_sound);
		waitFor(() -> new File(path).isFile());
		// With sou 1 the audio comes from the media path for voice 0 and speed 5, not from the
		// speech API's form post.
		assertTrue(server.audioRequests.get(0).startsWith("/question/c4/0/5/"));
	}

	@Test
	public void usedUpReadingQuotaShowsThePayDialog() {
		// The quota num 2 is already used twice (unum 2), so auto-read shows the pay dialog and
		// fetches nothing. Its exit button opens an activity with the extra sou set.
		settings().setInt("num", 2);
		settings().setInt("unum", 2);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		click(a, R.id.menu_auto_sound);
		assertEquals("赠送朗读次数用完啦，是否开通使用？", dialogText(latestDialog()));
		click(latestDialog(), R.id.exit);
		assertTrue(nextStarted().getBooleanExtra("sou", false));
		assertEquals(0, server.audioRequests.size());
	}

	@Test
	public void autoReadReadsEachNewPage() throws Exception {
		settings().setBoolean("tippay", true);
		android.media.AudioManager am = (android.media.AudioManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.AUDIO_SERVICE);
		am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		cached(a);
		click(a, R.id.menu_auto_sound);
		// Auto-read is kept in the auto_sound setting, and each new page brings exactly one more
		// request.
		assertTrue(settings().getBoolean("auto_sound", false));
		waitFor(() -> server.audioRequests.size() == 1);
		click(a, R.id.menu_next);
		cached(a);
		waitFor(() -> server.audioRequests.size() == 2);
	}
}
