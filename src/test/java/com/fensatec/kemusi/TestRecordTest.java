/*
 * Checks the exam record list for subject 2. It covers the empty view when nothing is stored, and
 * newest-first rows built from QuestionUtils.addTestRecord.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;
import com.fensatec.utils.QuestionUtils;

import org.junit.Test;

public class TestRecordTest extends AppTestBase {

	@Test
	public void emptyViewWhenThereAreNoRecords() {
		TestRecordActivity a = start(TestRecordActivity.class, "type", 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.none_ly).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.listview).getVisibility());
		assertEquals("科目四考试记录", ((TextView) a.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void recordsNewestFirstWithScoreResultAndTime() {
		// Subject 2 scores are shown doubled: 46 gives 92 and a pass, 40 gives 80 and a fail.
		// Seconds show as minutes and seconds, so 65 is 01:05 and 1500 is 25:00.
		QuestionUtils.addTestRecord(2, 40, 1500);
		QuestionUtils.addTestRecord(2, 46, 65);
		TestRecordActivity a = start(TestRecordActivity.class, "type", 2);
		ListView lv = a.findViewById(R.id.listview);
		assertEquals(2, lv.getAdapter().getCount());
		View newest = lv.getAdapter().getView(0, null, lv);
		assertEquals("92分", ((TextView) newest.findViewById(R.id.score)).getText().toString());
		assertEquals("及格", ((TextView) newest.findViewById(R.id.result)).getText().toString());
		assertEquals("01:05", ((TextView) newest.findViewById(R.id.used)).getText().toString());
		View oldest = lv.getAdapter().getView(1, null, lv);
		assertEquals("不及格", ((TextView) oldest.findViewById(R.id.result)).getText().toString());
		assertEquals("25:00", ((TextView) oldest.findViewById(R.id.used)).getText().toString());
	}
}
