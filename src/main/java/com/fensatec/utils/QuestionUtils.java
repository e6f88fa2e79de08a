/*
 * Loads each subject's bank from its asset file once and caches it in a static map, then serves
 * questions, id lists by kind and read-aloud text from it. Everything the user does is kept as
 * JSON strings or counters in SettingManager, under keys made of the subject prefix plus a suffix.
 * Each write reads the stored value, changes it and writes it back whole. A type of 1 selects c1,
 * and any other value selects c4.
 */
package com.fensatec.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The question banks (assets c1.json for subject one, c4.json for subject four; type 1 and type 2
 * in the callers) and what the user did with them, kept in SettingManager per subject.
 */
public class QuestionUtils {
	/**
	 * Parsed banks by prefix, filled on first use and kept for the life of the process.
	 */
	private static final Map<String, JSONArray> banks = new HashMap<String, JSONArray>();

	private static String km(int type) {
		// Any type other than 1 maps to c4, including 0 or 4.
		return type == 1 ? "c1" : "c4";
	}

	/** The bank's questions in id order; empty when the subject ships no bank. */
	private static synchronized JSONArray bank(Context ctx, String km) {
		JSONArray bank = banks.get(km);
		if (bank == null) {
			bank = new JSONArray();
			try (InputStream in = ctx.getAssets().open(km + ".json")) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				bank = new JSONArray(out.toString("UTF-8"));
			} catch (IOException | JSONException e) {
				// A missing or broken asset still caches an empty bank, so it isn't retried and
				// the totals read 0.
				e.printStackTrace();
			}
			banks.put(km, bank);
		}
		return bank;
	}

	private static JSONObject ques(Context ctx, String km, int qid) {
		JSONArray bank = bank(ctx, km);
		// Ids are 1-based positions, so qid 1 is the first entry; 0, or a value past the bank's
		// length, gives null.
		if (qid < 1 || qid > bank.length()) {
			return null;
		}
		try {
			// A copy, as the page writes the user's choice into it.
			return new JSONObject(bank.getJSONObject(qid - 1).toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Ids of the questions of kind t: 1 judge, 2 single choice, 3 multiple choice. */
	private static List<Integer> typeIds(Context ctx, String km, int t) {
		List<Integer> ids = new ArrayList<Integer>();
		JSONArray bank = bank(ctx, km);
		for (int i = 0; i < bank.length(); i++) {
			JSONObject q = bank.optJSONObject(i);
			// Stored kinds are one lower than t, so t 1 matches type 0 and t 3 matches type 2.
			if (q != null && q.optInt("type", -1) == t - 1) {
				ids.add(q.optInt("id"));
			}
		}
		return ids;
	}

	private static String speekText(Context ctx, String km, int qid) {
		JSONObject q = ques(ctx, km, qid);
		if (q == null) {
			return "";
		}
		StringBuilder text = new StringBuilder(q.optString("title"));
		JSONArray ans = q.optJSONArray("ans");
		for (int i = 0; ans != null && i < ans.length(); i++) {
			// Options are lettered from A, so a title Q with options x and y reads as Q A、x B、y.
			text.append(" ").append((char) ('A' + i)).append("、").append(ans.optString(i));
		}
		return text.toString();
	}

	public static int c1TotalNum(Context ctx) {
		return bank(ctx, "c1").length();
	}

	public static int c4TotalNum(Context ctx) {
		return bank(ctx, "c4").length();
	}

	public static List<Integer> c1getTypeIds(Context ctx, int t) {
		return typeIds(ctx, "c1", t);
	}

	public static List<Integer> c4getTypeIds(Context ctx, int t) {
		return typeIds(ctx, "c4", t);
	}

	public static JSONObject c1GetQues(Context ctx, int qid) {
		return ques(ctx, "c1", qid);
	}

	public static JSONObject c4GetQues(Context ctx, int qid) {
		return ques(ctx, "c4", qid);
	}

	public static String c1GetSpeekText(Context ctx, int qid) {
		return speekText(ctx, "c1", qid);
	}

	public static String c4GetSpeekText(Context ctx, int qid) {
		return speekText(ctx, "c4", qid);
	}

	private static JSONArray array(String key) {
		try {
			// Nothing stored gives an empty list, and stored text that can't be parsed also reads
			// as empty instead of failing.
			return new JSONArray(SettingManager.instance().getString(key, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static JSONObject object(String key) {
		try {
			// Works like array, but for stored objects, with {} as the empty value.
			return new JSONObject(SettingManager.instance().getString(key, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * A linear search that returns -1 when qid isn't stored.
	 */
	private static int indexOf(JSONArray ids, int qid) {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.optInt(i) == qid) {
				return i;
			}
		}
		return -1;
	}

	/** Adds or removes qid in the id list stored under key. */
	private static void mark(String key, int qid, boolean on) {
		JSONArray ids = array(key);
		int i = indexOf(ids, qid);
		// Adding an id that is already there, or removing one that is absent, leaves the list
		// unchanged, so mark never adds a duplicate.
		if (on && i < 0) {
			ids.put(qid);
		} else if (!on && i >= 0) {
			ids.remove(i);
		}
		// Written back even when nothing changed.
		SettingManager.instance().setString(key, ids.toString());
	}

	private static List<Integer> list(String key) {
		JSONArray ids = array(key);
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < ids.length(); i++) {
			// Entries that aren't numbers come back as 0.
			list.add(ids.optInt(i));
		}
		return list;
	}

	public static JSONArray c1GetFavorite() {
		return array("c1_favorite");
	}

	public static JSONArray c4GetFavorite() {
		return array("c4_favorite");
	}

	public static boolean c1HasFavorite(int qid) {
		// Reads the stored list afresh on every call.
		return indexOf(c1GetFavorite(), qid) >= 0;
	}

	public static boolean c4HasFavorite(int qid) {
		return indexOf(c4GetFavorite(), qid) >= 0;
	}

	public static void c1Favorite(int qid, boolean on) {
		mark("c1_favorite", qid, on);
	}

	public static void c4Favorite(int qid, boolean on) {
		mark("c4_favorite", qid, on);
	}

	/** A wrongly answered question joins the wrong list once; a right answer leaves it as it is. */
	public static void answerRecord(int type, int qid, boolean right) {
		if (!right) {
			// Goes into c1_wrong or c4_wrong, with ids kept in the order they were first answered
			// wrong.
			mark(km(type) + "_wrong", qid, true);
		}
	}

	public static List<Integer> c1GetWrong(Context ctx) {
		return list("c1_wrong");
	}

	public static List<Integer> c4GetWrong(Context ctx) {
		return list("c4_wrong");
	}

	public static void deleteWrongAnswer(int type, int qid) {
		// Takes qid out of the subject's wrong list; an id that isn't there is ignored.
		mark(km(type) + "_wrong", qid, false);
	}

	public static int getCurrentQid(int type) {
		// Gives 0 when no position has been saved yet, which lies outside the 1-based ids.
		return SettingManager.instance().getInt(km(type) + "_current_qid", 0);
	}

	public static void setCurrentQid(int type, int qid) {
		SettingManager.instance().setInt(km(type) + "_current_qid", qid);
	}

	/** The ordered practice's choices: question id to the chosen option indexes. */
	public static JSONObject getUserSelect(int type) {
		return object(km(type) + "_user_select");
	}

	public static void setUserSelect(int type, int qid, JSONArray se) {
		// Reads, changes and writes back the whole object, keyed by qid as a string, so a later
		// choice for the same qid replaces the earlier one.
		JSONObject all = getUserSelect(type);
		try {
			all.put(String.valueOf(qid), se);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SettingManager.instance().setString(km(type) + "_user_select", all.toString());
	}

	public static void resetUserSelect(int type) {
		// Clears every stored choice for the subject at once.
		SettingManager.instance().setString(km(type) + "_user_select", "{}");
	}

	private static void count(String key) {
		// Starts from 0 when the key was never set.
		SettingManager.instance().setInt(key, SettingManager.instance().getInt(key, 0) + 1);
	}

	public static void orderQuesAnswer(int type, boolean wrong) {
		// Ordered and random practice keep separate right and wrong counters for each subject.
		count(km(type) + (wrong ? "_order_wrong" : "_order_right"));
	}

	public static void randQuesAnswer(int type, boolean wrong) {
		count(km(type) + (wrong ? "_rand_wrong" : "_rand_right"));
	}

	public static void resetOrderQuesAnswer(int type) {
		// Resets only the ordered practice counters; the random ones stay.
		SettingManager.instance().setInt(km(type) + "_order_right", 0);
		SettingManager.instance().setInt(km(type) + "_order_wrong", 0);
	}

	/** Appends an exam: right answers, score (1 a question in subject one, 2 in subject four), seconds used, date. */
	public static void addTestRecord(int type, int right, int seconds) {
		JSONArray records = getTestRecord(type);
		try {
			JSONObject record = new JSONObject();
			record.put("right", right);
			// In subject one, 92 right gives a score of 92; in subject four, 45 right gives 90.
			record.put("score", right * (type == 1 ? 1 : 2));
			record.put("time", seconds);
			// Formatted at the moment of saving, in the device's default time zone and locale.
			record.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			records.put(record);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The new record goes last, so the list stays in saving order.
		SettingManager.instance().setString(km(type) + "_test_record", records.toString());
	}

	/** The exam records, oldest first. */
	public static JSONArray getTestRecord(int type) {
		return array(km(type) + "_test_record");
	}

	public static void testPass(int type, boolean passed) {
		// Passes and fails are counted separately for each subject.
		count(km(type) + (passed ? "_test_pass" : "_test_fail"));
	}

	public static void setCanPlay(boolean flag) {
		// A single flag shared by both subjects, stored without a subject prefix.
		SettingManager.instance().setBoolean("can_play", flag);
	}
}
