/*
 * Tests behaviour shared by all screens. These are the toast shown when the app goes to the
 * background, the idle timeout that closes every screen after saving the current practice, and the
 * loading overlay. Activity controllers drive the lifecycle steps directly, so pause and stop
 * happen without a real home press.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ZSafeActivity's background toast, ZwActivity's idle timeout, BaseActivity's loading overlay. */
public class AppWideTest extends AppTestBase {

	@Test
	public void homeShowsTheBackgroundToastButALeaveThroughAButtonDoesNot() {
		ActivityController<PrivacyActivity> c = Robolectric.buildActivity(PrivacyActivity.class).setup();
		// Pausing and stopping without leaving through a button counts as going to the background
		// and shows the toast.
		c.pause().stop();
		assertEquals("应用已切换到后台运行", toast());
		// Clears the recorded toasts, so the null check below sees only toasts from the button
		// exit.
		ShadowToast.reset();
		c.start().resume();
		click(c.get(), R.id.back);
		c.pause().stop();
		assertTrue(c.get().isFinishing());
		assertNull(toast());
	}

	@Test
	public void idleTimeoutSavesPracticeClosesAllAndTheMainMenuResumesIt() throws Exception {
		settings().setInt("mfix", 30);
		settings().setBoolean("has_show_ques_tips", true);
		settings().setBoolean("rnext", false);
		MainActivity main = start(MainActivity.class);
		ActivityController<QuestionActivity> c = Robolectric.buildActivity(QuestionActivity.class,
				new android.content.Intent().putExtra("type", 2).putExtra("sub_type", 6)).setup();
		QuestionActivity q = c.get();
		click(q, R.id.menu_next);
		click(q, R.id.menu_next);
		int qid = q.getQid();
		// After the pause the test allows up to 45 s of real time for both screens to finish. Then
		// mfixex must hold the question reached, qid 2.
		c.pause();
		waitFor(() -> q.isFinishing() && main.isFinishing(), 45000);
		assertTrue(settings().getString("mfixex", "").contains("\"qid\":2"));

		MainActivity next = start(MainActivity.class);
		assertEquals("您上一次正在练习中，\n是否继续上一次练习？", dialogText(latestDialog()));
		click(latestDialog(), R.id.exit);
		// The resume dialog's exit starts the practice again. Building it from that recorded
		// intent restores the qid, and the saved session is then cleared to an empty string.
		QuestionActivity resumed = Robolectric.buildActivity(QuestionActivity.class, nextStarted()).setup().get();
		assertEquals(qid, resumed.getQid());
		int judges = com.fensatec.utils.QuestionUtils.c4getTypeIds(resumed, 1).size();
		assertEquals("科目四判断题（共" + judges + "题）", ((android.widget.TextView) resumed.findViewById(R.id.act_title)).getText().toString());
		assertEquals("", settings().getString("mfixex", "x"));
		assertTrue(next != null);
	}

	@Test
	public void loadingOverlayShowsOnceAndHides() {
		TestRecordActivity a = start(TestRecordActivity.class, "type", 2);
		// Two shows and one hide leave the overlay GONE, so nested show calls are not counted.
		a.showLoading();
		a.showLoading();
		View spinner = a.findViewById(R.id.imageView);
		View overlay = (View) spinner.getParent();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		a.hideLoading();
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
