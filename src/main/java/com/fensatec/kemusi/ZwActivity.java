/*
 * Keeps every live screen of this base class on a shared static stack, finishes them all once the
 * app has been left for a configured number of seconds, and keeps layouts clear of the system
 * bars. onCreate pushes the screen and onDestroy removes it. onPause arms a one-shot exit timer
 * and the next onResume cancels it, so the timer fires only if no screen resumes in time. initNav
 * applies immersive flags and starts a 250 ms polling timer that runs fixNav on the UI thread.
 * fixNav pads the title and bottom views by the bar heights whenever the navigation bar's state
 * changes, and onPause stops that polling.
 */
package com.fensatec.kemusi;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fensatec.carkemusi.R;
import com.fensatec.utils.SettingManager;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义界面基类<br>
 * * （1）添加对出栈界面的自动销毁功能。<br>
 * （2）添加无操作定时后销毁所有界面的功能。<br>
 *
 */
public class ZwActivity extends FragmentActivity{
	/**
	 * Shared by every subclass; the top is the most recently created screen, which the exit timer
	 * checks first and finishes first.
	 */
	public static Stack<Activity> activitys = new Stack<Activity>();	// 界面列表
	/**
	 * Static so that one screen's onPause and the next screen's onResume see the same timer; the
	 * resume cancels what the pause armed.
	 */
	public static Timer sptimer; // 退出定时器
	public static long sptime = System.currentTimeMillis(); // 上次离开界面的时间
	private static int spdelay = 60; // 退出延时(s)
	private static Dialog spdialog = null; // 退出提示框
	/**
	 * Per-activity polling timer from initNav; null means none is running, which stops initNav
	 * from starting a second one.
	 */
	private Timer navtimer = null;
	/**
	 * Last navigation state that fixNav applied (1 shown and visible, 0 otherwise); -1 makes the
	 * first fixNav call always apply.
	 */
	private int navprestatus = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initNav();
		super.onCreate(savedInstanceState);
		activitys.push(this); // 将当前界面压入栈
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activitys.remove(this); // 将该界面从栈中剔除

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A failure while tinting the status bar is printed and ignored so the rest of onResume
		// still runs.
		try{
			// 设置状态栏颜色
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.green_deep));
		}catch(Exception e){
			e.printStackTrace();
		}
		// Coming back to any screen within the delay cancels the pending exit that the previous
		// onPause scheduled.
		if (sptimer != null) {
			sptimer.cancel();
			sptimer = null;
		}
		// Applies margins at once, then initNav reapplies the flags and restarts the polling that
		// onPause cancelled.
		fixNav();
		initNav();
	}

	@Override
	protected void onPause() {
		super.onPause(); // 优先调用父类方法

		// 离开界面超过设定秒数后，自动销毁所有界面
		sptime = System.currentTimeMillis();
		if (sptimer != null) {
			sptimer.cancel();
			sptimer = null;
		}

		// Delay in seconds; values below 30, including the default 0, leave auto-exit off. For
		// example, 45 schedules the exit after 45000 ms.
		int mfix = SettingManager.instance().getInt("mfix", 0);
		if (mfix >= 30) {
			sptimer = new Timer();
			sptimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// One-shot: the timer clears itself on its own thread and hands the UI work to
					// the main thread.
					sptimer.cancel();
					sptimer = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 保存学习进度
							if (activitys.size() > 0 && activitys.get(activitys.size()-1).getClass().getSimpleName().equals("QuestionActivity")) {
								// The top screen is matched by simple class name, so its progress
								// is saved before anything is finished.
								QuestionActivity activity =(QuestionActivity) activitys.get(activitys.size()-1);
								activity.saveStudyProcess();
							}
							// Popping before finish means the later onDestroy remove finds
							// nothing; screens finish newest first.
							while(activitys.size() > 0){
								Activity activityt = activitys.pop();
								activityt.finish();
							}
						}
					});
				}
			}, mfix * 1000);
		}
		// Polling stops while the screen is paused; onResume's initNav starts a fresh timer.
		if (navtimer != null) {
			navtimer.cancel();
			navtimer = null;
		}
	}

	/**
	 * From API 17, compares the real display height with the usable height, for example 1920
	 * against 1800 gives true. Earlier versions assume a bar unless there is a permanent menu key
	 * or a hardware back key.
	 */
	public boolean isNavigationBarShow(Activity activity){
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			Point realSize = new Point();
			display.getSize(size);
			display.getRealSize(realSize);
			result = realSize.y!=size.y;
		}else{
			boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
			boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			if(menu || back) {
				result = false;
			}else {
				result = true;
			}
		}
		return result;
	}
	/**
	 * True unless the decor view currently has SYSTEM_UI_FLAG_HIDE_NAVIGATION set; a null activity
	 * gives false.
	 */
	public boolean isNavigationBarVis(Activity activity){
		boolean visible = false;
		if ( activity != null) {
			View decorView = activity.getWindow().getDecorView();
			int uiOptions = decorView.getSystemUiVisibility();
			visible = (uiOptions&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
		}
		return visible;
	}

	private void initNav(){
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {

			}
		});    // set the system UI visibility to provided values.
		// Content is laid out behind a transparent navigation bar with stable insets; fixNav then
		// adds the space the content needs.
		int uiOptions =View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		decorView.setSystemUiVisibility(uiOptions);
		getWindow().setNavigationBarColor(Color.TRANSPARENT);

		// 定时检查导航栏状态并调整边距
		if(navtimer==null){
			navtimer = new Timer();
			navtimer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fixNav();
						}
					});
				}
			},250,250);
		}
	}

	private void fixNav(){
		int navstatus = isNavigationBarShow(this)&&isNavigationBarVis(this)?1:0;
		// Works only when the state flips, so each 250 ms poll does nothing while the bar is
		// unchanged.
		if (navprestatus != navstatus) {
			navprestatus = navstatus;
			// 标题栏边距
			int navHeight = 0;
			// System dimension resources are looked up by name; the navigation height stays 0 if
			// that resource is missing.
			int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				navHeight = getResources().getDimensionPixelSize(resourceId);
			}
			resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			// With the bar hidden or absent, the bottom views go back to their base values while
			// the title keeps its status bar offset.
			if(navstatus==0){
				navHeight = 0;
			}
			View view = findViewById(R.id.title);
			if (view != null) {
				View vroot = (View) view.getParent();
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vroot.getLayoutParams();
				// The original value is stored once in a view tag and every run computes from it,
				// so repeats never add up. With a top padding of 10 and a status bar of 72, the
				// result is always 82, never 154.
				if(vroot.getTag(R.id.action_bar)==null){
					vroot.setTag(R.id.action_bar,vroot.getPaddingTop());
				}
				int paddingTop = (Integer)vroot.getTag(R.id.action_bar);
				vroot.setPadding(vroot.getPaddingLeft(), paddingTop + statusBarHeight, vroot.getPaddingRight(), vroot.getPaddingBottom());
				if(vroot.getTag(R.id.action_bar_root)==null){
					vroot.setTag(R.id.action_bar_root,layoutParams.height);
				}
				int height = (Integer)vroot.getTag(R.id.action_bar_root);
				// Only fixed heights change; MATCH_PARENT and WRAP_CONTENT are negative and are
				// left as they are.
				if (layoutParams.height >= 0) {
					layoutParams.height = height + statusBarHeight;
					vroot.setLayoutParams(layoutParams);
				}
			}
			view = findViewById(R.id.navpadding);
			if (view != null) {
				if(view.getTag(R.id.action_bar)==null){
					view.setTag(R.id.action_bar,view.getPaddingBottom());
				}
				// Half the original bottom padding plus the bar height. With an original of 40 and
				// a bar of 126, that is 146 with the bar and 20 without.
				int bpadding = ((Integer)view.getTag(R.id.action_bar))/2;
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bpadding+navHeight);
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				if(view.getTag(R.id.action_bar_root)==null){
					view.setTag(R.id.action_bar_root,layoutParams.height);
				}
				int height = (Integer)view.getTag(R.id.action_bar_root);
				if(height>=0){
					layoutParams.height = height + navHeight;
					view.setLayoutParams(layoutParams);
				}
			}
			view = findViewById(R.id.navmargin);
			if(view!=null){
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				if(view.getTag(R.id.action_bar)==null){
					view.setTag(R.id.action_bar,layoutParams.bottomMargin);
				}
				// Same halving for the margin: an original of 30 gives 15, plus navHeight while
				// the bar shows.
				int bmargin = ((Integer)view.getTag(R.id.action_bar))/2;
				layoutParams.bottomMargin = bmargin;
				layoutParams.bottomMargin += navHeight;
				view.setLayoutParams(layoutParams);
			}
		}
	}
}
