/*
 * The main menu screen of a question-practice app, which sends each menu choice to a practice or
 * record screen. onCreate sets up a main-thread handler, initializes the shared helpers, builds
 * the menu, fills a table of app-store package names and can offer to resume an unfinished
 * practice. Each time the screen resumes, a timer posts message 1001 and the handler then plays
 * the door-opening animation, but only the first time. Pressing one of the five main tiles starts
 * a bounce animation, and the tile's action runs through tclick when the animation next repeats
 * after the finger lifts. The back key and the exit button close the doors and then show the exit
 * dialog, whose cancel button opens them again.
 */
package com.fensatec.kemusi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.libs.PayUtils;
import com.fensatec.libs.SoundManager;
import com.fensatec.ui.ImagePagerAdapter;
import com.fensatec.uithree.AutoScrollViewPager;
import com.fensatec.utils.CacheUtils;
import com.fensatec.utils.FileLoaderUtils;
import com.fensatec.utils.QuestionUtils;
import com.fensatec.utils.SettingManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click and touch listener for its own menu views. Touch events drive the pressed
 * looks and the tile animations, and click events handle navigation for the views that are not
 * tiles.
 */
public class MainActivity extends ZSafeActivity implements
		View.OnClickListener,
		View.OnTouchListener
{
	
	/**
	 * Day or night flag, read by changeBgColor. onClick flips it together with
	 * QuestionActivity.light. It is static, so its value outlives any one instance of this screen.
	 */
	public static boolean light = true;
	
	/**
	 * Overlay added by showLoading. It stays null until then, which hideLoading checks for.
	 */
	private View loading = null;
	
	private ImagePagerAdapter pageAdapter = null;
	private AutoScrollViewPager viewPager = null;
	
	/**
	 * Makes sure showOpen runs only for the first 1001 message after onCreate. onResume posts 1001
	 * on every resume.
	 */
	private boolean first = true;
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled there. Being static lets
	 * the TimerTask in onResume reach it. Each new instance of this screen replaces the handler.
	 */
	public static Handler handler = null;
	/**
	 * The instance most recently created by onCreate, which Appexit finishes.
	 */
	private static MainActivity mact = null;
	public static final String ACTION_FRAGMENT_SELECTED = "com.fensatec.jzmnk.ACTION_FRAGMENT_SELECTED";
	/**
	 * Maps a channel key to an app-store package name. onCreate fills it, and showExit reads it to
	 * pick the store used for the rating link.
	 */
	private HashMap<String,String> cpackname = new HashMap<String,String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Message codes: 1 passes arg1 to dataCallback, 1000 can enable play, 1001 runs the
		// post-resume work, and 1002 runs tclick with the view id in arg1. Codes 100 to 103 do
		// nothing.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if(msg.what == 1)
				{
					dataCallback( msg.arg1 );
				}
				else if(msg.what == 100)
				{
				}
				else if(msg.what == 101)
				{
				}
				else if(msg.what == 102)
				{
				}
				else if(msg.what == 103)
				{
				}
				else if(msg.what == 1000)
				{
					// Only arg1 == 1 changes anything; any other value leaves the play setting as
					// it was.
					if(msg.arg1 == 1)
						QuestionUtils.setCanPlay(true);
				}
				else if(msg.what == 1001)
				{
					initQuesData();
					
					// Without this flag, every return to this screen would replay the door-opening
					// animation.
					if( first )
					{
						first = false;
						showOpen();
					}
				}
				else if(msg.what == 1002)
				{
					// Lets code on another thread trigger a tile action by posting the view id in
					// arg1.
					tclick(msg.arg1);
				}
				
				super.handleMessage(msg);
			}
		};
		
		// Runs before any SettingManager.instance() call in this class, including the one in
		// showMain and the resume check below.
		SettingManager.init(this);
		// Recorded so the static Appexit can finish this screen.
		mact = this;
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("logo") )
		{
		}
		
		CacheUtils.init( MainActivity.this );
		CacheUtils.initImageLoaderCache( MainActivity.this );
		FileLoaderUtils.init(this, 3, 30000);
		
		SoundManager.getInstance().init(this);
		
		super.onCreate(savedInstanceState);
		
		// Sets the content view. It must run before lightAni and changeBgColor, because both look
		// up views by id.
		showMain();
		
		// Reset here so that the first 1001 message after each creation plays the opening
		// animation.
		first = true;
		lightAni();
		
		// Clearing first keeps the table to exactly these fifteen entries even if onCreate runs
		// again on the same object.
		cpackname.clear();
		cpackname.put("baidu", "com.baidu.appsearch");
		cpackname.put("qihoo", "com.qihoo.appstore");
		cpackname.put("tencent", "com.tencent.android.qqdownloader");
		cpackname.put("xiaomi", "com.xiaomi.market");
		cpackname.put("huawei", "com.huawei.appmarket");
		cpackname.put("meizu", "com.meizu.mstore");
		cpackname.put("oppo", "com.oppo.market");
		cpackname.put("vivo", "com.bbk.appstore");
		cpackname.put("lenovo", "com.lenovo.leos.appstore");
		cpackname.put("anzhi", "com.hiapk.marketpho");
		cpackname.put("samsung", "com.sec.android.app.samsungapps");
		cpackname.put("sougou", "com.sogou.androidtool");
		cpackname.put("ppzhushou", "com.pp.assistant");
		cpackname.put("wandoujia", "com.wandoujia.phoenix2");
		cpackname.put("honor", "com.hihonor.appmarket");
		
		//上次练习未完成时提示是否继续
		if( SettingManager.instance().getString("mfixex", "").equals("") )
		{
		}
		else
		{
			// The two-argument constructor is missing on older platforms. The NoSuchMethodError
			// catch then falls back to the default dialog theme.
			AlertDialog.Builder builder = null;
			try {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			} catch (NoSuchMethodError e) {
				builder = new AlertDialog.Builder(this);
			}
			// Reuses the exit dialog layout with new texts. Because it cannot be cancelled, the
			// user must choose one of the two buttons.
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View view = inflater.inflate(R.layout.dialog_exit, null);
            builder.setView(view);
            final Dialog dd = builder.create();
            dd.setCancelable(false);
            dd.show();
            
            // Hides the rating button, which only showExit uses.
            view.findViewById(R.id.good).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.title)).setText("温馨提示");
			((TextView)view.findViewById(R.id.tips)).setText("您上一次正在练习中，\n是否继续上一次练习？");
			((TextView)view.findViewById(R.id.close)).setText("取消");
			((TextView)view.findViewById(R.id.exit)).setText("继续练习");
			// Cancel clears "mfixex" so the resume prompt is not shown on the next launch.
			view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if( dd != null )
						dd.dismiss();
					SettingManager.instance().setString("mfixex", "");
				}
			});
			// Continue opens QuestionActivity with no type extras and leaves "mfixex" as it is.
			view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if( dd != null )
						dd.dismiss();
					Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Loops the light_rotate animation forward and back forever on the lamp button.
	 */
	private void lightAni()
	{
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.light_rotate);
		operatingAnim.setRepeatCount(Animation.INFINITE);
		operatingAnim.setRepeatMode(Animation.REVERSE );
		findViewById(R.id.light_btn).startAnimation(operatingAnim);
	}
	
	/**
	 * Switches the root colour, the lamp icon and the backgrounds of all five tiles between the
	 * light set and the "_select" set. It runs on every resume and on each lamp toggle.
	 */
	private void changeBgColor()
	{
		if( light )
		{
			findViewById(R.id.root_view).setBackgroundColor( getResources().getColor(R.color.main_color_light) );
			((ImageView)findViewById(R.id.light_btn)).setImageResource(R.drawable.light_open);
			findViewById(R.id.kemuyi_rand).setBackgroundResource(R.drawable.kemu_2);
			findViewById(R.id.kemuyi_favourite).setBackgroundResource(R.drawable.kemu_4);
			findViewById(R.id.kemuyi_wrong).setBackgroundResource(R.drawable.kemu_3);
			findViewById(R.id.kemuyi_test).setBackgroundResource(R.drawable.kemu_5);
			findViewById(R.id.kemuyi_order).setBackgroundResource(R.drawable.kemu_1);
		}
		else
		{
			findViewById(R.id.root_view).setBackgroundColor( getResources().getColor(R.color.main_color_dark) );
			((ImageView)findViewById(R.id.light_btn)).setImageResource(R.drawable.light_close);
			findViewById(R.id.kemuyi_rand).setBackgroundResource(R.drawable.kemu_2_select);
			findViewById(R.id.kemuyi_favourite).setBackgroundResource(R.drawable.kemu_4_select);
			findViewById(R.id.kemuyi_wrong).setBackgroundResource(R.drawable.kemu_3_select);
			findViewById(R.id.kemuyi_test).setBackgroundResource(R.drawable.kemu_5_select);
			findViewById(R.id.kemuyi_order).setBackgroundResource(R.drawable.kemu_1_select);
		}
	}
	
	/**
	 * Slides the two door halves apart over 500 ms; this duration overrides whatever the animation
	 * resources set. fillAfter keeps the halves at their end positions. Both halves share one
	 * duration, so only the left one needs a listener, and when it ends the shadow is hidden.
	 */
	private void showOpen()
	{		
		final View view = MainActivity.this.findViewById(R.id.main_shadow);
		
		final ImageView left = (ImageView)this.findViewById(R.id.main_enter_left);
		final ImageView right = (ImageView)this.findViewById(R.id.main_enter_right);
		
		final AnimationSet animationSet1 = (AnimationSet) AnimationUtils.loadAnimation(MainActivity.this, R.anim.main_open_left);
		animationSet1.setFillAfter(true);
		animationSet1.setDuration(500);
		animationSet1.setInterpolator(new DecelerateInterpolator());
		animationSet1.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				view.setVisibility(View.INVISIBLE);
			}
		});
		left.startAnimation(animationSet1);
		
		final AnimationSet animationSet2 = (AnimationSet) AnimationUtils.loadAnimation(MainActivity.this, R.anim.main_open_right);
		animationSet2.setFillAfter(true);
		animationSet2.setDuration(500);
		animationSet2.setInterpolator(new DecelerateInterpolator());
		right.startAnimation(animationSet2);
	}
	
	/**
	 * The reverse of showOpen. The shadow is shown first, the halves slide closed, and when the
	 * left half finishes, showExit opens the dialog.
	 */
	private void showClose()
	{
		MainActivity.this.findViewById(R.id.main_shadow).setVisibility(View.VISIBLE);
		
		final ImageView left = (ImageView)this.findViewById(R.id.main_enter_left);
		final ImageView right = (ImageView)this.findViewById(R.id.main_enter_right);
		
		final AnimationSet animationSet1 = (AnimationSet) AnimationUtils.loadAnimation(MainActivity.this, R.anim.main_close_left);
		animationSet1.setFillAfter(true);
		animationSet1.setDuration(500);
		animationSet1.setInterpolator(new DecelerateInterpolator());
		animationSet1.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				showExit();
			}
		});
		left.startAnimation(animationSet1);
		
		final AnimationSet animationSet2 = (AnimationSet) AnimationUtils.loadAnimation(MainActivity.this, R.anim.main_close_right);
		animationSet2.setFillAfter(true);
		animationSet2.setDuration(500);
		animationSet2.setInterpolator(new DecelerateInterpolator());
		right.startAnimation(animationSet2);
	}
	
	/**
	 * Inflates the menu and wires its listeners. The five kemuyi tiles get both listeners, but
	 * onClick has no branch for them: their action comes from the animation that onTouch starts.
	 */
	private void showMain()
	{
		setContentView(R.layout.activity_main);
		
		findViewById(R.id.kemuyi_order).setOnClickListener(this);
		findViewById(R.id.kemuyi_rand).setOnClickListener(this);
		findViewById(R.id.kemuyi_favourite).setOnClickListener(this);
		findViewById(R.id.kemuyi_wrong).setOnClickListener(this);
		findViewById(R.id.kemuyi_test).setOnClickListener(this);
		findViewById(R.id.test_record).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);
		
		findViewById(R.id.kemuyi_rand).setOnTouchListener(this);
		findViewById(R.id.kemuyi_favourite).setOnTouchListener(this);
		findViewById(R.id.kemuyi_wrong).setOnTouchListener(this);
		findViewById(R.id.kemuyi_test).setOnTouchListener(this);
		findViewById(R.id.test_record).setOnTouchListener(this);
		findViewById(R.id.kemuyi_order).setOnTouchListener(this);
		findViewById(R.id.about).setOnTouchListener(this);
		findViewById(R.id.kemu_6).setOnTouchListener(this);
		findViewById(R.id.kemu_7).setOnTouchListener(this);
		findViewById(R.id.kemu_8).setOnTouchListener(this);
		
		findViewById(R.id.kemu_6).setOnClickListener(this);
		findViewById(R.id.kemu_7).setOnClickListener(this);
		findViewById(R.id.kemu_8).setOnClickListener(this);
		
		findViewById(R.id.light_btn).setOnClickListener(this);
		// The listener is attached, but the lamp button is hidden, so it cannot be tapped while
		// GONE.
		findViewById(R.id.light_btn).setVisibility( View.GONE );
		
		findViewById(R.id.exit_btn).setOnClickListener(this);
		// Swaps the exit button's pressed background. It returns false so that the click still
		// reaches onClick.
		findViewById(R.id.exit_btn).setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((Button)v).setBackgroundResource(R.drawable.exit_btn_down);
				}
				if(event.getAction() == MotionEvent.ACTION_UP 
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					((Button)v).setBackgroundResource(R.drawable.exit_btn);
				}
				
				return false;
			}
		});
		
		SettingManager.instance().getBoolean("has_show_light_tips", false);
		// The light tips view is always hidden, whatever the stored flag says.
		findViewById(R.id.light_tips).setVisibility(View.GONE);
		
		findViewById(R.id.privacy).setOnClickListener(this);
		findViewById(R.id.me).setOnClickListener(this);
		findViewById(R.id.beian).setOnClickListener(this);
	}
	
	/**
	 * Handles the five tiles. Every branch opens QuestionActivity with type 2 and a sub_type of 1
	 * for order, 2 for random, 3 for favourites, 4 for test and 5 for wrong answers. The favourite
	 * and wrong tiles show a toast instead when they have nothing saved.
	 */
	private void tclick(final int vid)
	{
		if(vid == R.id.kemuyi_order)
		{
			// A qid greater than 0 means saved order progress. For example, with 37 the dialog
			// names question 37, Continue passes qid 37, and the other button resets everything
			// and passes 0.
			int qid = QuestionUtils.getCurrentQid(2);
			if(qid > 0)
			{
				AlertDialog.Builder builder = null;
				try {
					builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} catch (NoSuchMethodError e) {
					builder = new AlertDialog.Builder(this);
				}
				LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        final View view = inflater.inflate(R.layout.dialog_again, null);
	            builder.setView(view);
	            final Dialog dd = builder.create();
	            dd.setCancelable(false);
	            dd.show();
	            
	            ((TextView)view.findViewById(R.id.tips)).setText("您上次练习到第"+qid+"题，是否接着练习？");
	            // Restart: clears the saved answers and selections and sets the current qid to 0
	            // before starting, so the new screen sees fresh state.
	            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						dd.dismiss();
						QuestionUtils.resetUserSelect(2);
						QuestionUtils.setCurrentQid(2, 0);
						QuestionUtils.resetOrderQuesAnswer(2);
						Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
						intent.putExtra("type", 2);
						intent.putExtra("sub_type", 1);
						intent.putExtra("qid", 0);
						MainActivity.this.startActivity(intent);
					}
				});
				// Continue passes the saved qid, which the listener captures from the enclosing
				// method.
				view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						dd.dismiss();
						Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
						intent.putExtra("type", 2);
						intent.putExtra("sub_type", 1);
						intent.putExtra("qid", qid);
						MainActivity.this.startActivity(intent);
					}
				});
			}
			else
			{
				// With no saved progress, the screen starts without a qid extra.
				Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("sub_type", 1);
				startActivity(intent);
			}
		}
		else if(vid == R.id.kemuyi_rand)
		{
			Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("sub_type", 2);
			startActivity(intent);
		}
		else if(vid == R.id.kemuyi_favourite)
		{
			// An empty favourites string means nothing has been starred yet.
			if(QuestionUtils.c4GetFavorite().length() == 0)
			{
				Toast.makeText(MainActivity.this, "你还没有收藏题目", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("sub_type", 3);
				startActivity(intent);
			}
		}
		else if(vid == R.id.kemuyi_test)
		{
			Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("sub_type", 4);
			startActivity(intent);
		}
		else if(vid == R.id.kemuyi_wrong)
		{
			// A wrong-answer list of size 0 means there is nothing to review.
			if(QuestionUtils.c4GetWrong(this).size() == 0)
			{
				Toast.makeText(MainActivity.this, "你还没答错题目", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("sub_type", 5);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Routes clicks from every view except the five tiles, which tclick handles.
	 */
	@Override
	public void onClick(View v) 
	{
		int vid = v.getId();
		
		if(vid == R.id.about)
		{
			Intent intent = new Intent(MainActivity.this,ReportActivity.class);
			startActivity(intent);
		}
		else if(vid == R.id.test_record)
		{
			Intent intent = new Intent(MainActivity.this,TestRecordActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
		}
		else if(vid == R.id.kemu_6)
		{
			Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("sub_type", 6);
			startActivity(intent);
		}
		else if(vid == R.id.kemu_7)
		{
			Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("sub_type", 7);
			startActivity(intent);
		}
		else if(vid == R.id.kemu_8)
		{
			Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("sub_type", 8);
			startActivity(intent);
		}
		else if(vid == R.id.light_btn)
		{
			// Flips both flags together so that this screen and the question screen agree, then
			// repaints right away.
			light = !light;
			QuestionActivity.light = !QuestionActivity.light;
			changeBgColor();
		}
		else if(vid == R.id.exit_btn)
		{
			// Does the same as the back key: the doors close first, then the exit dialog appears.
			showClose();
		}
		else if(vid == R.id.privacy)
		{
			showPrivacy();
		}
		else if(vid == R.id.me)
		{
			Intent intent = new Intent(MainActivity.this,MeActivity.class);
			startActivity(intent);
		}
		else if(vid == R.id.beian)
		{
			try
			{
				String url = "https://beian.miit.gov.cn";
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// Sets the inherited safe flag before leaving for an outside activity, as
				// showPrivacy and the exit button also do.
				safe = true;
				startActivity(it);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void dataCallback(int code)
	{
		
	}
	
	/**
	 * Builds the exit dialog. The rating button appears only when the stored settings allow it,
	 * and the dialog is shown only after all three buttons have listeners.
	 */
	private void showExit()
	{
		AlertDialog.Builder builder = null;
		try {
			builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		} catch (NoSuchMethodError e) {
			builder = new AlertDialog.Builder(MainActivity.this);
		}
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_exit, null);
        builder.setView(view);
        final Dialog dd = builder.create();
        dd.setCancelable(false);
        
        ((TextView)view.findViewById(R.id.title)).setText("退出应用");
        
        // The rating button requires unum < num. With the defaults, unum 0 and num 100, this check
        // passes.
        int num = SettingManager.instance().getInt("num", 100);
        int unum = SettingManager.instance().getInt("unum", 0);
        
        int ts = (int)(System.currentTimeMillis()/1000);
        SettingManager.instance().getInt("sts", ts);
        Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(currentTime);
        String ts2 = SettingManager.instance().getString("numts", "");
        // When the stored day string differs from today and "to" is false, unum counts as 0 for
        // this decision only; nothing is written back.
        if( !dateString.equals(ts2)  && !SettingManager.instance().getBoolean("to", true) )
        {
        	unum = 0;
        }
        // All four must hold: "good" is set, no store visit has been recorded, the count is below
        // the limit, and the user has no VIP.
        if(SettingManager.instance().getBoolean("good", false) && !SettingManager.instance().getBoolean("has_market", false) && unum<num && !PayUtils.getInstance().hasVip() )
        {
        	view.findViewById(R.id.good).setVisibility(View.VISIBLE);
        	
        	String channel = "";
        	try {
        		// Reads the channel name from this app's manifest meta-data. It stays empty if the
        		// lookup throws.
        		channel = getPackageManager().getApplicationInfo(
        				getPackageName(), PackageManager.GET_META_DATA
        		).metaData.getString("UMENG_CHANNEL");
        	} catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        	}
        	
        	String pk = "";
        	// Prefers the store named by the channel if it is installed. Otherwise the loop scans
        	// every store: the first installed one is taken, and a later installed one replaces it
        	// only if its key is in the seven-key list. For example, if one unlisted store and one
        	// listed store are installed, the listed store wins in either iteration order. If none
        	// are installed, pk stays empty.
        	if( cpackname.containsKey(channel) && isPkgInstalled(cpackname.get(channel)) )
        	{
        		pk = cpackname.get(channel);
        	}
        	else
        	{
        		for(Object key : cpackname.keySet())
        		{
        			if( isPkgInstalled(cpackname.get(key)) )
        			{
        				if(pk.length() == 0)
        				{
        					pk = cpackname.get(key);
        				}
        				else
        				{
        					if(key.equals("huawei") || key.equals("oppo") || key.equals("vivo") || key.equals("xiaomi") || key.equals("lenovo") || 
        							key.equals("samsung") || key.equals("meizu"))
        						pk = cpackname.get(key);
        				}
        			}
        		}
        	}
        	// A final copy so that the click listener can capture it.
        	final String packname = pk;
        	
        	// Records the visit in "has_market" so the button is not offered again. It also
        	// reopens the doors before leaving for the store.
        	view.findViewById(R.id.good).setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{
        			dd.dismiss();
        			showOpen();
        			SettingManager.instance().setBoolean("has_market", true);
        			goToMarket(packname);
        		}
        	});
        }
        else
        {
        	view.findViewById(R.id.good).setVisibility(View.GONE);
        }
        
        // Cancel undoes showClose by reopening the doors.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				dd.dismiss();
				showOpen();
			}
		});
        // Sets safe before finishing, as the other exits from this screen do.
        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				dd.dismiss();
				safe = true;
				MainActivity.this.finish();
			}
		});
        dd.show();
        
		try {
			getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA
			).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void updateBackground()
	{
		
	}
	
	private void initQuesData()
	{
		
	}
	
	/**
	 * Needs a laid-out view, because it reads the view's width. vw is vl percent of that width.
	 * For example, width 200 and vl 30 give vw 60 and a move from 0 to -140. With vl 80, vw is 160
	 * and the move runs from -200 to -40. The y offset stays at 0, and fillAfter keeps the end
	 * position.
	 */
	private void barAni(final int id,final double vl)
	{
		View v = findViewById(id);
		
		int width = v.getWidth();
		int vw = (int) (width*vl/100);
		if(vl > 50)
		{
			TranslateAnimation translateAnimation = new TranslateAnimation(0, -width , 0, vw-width , 0, 0 , 0, 0);
            translateAnimation.setDuration(1000);
            translateAnimation.setFillAfter(true);
            v.startAnimation(translateAnimation);
		}
		else
		{
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0 , 0, vw-width , 0, 0 , 0, 0);
            translateAnimation.setDuration(1000);
            translateAnimation.setFillAfter(true);
            v.startAnimation(translateAnimation);
		}
	}
	
	/**
	 * Only the first BACK event of a press, with repeat count 0, is consumed and closes the doors.
	 * Repeats and all other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			showClose();
			
			result = true;
		}
		else 
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Repaints from light on every resume, then schedules the 1001 message and updates the
	 * visibility of the "me" button.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		updateBackground();
		
		changeBgColor();
		
		// A new Timer posts 1001 after 500 ms from its own thread; the handler moves the work back
		// to the main thread. The timer then ends, so its thread doesn't linger.
		final Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				t.cancel();
				Message msg = new Message();
				msg.what = 1001;
				handler.sendMessage(msg);
			}
		}, 500);
		
		try {
			// The "me" entry is shown only for a VIP without hasCme. Any exception from these
			// checks is printed and the view is left as it is.
			if( PayUtils.getInstance().hasVip() && !PayUtils.getInstance().hasCme() )
			{
				findViewById(R.id.me).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call inflates a new full-screen overlay on top of the content and keeps a reference
	 * only to the newest one. A repeat count of 30 means 31 turns of 2000 ms, so the spinner stops
	 * after 62 seconds.
	 */
	public void showLoading()
	{
		loading = View.inflate(this, R.layout.pop_loading, null);
		this.addContentView(loading, new FrameLayout.LayoutParams 
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		loading.setVisibility(View.VISIBLE);
		View v = loading.findViewById(R.id.imageView);
		
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(2000);
		rotate.setRepeatCount(30);
		v.setAnimation(rotate);
		rotate.startNow();
	}
	
	/**
	 * Stops the spinner and hides the overlay without removing it. It does nothing before the
	 * first showLoading.
	 */
	public void hideLoading()
	{
		if( loading != null )
		{
			loading.findViewById(R.id.imageView).clearAnimation();
			loading.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * For the menu rows, swaps the pressed background. For the five tiles, a press starts a
	 * looping bounce and sets the tag to 0, a lift sets it to 1, and a cancel sets it to 2. At
	 * each 500 ms repeat, a tag above 0 stops the animation and a tag of 1 runs tclick. The action
	 * therefore fires up to 500 ms after the lift. Returning false lets the click reach onClick
	 * too.
	 */
	@Override
	public boolean onTouch(final View v, MotionEvent event) 
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(v.getId() == R.id.about)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2_down);
			}
			if(v.getId() == R.id.test_record)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2_down);
			}
			if(v.getId() == R.id.kemu_6)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2_down);
			}
			if(v.getId() == R.id.kemu_7)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2_down);
			}
			if(v.getId() == R.id.kemu_8)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2_down);
			}
			
			if(v.getId() == R.id.kemuyi_order)
			{
				// Each tile grows from 0.6 to full size around its own pivot: order around the
				// bottom-right corner, random bottom-left, favourite top-right, wrong top-left,
				// and test the centre.
				ScaleAnimation scaleAnimation = new ScaleAnimation(.6f, 1.0f, .6f, 1.0f,
						Animation.RELATIVE_TO_SELF, 1f , Animation.RELATIVE_TO_SELF, 1f);
				
				final int dut = 500;
				
				scaleAnimation.setRepeatCount(Animation.INFINITE);
				scaleAnimation.setDuration(dut);
				scaleAnimation.setInterpolator(new BounceInterpolator());
				scaleAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) 
					{
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) 
					{
						// The tag is read as an Integer. It is set to 0 right after the start,
						// well before the first repeat 500 ms later.
						if( (Integer) v.getTag() > 0 )
						{
							v.clearAnimation();
						}
						if( (Integer) v.getTag() == 1)
						{
							tclick( v.getId() );
						}
					}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{
					}
				});
				
				v.startAnimation(scaleAnimation);
				// Tag 0 marks the tile as still pressed, so the repeat listener lets the animation
				// keep looping.
				v.setTag(0);
			}
			else if(v.getId() == R.id.kemuyi_rand)
			{
				ScaleAnimation scaleAnimation = new ScaleAnimation(.6f, 1.0f, .6f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0f , Animation.RELATIVE_TO_SELF, 1f);
				
				final int dut = 500;
				
				scaleAnimation.setRepeatCount(Animation.INFINITE);
				scaleAnimation.setDuration(dut);
				scaleAnimation.setInterpolator(new BounceInterpolator());
				scaleAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) 
					{
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) 
					{
						if( (Integer) v.getTag() > 0 )
						{
							v.clearAnimation();
						}
						if( (Integer) v.getTag() == 1)
						{
							tclick( v.getId() );
						}
					}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{
					}
				});
				
				v.startAnimation(scaleAnimation);
				v.setTag(0);
			}
			else if(v.getId() == R.id.kemuyi_favourite)
			{
				ScaleAnimation scaleAnimation = new ScaleAnimation(.6f, 1.0f, .6f, 1.0f,
						Animation.RELATIVE_TO_SELF, 1.0f , Animation.RELATIVE_TO_SELF, 0f);
				
				final int dut = 500;
				
				scaleAnimation.setRepeatCount(Animation.INFINITE);
				scaleAnimation.setDuration(dut);
				scaleAnimation.setInterpolator(new BounceInterpolator());
				scaleAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) 
					{
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) 
					{
						if( (Integer) v.getTag() > 0 )
						{
							v.clearAnimation();
						}
						if( (Integer) v.getTag() == 1)
						{
							tclick( v.getId() );
						}
					}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{
					}
				});
				
				v.startAnimation(scaleAnimation);
				v.setTag(0);
			}
			else if(v.getId() == R.id.kemuyi_wrong)
			{
				ScaleAnimation scaleAnimation = new ScaleAnimation(.6f, 1.0f, .6f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_SELF, 0f);
				
				final int dut = 500;
				
				scaleAnimation.setRepeatCount(Animation.INFINITE);
				scaleAnimation.setDuration(dut);
				scaleAnimation.setInterpolator(new BounceInterpolator());
				scaleAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) 
					{
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) 
					{
						if( (Integer) v.getTag() > 0 )
						{
							v.clearAnimation();
						}
						if( (Integer) v.getTag() == 1)
						{
							tclick( v.getId() );
						}
					}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{
					}
				});
				
				v.startAnimation(scaleAnimation);
				v.setTag(0);
			}
			else if(v.getId() == R.id.kemuyi_test)
			{
				ScaleAnimation scaleAnimation = new ScaleAnimation(.6f, 1.0f, .6f, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
				
				final int dut = 500;
				
				scaleAnimation.setRepeatCount(Animation.INFINITE);
				scaleAnimation.setDuration(dut);
				scaleAnimation.setInterpolator(new BounceInterpolator());
				scaleAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) 
					{
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) 
					{
						if( (Integer) v.getTag() > 0 )
						{
							v.clearAnimation();
						}
						if( (Integer) v.getTag() == 1)
						{
							tclick( v.getId() );
						}
					}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{
					}
				});
				
				v.startAnimation(scaleAnimation);
				v.setTag(0);
			}
		}
		// Restores the row backgrounds. For the tiles, it records how the touch ended for the
		// animation listener to act on.
		if(event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP)
		{
			if(v.getId() == R.id.about)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2);
			}
			if(v.getId() == R.id.test_record)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2);
			}
			if(v.getId() == R.id.kemu_6)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2);
			}
			if(v.getId() == R.id.kemu_7)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2);
			}
			if(v.getId() == R.id.kemu_8)
			{
				v.setBackgroundResource(R.drawable.menu_bg_2);
			}
			
			if(v.getId() == R.id.kemuyi_order)
			{
				// An UP sets tag 1, so the action runs at the next repeat. A CANCEL sets tag 2, so
				// only the animation stops.
				if( event.getAction() == MotionEvent.ACTION_UP )
					v.setTag(1);
				else
					v.setTag(2);
			}
			else if(v.getId() == R.id.kemuyi_rand)
			{
				if( event.getAction() == MotionEvent.ACTION_UP )
					v.setTag(1);
				else
					v.setTag(2);
			}
			else if(v.getId() == R.id.kemuyi_favourite)
			{
				if( event.getAction() == MotionEvent.ACTION_UP )
					v.setTag(1);
				else
					v.setTag(2);
			}
			else if(v.getId() == R.id.kemuyi_wrong)
			{
				if( event.getAction() == MotionEvent.ACTION_UP )
					v.setTag(1);
				else
					v.setTag(2);
			}
			else if(v.getId() == R.id.kemuyi_test)
			{
				if( event.getAction() == MotionEvent.ACTION_UP )
					v.setTag(1);
				else
					v.setTag(2);
			}
		}
		
		// Returning false keeps the view's own click handling, which onClick then receives.
		return false;
	}

	/**
	 * Sets safe before opening the privacy screen.
	 */
	private void showPrivacy()
	{
		safe = true;
		Intent intent = new Intent(MainActivity.this,PrivacyActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the store page of this app's own package, limited by setPackage to the given store
	 * package. The app's package name goes into the URI along with an extra query parameter. A
	 * failure to start, such as no matching activity, is caught and printed.
	 */
	public void goToMarket(String packageName) 
	{
		String pn = MainActivity.this.getPackageName();
		Uri uri = Uri.parse("market://details?id="+pn+"&th_name=need_comment");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try 
		{
			// 用指定包名的应用商店打开本应用的详情页
			intent.setPackage(packageName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for null or empty names. getApplicationInfo throws NameNotFoundException for
	 * packages that are not installed, which also gives false.
	 */
	public boolean isPkgInstalled(String pkgName) 
	{
		boolean ret = false;
		if (pkgName != null && !"".equals(pkgName)) 
		{
			try 
			{
			   ApplicationInfo pi = getPackageManager().getApplicationInfo(pkgName, 0);
			   if (pi != null) 
				   ret = true;
			} 
			catch (PackageManager.NameNotFoundException e) {}
		}
		return ret;
	}

	/**
	 * Finishes the instance that onCreate recorded most recently, and does nothing if none was
	 * ever created.
	 */
	public static void Appexit()
	{
		if( mact != null )
			mact.finish();
	}
	
}
