/*
 * Fills a ListView from exam-record objects with the fields QuestionUtils.addTestRecord writes,
 * reusing the row views the list hands back.
 */
package com.fensatec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fensatec.carkemusi.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One row per exam record: score, pass (90 and up) or fail, time used as mm:ss, and date.
 */
public class AdapterListTestRecord extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Held, not copied, so changes to it appear after notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> list;

	public AdapterListTestRecord(Context context, ArrayList<JSONObject> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a row only when the list has no recycled one to give.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_test_record, parent, false);
		}
		JSONObject record = list.get(position);
		// Missing fields read as 0, so such a row shows 0分 and 00:00; a score of 89 shows 不及格 and
		// 90 shows 及格.
		int score = record.optInt("score");
		// Seconds are split into minutes and seconds, so 125 shows as 02:05.
		int time = record.optInt("time");
		((TextView) convertView.findViewById(R.id.score)).setText(score + "分");
		((TextView) convertView.findViewById(R.id.result)).setText(score >= 90 ? "及格" : "不及格");
		((TextView) convertView.findViewById(R.id.used)).setText(String.format("%02d:%02d", time / 60, time % 60));
		((TextView) convertView.findViewById(R.id.date)).setText(record.optString("date"));
		return convertView;
	}
}
