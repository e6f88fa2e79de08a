package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MainMenuTest extends AppTestBase {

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
}
