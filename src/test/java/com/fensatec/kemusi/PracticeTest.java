/*
 * Tests the question screen for type 2 in each sub_type mode. It covers answering through the
 * views a user taps, and keeping place, selections and wrong answers in QuestionUtils. It also
 * covers navigation, favourites, settings, the 50-question mock exam with its scores and records,
 * and the quotas and reminders that open dialogs. The helpers read the current pager page. answer
 * looks up the correct choices in the question's ret array, so it can answer rightly or wrongly on
 * purpose.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;
import com.fensatec.ui.AdapterPagerQuestion;
import com.fensatec.utils.QuestionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PracticeTest extends AppTestBase {

	@Before
	public void stayOnPage() {
		// With rnext false the pager stays on an answered page, so page(a) still shows it; the
		// auto-next test turns it back on.
		settings().setBoolean("rnext", false);
		settings().setBoolean("has_show_ques_tips", true);
	}

	static View page(QuestionActivity a) {
		ViewPager vp = a.findViewById(R.id.view_pager);
		// Returns the view of the adapter's item at the current pager index, which is the page a
		// user sees.
		return ((AdapterPagerQuestion) vp.getAdapter()).getItem(vp.getCurrentItem()).getView();
	}

	static int current(QuestionActivity a) {
		return ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem();
	}

	static final int[] SELECTS = {R.id.select_1, R.id.select_2, R.id.select_3, R.id.select_4};

	/** Answers the current page, rightly or not, the way a user taps. */
	static void answer(QuestionActivity a, boolean right) throws Exception {
		// ret holds the indexes of the correct choices and ans holds the choices. Type 2 is
		// answered through ticks and a submit; other types answer on the tap.
		JSONObject q = QuestionUtils.c4GetQues(a, a.getQid());
		JSONArray ret = q.getJSONArray("ret");
		View page = page(a);
		if (q.getInt("type") == 2) {
			// A wrong multiple answer ticks only the first correct choice and then submits; for
			// example, ret [0, 2] ticks select_1 alone.
			int n = right ? ret.length() : 1;
			for (int i = 0; i < n; i++) {
				page.findViewById(SELECTS[ret.getInt(i)]).performClick();
			}
			page.findViewById(R.id.submit).performClick();
		} else {
			// A wrong single answer picks the next choice, wrapping around. For example, ret[0] =
			// 3 with four choices picks 0, and a two-choice question with ret[0] = 1 also picks 0.
			int pick = right ? ret.getInt(0) : (ret.getInt(0) + 1) % q.getJSONArray("ans").length();
			page.findViewById(SELECTS[pick]).performClick();
		}
		// One drain, so the page shows its result before the caller checks it.
		waitFor(() -> true);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void orderedPracticeAnswersAndKeepsPlaceSelectionAndWrongAnswers() throws Exception {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		assertEquals("科目四顺序题（共" + QuestionUtils.c4TotalNum(a) + "题）", ((TextView) a.findViewById(R.id.act_title)).getText().toString());
		assertTrue(text(page(a), R.id.question).startsWith("1、"));
		answer(a, false);
		View page = page(a);
		assertEquals(View.VISIBLE, ((View) page.findViewById(R.id.right_ans).getParent()).getVisibility());
		assertTrue(text(page, R.id.right_ans).startsWith("正确答案："));
		assertEquals(QuestionUtils.c4GetQues(a, 1).getString("ani"), text(page, R.id.ani));
		assertEquals(List.of(1), QuestionUtils.c4GetWrong(a));
		assertEquals(1, QuestionUtils.getCurrentQid(2));
		assertTrue(QuestionUtils.getUserSelect(2).has("1"));

		// Back at the ordered tile later: continue opens the next question with the answer kept.
		QuestionActivity again = start(QuestionActivity.class, "type", 2, "sub_type", 1, "qid", 1);
		assertEquals(1, current(again));
		View first = ((AdapterPagerQuestion) ((ViewPager) again.findViewById(R.id.view_pager)).getAdapter()).getItem(0).getView();
		assertEquals(View.VISIBLE, ((View) first.findViewById(R.id.right_ans).getParent()).getVisibility());
	}

	@Test
	public void autoNextMovesOnAfterARightAnswer() throws Exception {
		settings().setBoolean("rnext", true);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 2);
		answer(a, true);
		waitFor(() -> current(a) == 1);
	}

	@Test
	public void typeTilesShowOnlyThatKind() {
		for (int sub = 6; sub <= 8; sub++) {
			QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", sub);
			// Sub types 6 to 8 select question kinds 1 to 3, so sub - 5 gives the kind and sub - 6
			// the label index. For example, sub 7 is kind 2, labelled as single choice.
			List<Integer> ids = QuestionUtils.c4getTypeIds(a, sub - 5);
			assertTrue(((TextView) a.findViewById(R.id.act_title)).getText().toString().endsWith("（共" + ids.size() + "题）"));
			assertTrue(ids.contains(a.getQid()));
			assertEquals(new String[]{"判\n断", "单\n选", "多\n选"}[sub - 6], text(page(a), R.id.ques_type));
		}
	}

	@Test
	public void multipleChoiceNeedsASelectionBeforeSubmit() throws Exception {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 8);
		page(a).findViewById(R.id.submit).performClick();
		assertEquals("请选择答案", toast());
		answer(a, true);
		assertTrue(text(page(a), R.id.right_ans).contains("您的选择"));
		assertTrue(QuestionUtils.c4GetWrong(a).isEmpty());
	}

	@Test
	public void ticksNotSubmittedLeaveTheRebuiltPageUnanswered() throws Exception {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 8);
		int qid = a.getQid();
		// Ticking without submitting is not kept. After moving two pages away and back, the
		// rebuilt page still offers submit and shows no answer.
		page(a).findViewById(R.id.select_1).performClick();
		click(a, R.id.menu_next);
		click(a, R.id.menu_next);
		click(a, R.id.menu_pre);
		click(a, R.id.menu_pre);
		View page = page(a);
		assertEquals(View.VISIBLE, ((View) page.findViewById(R.id.submit).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) page.findViewById(R.id.right_ans).getParent()).getVisibility());
		answer(a, false);
		assertEquals(List.of(qid), QuestionUtils.c4GetWrong(a));
	}

	@Test
	public void previousAndNextStopAtTheEnds() {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 6);
		click(a, R.id.menu_pre);
		assertEquals("已经是第一题了", toast());
		// last clicks of next move from index 0 to the final page, whose index is last.
		int last = QuestionUtils.c4getTypeIds(a, 1).size() - 1;
		for (int i = 0; i < last; i++) {
			click(a, R.id.menu_next);
		}
		assertEquals(last, current(a));
		click(a, R.id.menu_next);
		assertEquals("已经是最后一题了", toast());
		click(a, R.id.menu_pre);
		assertEquals(last - 1, current(a));
	}

	@Test
	public void favouriteOnAndOff() {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		click(a, R.id.menu_favorite);
		assertTrue(QuestionUtils.c4HasFavorite(1));
		// Closing the first-favourite dialog sets favnotip, so the second click only removes the
		// favourite and shows a toast.
		click(latestDialog(), R.id.close);
		assertTrue(settings().getBoolean("favnotip", false));
		click(a, R.id.menu_favorite);
		assertFalse(QuestionUtils.c4HasFavorite(1));
		assertEquals("删除收藏成功", toast());
	}

	@Test
	public void wrongReviewDeletesOnTheNextEntry() {
		QuestionUtils.answerRecord(2, 3, false);
		QuestionUtils.answerRecord(2, 5, false);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 5);
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_delete).getVisibility());
		// Wrong review opens at the first wrong id, 3.
		assertEquals(3, a.getQid());
		click(a, R.id.menu_delete);
		click(latestDialog(), R.id.exit);
		assertEquals("删除成功，重新进去错题复习生效！", toast());
		// The deletion is saved at once, leaving only 5, although the open screen keeps its list
		// until review is entered again.
		assertEquals(List.of(5), QuestionUtils.c4GetWrong(a));
	}

	@Test
	public void settingsDrawerKeepsFontSizeWithinBounds() {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1);
		click(a, R.id.setting);
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_right).getVisibility());
		// The font already starts at the largest size, so add only shows a toast. Ten decrements
		// reach the smallest size, 9, and the last toast shows that limit held.
		click(a, R.id.font_add);
		assertEquals("不能再大了", toast());
		for (int i = 0; i < 10; i++) {
			click(a, R.id.font_dec);
		}
		assertEquals(9, settings().getInt("font_size", 0));
		assertEquals("不能再小了", toast());
		click(a, R.id.speed_dec);
		click(a, R.id.speed_dec);
		assertEquals(3, settings().getInt("speek_speed", 0));
		((android.widget.Switch) a.findViewById(R.id.wnext)).setChecked(true);
		assertTrue(settings().getBoolean("wnext", false));
	}

	@Test
	public void exitDialogEndsThePractice() {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 2);
		click(a, R.id.back);
		Dialog d = latestDialog();
		assertEquals("你真的终止本次练习？", dialogText(d));
		click(d, R.id.exit);
		assertTrue(a.isFinishing());
	}

	/** Answers every exam question, the first `right` of them rightly. */
	private static QuestionActivity exam(int right) throws Exception {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 4);
		// Next is clicked after every answer but the last, so the 50th answer ends the exam and
		// shows the score.
		for (int i = 0; i < 50; i++) {
			answer(a, i < right);
			if (i < 49) {
				click(a, R.id.menu_next);
			}
		}
		return a;
	}

	@Test
	public void mockExamDrawsFiftyTimesAndScores() throws Exception {
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 4);
		assertEquals("科目四模拟考（共50题）", ((TextView) a.findViewById(R.id.act_title)).getText().toString());
		List<Integer> kinds = new ArrayList<Integer>();
		ViewPager vp = a.findViewById(R.id.view_pager);
		click(a, R.id.menu_next);
		// Next refuses until the current question is answered, but setting the pager index
		// directly, as below, is not blocked.
		assertEquals("请先作答", toast());
		for (int i = 0; i < 50; i++) {
			vp.setCurrentItem(i);
			kinds.add(QuestionUtils.c4GetQues(a, a.getQid()).getInt("type"));
		}
		assertEquals(10, kinds.stream().filter(k -> k == 0).count());
		assertEquals(30, kinds.stream().filter(k -> k == 1).count());
		assertEquals(10, kinds.stream().filter(k -> k == 2).count());
		// Once the countdown ticks below 45:00 it reads 44 minutes and some seconds.
		waitFor(() -> ((TextView) a.findViewById(R.id.time)).getText().toString().matches("44:[0-5][0-9]"));

		// Each right answer is worth 2 points. 45 right gives 90, a pass, and 44 gives 88, a fail,
		// so only one pass is counted.
		QuestionActivity passed = exam(45);
		assertEquals("您本次模拟测试答对45题，答错5题，获得90分，恭喜你测试及格！", dialogText(latestDialog()));
		QuestionActivity failed = exam(44);
		assertTrue(dialogText(latestDialog()).contains("获得88分，很遗憾测试不及格"));
		// Records are kept oldest first, and the unanswered first exam added none.
		JSONArray records = QuestionUtils.getTestRecord(2);
		assertEquals(2, records.length());
		assertEquals(90, records.getJSONObject(0).getInt("score"));
		assertEquals(88, records.getJSONObject(1).getInt("score"));
		assertEquals(1, settings().getInt("c4_test_pass", 0));
	}

	@Test
	public void sixthExamShowsTheQuotaDialog() {
		// Each started exam counts against the free quota, even when it is finished unanswered,
		// and five use it up.
		for (int i = 0; i < 5; i++) {
			start(QuestionActivity.class, "type", 2, "sub_type", 4).finish();
		}
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 4);
		Dialog d = latestDialog();
		assertEquals("模拟考试的次数已经用完，是否开通使用？", dialogText(d));
		click(d, R.id.exit);
		assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNotNull(a);
	}

	@Test
	public void usedUpExplanationQuotaLocksTheExplanation() throws Exception {
		// With anum and aunum both set to 1, the explanation of an answered question stays behind
		// a lock. Tapping it offers payment, and the Pay intent carries ani set to true.
		settings().setInt("anum", 1);
		settings().setInt("aunum", 1);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 2);
		answer(a, true);
		View lock = (View) page(a).findViewById(R.id.sani).getParent();
		assertEquals(View.VISIBLE, lock.getVisibility());
		page(a).findViewById(R.id.sani).performClick();
		waitFor(() -> true);
		Dialog d = latestDialog();
		assertEquals("赠送查看解析次数用完啦，是否开通使用？", dialogText(d));
		click(d, R.id.exit);
		assertTrue(nextStarted().getBooleanExtra("ani", false));
	}

	@Test
	public void usedUpWrongReviewQuotaStopsNext() {
		QuestionUtils.answerRecord(2, 3, false);
		QuestionUtils.answerRecord(2, 5, false);
		// With wnum at 0, next opens the quota dialog and the pager does not move.
		settings().setInt("wnum", 0);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 5);
		click(a, R.id.menu_next);
		assertEquals("错题复习的次数已经用完啦，是否开通使用？", dialogText(latestDialog()));
		assertEquals(0, current(a));
	}

	@Test
	public void restReminderExitClosesTheMainMenuToo() throws Exception {
		MainActivity main = start(MainActivity.class);
		// With rest at 0, the rest reminder shows after the first answer.
		settings().setInt("rest", 0);
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 2);
		answer(a, true);
		Dialog d = latestDialog();
		assertTrue(dialogText(d).startsWith("您已经练习超过10分钟了"));
		click(d, R.id.exit);
		assertTrue(a.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void questionImagesShowAsPictureOrThroughGifPage() {
		// The qid extra names the last question reached, so 17 opens question 18, a page with a
		// picture. Page 40 instead loads the gif page into a WebView.
		QuestionActivity a = start(QuestionActivity.class, "type", 2, "sub_type", 1, "qid", 17);
		assertEquals(18, a.getQid());
		android.widget.ImageView img = page(a).findViewById(R.id.q_image);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertNotNull(img.getDrawable());
		ViewPager vp = a.findViewById(R.id.view_pager);
		vp.setCurrentItem(40);
		waitFor(() -> true);
		android.webkit.WebView wv = page(a).findViewById(R.id.q_wv);
		assertEquals(View.VISIBLE, wv.getVisibility());
		assertEquals("file:///android_asset/gif.html", org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl());
	}
}
