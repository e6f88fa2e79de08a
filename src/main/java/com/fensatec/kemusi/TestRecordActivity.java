/*
 * Shows the stored exam records for one subject in a list, newest first. onCreate reads the type
 * extra and fills list from QuestionUtils through getData. initView then wraps that same list in
 * the adapter and picks the list or the empty view from its size, so getData must run first. The
 * handler turns what=1 messages into adapter refreshes through dataCallback.
 */
package com.fensatec.kemusi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatec.carkemusi.R;
import com.fensatec.ui.AdapterListTestRecord;
import com.fensatec.utils.QuestionUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestRecordActivity extends BaseActivity implements OnClickListener {
	private Handler handler = null;
	private AdapterListTestRecord adapter = null;
	/**
	 * Taken from the type extra: 1 titles the screen for subject one, and any other value,
	 * including the 0 returned when the key is missing, titles it for subject four.
	 */
	private int type = 0;
	/**
	 * Shared with the adapter, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<JSONObject> list = new ArrayList<JSONObject>();
	private boolean getting_data = false;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_test_reord);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					dataCallback(msg.arg1);
				}
				super.handleMessage(msg);
			}
		};
		type = getIntent().getExtras().getInt("type");
		getting_data = false;
		getData();
		initView();
	}

	private void getData() {
		list.clear();
		final JSONArray jar = QuestionUtils.getTestRecord(type);
		// Newest records first
		for (int i = jar.length() - 1; i >= 0; i--) {
			// For stored records a, b, c the list ends as c, b, a, and entries that are not JSON
			// objects are skipped.
			try {
				final JSONObject job = jar.getJSONObject(i);
				list.add(job);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.back).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button) v).setBackgroundResource(R.drawable.return_btn_down);
				}
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button) v).setBackgroundResource(R.drawable.return_btn);
				}
				// Returning false lets the click listener still get the tap after the background
				// swap.
				return false;
			}
		});
		if (type == 1) {
			((TextView) findViewById(R.id.title)).setText("科目一考试记录");
		} else {
			((TextView) findViewById(R.id.title)).setText("科目四考试记录");
		}
		adapter = new AdapterListTestRecord(this, list);
		final ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(adapter);
		lv.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastItem = firstVisibleItem + visibleItemCount;
				if (totalItemCount != 0) {
					if (lastItem == totalItemCount) {
						view.getChildAt(view.getChildCount() - 1);
					}
				}
			}
		});
		final View ly = findViewById(R.id.none_ly);
		// The list and the empty view are toggled only here; later adapter refreshes do not change
		// which one is shown.
		if (list.size() == 0) {
			lv.setVisibility(View.GONE);
			ly.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.VISIBLE);
			ly.setVisibility(View.GONE);
		}
	}

	/**
	 * Both known codes refresh the adapter from list, and any other code is ignored.
	 */
	protected void dataCallback(int code) {
		switch (code) {
		case 12002:
			adapter.notifyDataSetChanged();
			break;
		case 12004:
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back) {
			try {
				safe = true;
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
