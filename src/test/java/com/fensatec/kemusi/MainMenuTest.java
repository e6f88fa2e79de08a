/*
 * Tests the main menu. Each tile or menu item must start QuestionActivity with its sub_type or
 * open its own screen. The tests read those intents from the application's queue instead of
 * launching them. Saved order progress, favourite and wrong lists, VIP state and the rating flag
 * are set through QuestionUtils, loginVip and settings before the menu is built or tapped.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;
import com.fensatec.utils.QuestionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MainMenuTest extends AppTestBase {

	/**
	 * Sends a raw down and up at (5, 5) instead of performClick, so code that listens to touch
	 * events runs. It then advances the main looper clock by 2 s in 100 ms steps, so delayed posts
	 * complete.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void orderedTileOpensPracticeAtTheStart() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(a.findViewById(R.id.kemuyi_order));
		Intent i = nextStarted();
		assertEquals(QuestionActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("sub_type", 0));
	}

	@Test
	public void orderedTileOffersToContinueOrRestart() {
		// Saves question 7 as the current place for type 2 and calls orderQuesAnswer, so the
		// ordered tile now asks whether to continue.
		QuestionUtils.setCurrentQid(2, 7);
		QuestionUtils.orderQuesAnswer(2, true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(a.findViewById(R.id.kemuyi_order));
		assertEquals("您上次练习到第7题，是否接着练习？", dialogText(latestDialog()));
		click(latestDialog(), R.id.exit);
		assertEquals(7, nextStarted().getIntExtra("qid", -1));

		tap(a.findViewById(R.id.kemuyi_order));
		// Restart resets the place to 0 and also the c4_order_wrong count.
		click(latestDialog(), R.id.close);
		assertEquals(0, nextStarted().getIntExtra("qid", -1));
		assertEquals(0, QuestionUtils.getCurrentQid(2));
		assertEquals(0, settings().getInt("c4_order_wrong", -1));
	}

	@Test
	public void tilesOpenTheirModesAndEmptyListsToast() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(a.findViewById(R.id.kemuyi_favourite));
		assertEquals("你还没有收藏题目", toast());
		tap(a.findViewById(R.id.kemuyi_wrong));
		assertEquals("你还没答错题目", toast());
		// Neither empty list started an activity.
		assertEquals(null, nextStarted());

		// One favourite and one wrong answer make both lists non-empty, so every tile now starts
		// QuestionActivity.
		QuestionUtils.c4Favorite(4, true);
		QuestionUtils.answerRecord(2, 4, false);
		int[][] tiles = {{R.id.kemuyi_rand, 2}, {R.id.kemuyi_favourite, 3}, {R.id.kemuyi_test, 4}, {R.id.kemuyi_wrong, 5}};
		for (int[] t : tiles) {
			tap(a.findViewById(t[0]));
			assertEquals(t[1], nextStarted().getIntExtra("sub_type", 0));
		}
		int[][] menus = {{R.id.kemu_6, 6}, {R.id.kemu_7, 7}, {R.id.kemu_8, 8}};
		for (int[] m : menus) {
			click(a, m[0]);
			assertEquals(m[1], nextStarted().getIntExtra("sub_type", 0));
		}
		click(a, R.id.test_record);
		assertEquals(TestRecordActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(a, R.id.about);
		assertEquals(ReportActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(a, R.id.beian);
		// The beian link starts an intent with a URL but no component, which nextStarted would
		// skip, so it is read from the activity's shadow.
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals("https://beian.miit.gov.cn", web.getDataString());
	}

	@Test
	public void privacyPageOpensAndGoesBack() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(a, R.id.privacy);
		Intent i = nextStarted();
		assertEquals(PrivacyActivity.class.getName(), i.getComponent().getClassName());
		PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class, i).setup().get();
		click(p, R.id.back);
		assertTrue(p.isFinishing());
	}

	@Test
	public void meEntryOnlyForVip() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.me).getVisibility());
		// Login runs with this menu as host, and only a menu built after the login shows the
		// entry.
		loginVip(a, 30);
		MainActivity vip = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, vip.findViewById(R.id.me).getVisibility());
		click(vip, R.id.me);
		assertEquals(MeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void exitButtonClosesTheDoorsThenAsksWithTheRatingButtonWhenConfigured() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The opening (posted by a real 500 ms Timer) would replace a closing still under way.
		waitFor(() -> a.findViewById(R.id.main_enter_left).getAnimation() != null);
		// Lets the opening run its course before the exit click starts the closing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		click(a, R.id.exit_btn);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("退出应用", ((android.widget.TextView) latestDialog().findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, latestDialog().findViewById(R.id.good).getVisibility());
		click(latestDialog(), R.id.close);
		assertTrue(!a.isFinishing());

		settings().setBoolean("good", true);
		// The back key opens the same dialog, now with the rating button because good is true.
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.good).getVisibility());
		click(latestDialog(), R.id.exit);
		assertTrue(a.isFinishing());
	}
}
