/*
 * Checks QuestionUtils' question bank and stored answers. Subject 2 (c4) has a bank and subject 1
 * (c1) has none. Wrong answers, favourites, selections and exam records are kept per subject.
 */
package com.fensatec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fensatec.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

public class QuestionUtilsTest extends AppTestBase {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void bankIdsRunWithoutGapsAndTypesSplitIt() throws Exception {
		int total = QuestionUtils.c4TotalNum(ctx);
		HashSet<Integer> all = new HashSet<Integer>();
		// Types 1 to 3 match a stored type of 0 to 2. With no duplicate ids and both 1 and total
		// present, the three lists cover the bank.
		for (int t = 1; t <= 3; t++) {
			for (int id : QuestionUtils.c4getTypeIds(ctx, t)) {
				assertEquals(t - 1, QuestionUtils.c4GetQues(ctx, id).getInt("type"));
				assertEquals(id, QuestionUtils.c4GetQues(ctx, id).getInt("id"));
				all.add(id);
			}
		}
		assertEquals(total, all.size());
		assertTrue(all.contains(1) && all.contains(total));
		// One past the end gives null, and the empty c1 bank gives 0 and an empty speech text.
		assertEquals(null, QuestionUtils.c4GetQues(ctx, total + 1));
		assertEquals(0, QuestionUtils.c1TotalNum(ctx));
		assertEquals("", QuestionUtils.c1GetSpeekText(ctx, 1));
	}

	@Test
	public void eachQuestionIsAFreshCopyAndSpeekTextHoldsTheOptions() throws Exception {
		JSONObject q = QuestionUtils.c4GetQues(ctx, 1);
		q.put("user_select", new JSONArray("[0]"));
		// Changing a returned question leaves the next copy untouched.
		assertFalse(QuestionUtils.c4GetQues(ctx, 1).has("user_select"));
		String text = QuestionUtils.c4GetSpeekText(ctx, 1);
		assertTrue(text.startsWith(q.getString("title")));
		// The speech text is the title followed by the options, each lettered like A、.
		assertTrue(text.contains("A、" + q.getJSONArray("ans").getString(0)));
	}

	@Test
	public void wrongAnswersAreKeptOnceAndDeleted() {
		QuestionUtils.answerRecord(2, 5, false);
		QuestionUtils.answerRecord(2, 5, false);
		QuestionUtils.answerRecord(2, 6, true);
		QuestionUtils.answerRecord(2, 9, false);
		// A repeated wrong answer is stored once and a right one not at all. The list keeps the
		// order in which answers first went wrong.
		assertEquals(List.of(5, 9), QuestionUtils.c4GetWrong(ctx));
		assertTrue(QuestionUtils.c1GetWrong(ctx).isEmpty());
		QuestionUtils.deleteWrongAnswer(2, 5);
		assertEquals(List.of(9), QuestionUtils.c4GetWrong(ctx));
	}

	@Test
	public void favouritesAndSelectionsPerSubject() throws Exception {
		QuestionUtils.c4Favorite(3, true);
		QuestionUtils.c4Favorite(3, true);
		// Marking a favourite twice keeps one entry, and subject 1's favourites are kept apart.
		assertEquals(1, QuestionUtils.c4GetFavorite().length());
		assertFalse(QuestionUtils.c1HasFavorite(3));
		QuestionUtils.c4Favorite(3, false);
		assertEquals(0, QuestionUtils.c4GetFavorite().length());

		QuestionUtils.setUserSelect(2, 4, new JSONArray("[1,2]"));
		// Selections are keyed by the question id as a string.
		assertEquals(2, QuestionUtils.getUserSelect(2).getJSONArray("4").length());
		QuestionUtils.resetUserSelect(2);
		assertEquals(0, QuestionUtils.getUserSelect(2).length());
	}

	@Test
	public void testRecordsScoreBySubjectOldestFirst() throws Exception {
		QuestionUtils.addTestRecord(1, 95, 600);
		QuestionUtils.addTestRecord(2, 45, 1800);
		QuestionUtils.addTestRecord(2, 40, 100);
		assertEquals(95, QuestionUtils.getTestRecord(1).getJSONObject(0).getInt("score"));
		JSONArray c4 = QuestionUtils.getTestRecord(2);
		// Subject 2 scores are stored doubled, 45 as 90 and 40 as 80, while subject 1's are stored
		// as given. Records stay oldest first.
		assertEquals(90, c4.getJSONObject(0).getInt("score"));
		assertEquals(1800, c4.getJSONObject(0).getInt("time"));
		assertEquals(80, c4.getJSONObject(1).getInt("score"));
	}
}
