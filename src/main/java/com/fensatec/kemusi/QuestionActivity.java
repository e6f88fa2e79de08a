/*
 * Runs one question-practice or timed-exam session on a ViewPager. onCreate takes the mode either
 * from the launching intent or from a JSON snapshot saved in settings under "mfixex". initView
 * then builds one ViewPagerFragment per question id, and navigation, answering, favorites,
 * read-aloud and the exam clock all work from that id list. Timers and worker threads send UI
 * updates back through the static handler, whose message codes map to the update methods. Free use
 * is metered by dated counters in SettingManager, each checked by a check...Num method, and a
 * spent quota opens a dialog that leads to PayActivity.
 */
package com.fensatec.kemusi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.libs.CryptTool;
import com.fensatec.libs.HttpGet;
import com.fensatec.libs.PayUtils;
import com.fensatec.libs.SoundManager;
import com.fensatec.soutil.soutil;
import com.fensatec.ui.AdapterPagerQuestion;
import com.fensatec.ui.ViewPagerFragment;
import com.fensatec.utils.CacheUtils;
import com.fensatec.utils.FileLoaderUtils;
import com.fensatec.utils.FileUtils;
import com.fensatec.utils.QuestionUtils;
import com.fensatec.utils.SettingManager;
import com.fensatec.utils.SpeekUtils;

import java.io.BufferedOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends ZSafeActivity implements OnClickListener {
	/**
	 * Created in onCreate on the main thread and public static, so any class can post to it, while
	 * the messages are handled on the main thread. Codes: 1 data callback, 100 favorite and
	 * navigation icons for the question id in arg1, 101 auto-read icon, 102 exam clock, 104
	 * navigation icons, 105 colors, 200 record an answer (arg1 result, arg2 question id, obj
	 * selection), 1000 and 1001 sound icon on and off, 2000 the checkAniNum quota check.
	 */
	public static Handler handler = null;

	/**
	 * Day or night color scheme. It is static, so it outlives this activity instance, and the
	 * light button flips it together with MainActivity.light.
	 */
	public static boolean light = true;
	
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * One page per entry of list, in the same order, so fragmentList.get(i) shows question id
	 * list.get(i).
	 */
	private List<Fragment> fragmentList;
	
	private DrawerLayout mDrawerLayout;
	
	/**
	 * Question ids in page order; pager positions are 0-based indexes into it. Built by initView,
	 * or filled by initStudyProcess when a session is restored.
	 */
	private List<Integer> list;
	
	private static boolean showb = false;

	private int cid;
	
	public static JSONObject lock = new JSONObject();

	private Dialog good_dialog;
	
	private BufferedOutputStream speekbuf;

	/**
	 * 1 or 2; selects the c1 or c4 question set in QuestionUtils and the exam points per right
	 * answer (1 or 2).
	 */
	private int type = 1;
	
	/**
	 * Mode: 1 in order, 2 shuffled, 3 favorites, 4 timed exam, 5 wrong-answer review, 6 to 8
	 * questions of kind 1 to 3 from getTypeIds.
	 */
	private int sub_type = 1;
	
	/**
	 * A pager index, not a question id, opened at start; it comes from the intent extra or from a
	 * restored snapshot.
	 */
	private int qid = 0;
	
	/**
	 * Number of pages; the last page is num - 1, and every first/last check compares against that.
	 */
	private int num = 0;
	
	/**
	 * Answers given in this session, keyed by page index as a string, true when correct. The exam
	 * uses it to block skipping ahead and to score.
	 */
	private JSONObject has_ans = new JSONObject();
	
	static final int RESULT_SELECT_NUMBER = 1;

	private ViewPager vp;

	private MediaPlayer mPlayer;
	
	private AudioManager mAudioManager;
	
	/**
	 * Exam seconds left. The exam timer lowers it once a second; 2700 seconds is 45 minutes, which
	 * updateTimer shows as "45:00".
	 */
	private int second = SECOND;
	
	static final int SECOND=2700;
	
	private Timer timer = null;
	
	private Timer btimer = null;
	
	private int net = 0;
	
	private static String token = "";

	private int bidx = 0;
	
	/**
	 * Start of the current eye-rest window; showYs moves it forward each time it shows the
	 * reminder.
	 */
	private long enter_time = 0;
	
	private long qys_time = 0;
	
	/**
	 * Set in onPause while good_dialog is showing, so onResume can tell how long the user was
	 * away.
	 */
	private long good_time = 0;

	private String comment_text;
	
	private HashMap<String, String> cpackname = new HashMap<String, String>();
	
	private boolean hasinitsp = false;
	
	/**
	 * Exam tallies shown live on screen. showFinishDialog counts again from has_ans rather than
	 * using these.
	 */
	private int right = 0, wrong = 0;

	/**
	 * A MediaPlayer can only change playback speed from API 23 on. When this is true, audio is
	 * fetched at speed 5 and sped up locally; otherwise the chosen speed is built into the
	 * downloaded file.
	 */
	private boolean canSpeed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	/**
	 * Indexed by the speek_speed setting, which moves in steps of two over 3, 5, 7 and 9, giving
	 * 0.75x, 1.0x, 1.3x and 1.6x.
	 */
	private float[] speedFloat = new float[]{1.0f, 1.0f, 1.0f, 0.75f, 1.0f, 1.0f, 1.0f, 1.3f, 1.0f, 1.6f};
	
	/**
	 * Whether to move on by itself after a right answer (rnext) or a wrong one (wnext). The
	 * switches in the side menu persist both.
	 */
	private boolean rnext = true, wnext = false;

	private AudioTrack audioTrack;
	
	/**
	 * Distribution channel read from the app's manifest meta-data. One specific value moves the
	 * payment login from the quota checks to start-up.
	 */
	private String channel = "";

	/**
	 * Set when the user leaves a spent exam quota for PayActivity; onResume then finishes this
	 * activity, whose pages were never built.
	 */
	private boolean showTestPay = false;
	
	/**
	 * The guide step that show_tips currently shows.
	 */
	private View guild = null;
	
	/**
	 * Tracks the side menu so the settings button can toggle it.
	 */
	private boolean menuOpened = false;

	/**
	 * Creates the handler first, then the layout and shared helpers, then picks the session
	 * source. An empty "mfixex" snapshot means a fresh start from the intent extras; otherwise
	 * initStudyProcess fills type, sub_type, num, has_ans, second and list before initView runs
	 * with notProc false.
	 */
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					dataCallback(msg.arg1);
				}
				if (msg.what == 100) {
					updateFavoriteState(msg.arg1);

				} else if (msg.what == 101) {
					updateAutoPlaySoundState();

				} else if (msg.what == 102) {
					updateTimer();

				} else if (msg.what == 103) {


				}else if (msg.what == 104) {
					frameEnter(msg.arg1);
					
				}else if (msg.what == 105) {
					changeBgColor();
				}else if (msg.what == 200) {
					answer(msg.arg1,msg.arg2,(JSONArray) msg.obj);
				}else if (msg.what == 300) {
					
				}else if (msg.what == 400) {
					
				}else if (msg.what == 1000) {
					((ImageView) findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound_select);
				}else if (msg.what == 1001) {
					((ImageView) findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound);
				}else if (msg.what == 2000) {
					checkAniNum(true);
				}
				super.handleMessage(msg);
			}
        };
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_question);

		// The helpers are set up before anything below reads settings, and before speek uses the
		// cache path.
		SettingManager.init(this);
		CacheUtils.init(this);
		CacheUtils.initImageLoaderCache(this);
		FileLoaderUtils.init(this, 3, 30000);
		SoundManager.getInstance().init(this);

		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// A non-empty snapshot takes priority, and the intent extras are then ignored.
		String proc = SettingManager.instance().getString("mfixex", "");
		if(proc.equals("")){
			// A fresh start needs the "type" and "sub_type" extras; qid is optional and falls back
			// to page 0.
			Bundle bundle = getIntent().getExtras();
			type = bundle.getInt("type");
			sub_type = bundle.getInt("sub_type");
			if(bundle.containsKey("qid")){
				qid = bundle.getInt("qid");
			}else{
				qid = 0;
			}
		}
		
		right = 0;
		wrong = 0;
		// second is reset here, before initStudyProcess can overwrite it with a saved time left.
		second = SECOND;
		timer = null;
		btimer = null;
		bidx = 0;
		enter_time = System.currentTimeMillis();
		qys_time = System.currentTimeMillis();
		
		// Auto-reading starts off in every new session, so pages speak on their own only after the
		// user turns it on again.
		SettingManager.instance().setBoolean("auto_sound", false);

		// Moves the stored speed onto the odd steps used by speedFloat. An even value is raised by
		// one and clamped to 3 to 9, so 4 becomes 5, 2 becomes 3, and 10 becomes 11 and then 9. An
		// odd value is kept.
		int s = SettingManager.instance().getInt("speek_speed", 5);
		if(s % 2 != 1){
			if((++s) < 3){
				s = 3;
			}
			if(s > 9){
				s = 9;
			}
		}
		SettingManager.instance().setInt("speek_speed", s);

		// The restore has to run before initView, which reads list and the restored fields.
		if(!proc.equals("")){
			initStudyProcess();
		}

		initDrawerLayout();
		initView(proc.equals(""));

		// The guide overlay shows only once ever, because the flag is stored before it is shown.
		if(!SettingManager.instance().getBoolean("has_show_ques_tips", false)){
			SettingManager.instance().setBoolean("has_show_ques_tips", true);
			show_tips();
		}

		// Applies the colors now that initView has built the pager.
		changeBgColor();

		lightAni();

		// Channel names mapped to store package names, the kind of argument that goToMarket and
		// isPkgInstalled take.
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

		// If the package lookup fails, channel stays empty and the check below is false.
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		}catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// On this one channel, a non-VIP user with no cached UUID is logged in at start-up. Other
		// channels do this later, in the quota checks, shortly before a limit. The login key is
		// the first '|'-separated field of the decoded info string, and both callbacks ignore the
		// result.
		if(channel.equals("vivo")){
			if(PayUtils.getInstance().getUUIDCache().equals("") && !PayUtils.getInstance().isVip()){
				String info = soutil.info(this);
				char[] infoc = info.toCharArray();
				String infos = FileLoaderUtils.decodeClass(infoc, 5);
				final String[] parts = infos.split("[|]");
				PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
					@Override
					public void OnSuccess(JSONObject data) {

					}
					@Override
					public void OnError(int code, String msg) {

					}
				});
			}
		}
	}
	
	/**
	 * Rotates the button forward and back for as long as its view lives.
	 */
	private void lightAni() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.light_rotate);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		findViewById(R.id.light_btn).startAnimation(animation);
	}

	/**
	 * Applies the light or dark color to the root, to the question area when the layout has one,
	 * and to the button icon, and then to the pages.
	 */
	private void changeBgColor() {
		if(light){
			findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.ques_color_light));
			if(findViewById(R.id.ques_ctx_bg) != null) {
				findViewById(R.id.ques_ctx_bg).setBackgroundColor(getResources().getColor(R.color.quesctx_color_light));
			}
			((ImageView)findViewById(R.id.light_btn)).setImageResource(R.drawable.light_open);
		}else{
			findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.ques_color_dark));
			if(findViewById(R.id.ques_ctx_bg) != null) {
				findViewById(R.id.ques_ctx_bg).setBackgroundColor(getResources().getColor(R.color.quesctx_color_dark));
			}
			((ImageView)findViewById(R.id.light_btn)).setImageResource(R.drawable.light_close);
		}
		// Only the current page and its two neighbours are updated, since those are the pages the
		// pager keeps alive. Pages further away are not touched here. Without pages (the exam
		// quota is used up) there is nothing to update.
		if(vp == null) return;
		int c = vp.getCurrentItem();
		ViewPagerFragment vpf = ((ViewPagerFragment)fragmentList.get(c));
		if(vpf != null){
			vpf.updateBg(light);
		}
		if(c -1 >= 0){
			vpf = ((ViewPagerFragment)fragmentList.get(c - 1));
			if(vpf != null){
				vpf.updateBg(light);
			}
		}
		if(c +1 < fragmentList.size()){
			vpf = ((ViewPagerFragment)fragmentList.get(c + 1));
			if(vpf != null){
				vpf.updateBg(light);
			}
		}
	}
	
	/**
	 * Lays a full-screen guide over the content. guild_1 is the first step shown; each tap hides
	 * the current step and shows the next of the four queued ones. The tap after the last step
	 * hides the overlay, so five taps dismiss it.
	 */
	private void show_tips(){
		final View tips = View.inflate(this, R.layout.pop_ques_tips, null);

		final Queue<View> queue = new LinkedList<View>();
		guild = tips.findViewById(R.id.guild_1);
		queue.add(tips.findViewById(R.id.guild_2));
		queue.add(tips.findViewById(R.id.guild_3));
		queue.add(tips.findViewById(R.id.guild_4));
		queue.add(tips.findViewById(R.id.guild_5));
		
		addContentView(tips, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		tips.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(queue.isEmpty()){
					tips.setVisibility(View.GONE);
				}else{
					View v1 = queue.poll();
					if(v1 == null){
						tips.setVisibility(View.GONE);
					}else{
						guild.setVisibility(View.GONE);
						v1.setVisibility(View.VISIBLE);
						guild = v1;
					}
				}
			}
		});
	}

	/**
	 * Wires the right-hand settings panel: voice, speed, volume, font size and the two
	 * auto-advance switches. Each value is written to SettingManager as soon as it changes.
	 */
	private void initDrawerLayout(){
		// An empty listener makes the panel clickable, so taps on its background stop there
		// instead of reaching the page beneath.
		findViewById(R.id.menu_right).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){

			}
		});
		
		findViewById(R.id.rclose).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				_hideMenuRight();
			}
		});

		final ImageView sex = (ImageView)findViewById(R.id.sex);
		// speek_type toggles between 0 and 1. speek also puts it into the cached audio file name,
		// so after a switch the other voice is fetched instead of an old file being replayed.
		if(SettingManager.instance().getInt("speek_type", 0) == 0) {
			sex.setImageResource(R.drawable.girl);
		}else {
			sex.setImageResource(R.drawable.boy);
		}
		sex.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int type = SettingManager.instance().getInt("speek_type", 0);
				if(type == 0) {
					sex.setImageResource(R.drawable.boy);
					SettingManager.instance().setInt("speek_type", 1);
					SpeekUtils.updateSetting();
				}else {
					sex.setImageResource(R.drawable.girl);
					SettingManager.instance().setInt("speek_type", 0);
					SpeekUtils.updateSetting();
				}
			}
		});


		final TextView speedTv = (TextView)findViewById(R.id.speed_text);
		speedTv.setText(SettingManager.instance().getInt("speek_speed", 5)+"");
		findViewById(R.id.speed_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int s = SettingManager.instance().getInt("speek_speed", 5);
				// The speed steps by two within 3 to 9, so it stays on the odd indexes of speedFloat.
				if (s > 3) {
					s -= 2;
					speedTv.setText(s+"");
					SettingManager.instance().setInt("speek_speed", s);
					SpeekUtils.updateSetting();
				}
			}
		});
		findViewById(R.id.speed_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int s = SettingManager.instance().getInt("speek_speed", 5);
				// Mirrors the decrease: 7 becomes 9, and 9 stays at 9.
				if (s < 9) {
					s += 2;
					speedTv.setText(s+"");
					SettingManager.instance().setInt("speek_speed", s);
					SpeekUtils.updateSetting();
				}
			}
		});


		final TextView voTv = (TextView)findViewById(R.id.vo_text);
		voTv.setText(SettingManager.instance().getInt("speek_sound", 5)+"");
		findViewById(R.id.vo_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Volume moves by one within 3 to 9.
				int s = SettingManager.instance().getInt("speek_sound", 5);
				if(s > 3) {
					s--;
					voTv.setText(s+"");
					SettingManager.instance().setInt("speek_sound", s);
					SpeekUtils.updateSetting();
				}
			}
		});
		findViewById(R.id.vo_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int s = SettingManager.instance().getInt("speek_sound", 5);
				if(s < 9) {
					s++;
					voTv.setText(s+"");
					SettingManager.instance().setInt("speek_sound", s);
					SpeekUtils.updateSetting();
				}
			}
		});


		final TextView fontTv = (TextView)findViewById(R.id.font_text);
		fontTv.setText(SettingManager.instance().getInt("font_size", 18)+"");
		// Written as 18 on every open, whatever font_size is set to below.
		SettingManager.instance().setInt("mfont_size", 18);
		findViewById(R.id.font_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lowers the size by one down to 9; at 9 or below a toast refuses. Only the
				// current page and its neighbours are refreshed, as in changeBgColor.
				int s = SettingManager.instance().getInt("font_size", 18);
				if(s <= 9) {
					Toast.makeText(QuestionActivity.this, "不能再小了", Toast.LENGTH_SHORT).show();
					return;
				}
				s--;
				fontTv.setText(s+"");
				SettingManager.instance().setInt("font_size", s);
				((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).updateFontSize();
				if(vp.getCurrentItem() > 0) {
					((ViewPagerFragment)fragmentList.get(vp.getCurrentItem() - 1)).updateFontSize();
				}
				if(vp.getCurrentItem() < (fragmentList.size() - 1)) {
					((ViewPagerFragment)fragmentList.get(vp.getCurrentItem() +1)).updateFontSize();
				}
			}
		});
		findViewById(R.id.font_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Raises the size by one up to 18, which is also the default.
				int s = SettingManager.instance().getInt("font_size", 18);
				if(s >= 18) {
					Toast.makeText(QuestionActivity.this, "不能再大了", Toast.LENGTH_SHORT).show();
					return;
				}
				s++;
				fontTv.setText(s+"");
				SettingManager.instance().setInt("font_size", s);
				((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).updateFontSize();
				if(vp.getCurrentItem() > 0) {
					((ViewPagerFragment)fragmentList.get(vp.getCurrentItem() - 1)).updateFontSize();
				}
				if(vp.getCurrentItem() < (fragmentList.size() - 1)) {
					((ViewPagerFragment)fragmentList.get(vp.getCurrentItem() +1)).updateFontSize();
				}
			}
		});


		// When nothing is stored: advance after a right answer, stay after a wrong one.
		rnext = SettingManager.instance().getBoolean("rnext", rnext);
		((Switch)findViewById(R.id.rnext)).setChecked(rnext);
		((Switch)findViewById(R.id.rnext)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rnext = isChecked;
				SettingManager.instance().setBoolean("rnext", rnext);
			}
		});

		wnext = SettingManager.instance().getBoolean("wnext", wnext);
		((Switch)findViewById(R.id.wnext)).setChecked(wnext);
		((Switch)findViewById(R.id.wnext)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wnext = isChecked;
				SettingManager.instance().setBoolean("wnext", wnext);
			}
		});
	}

	/**
	 * Slides the panel in from its own width to zero over 150 ms. It is made visible before the
	 * animation starts so the slide can be seen.
	 */
	private void _showMenuRight(){
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.menu_right) .getLayoutParams();
		TranslateAnimation tAnim = new TranslateAnimation(lp.width, 0, 0, 0);
		tAnim.setDuration(150);
		findViewById(R.id.menu_right).setVisibility(View.VISIBLE);
		findViewById(R.id.menu_right).startAnimation(tAnim);
		menuOpened = true;
	}

	/**
	 * Hides the panel only when the slide-out ends, but menuOpened flips at once, so a quick
	 * second tap on settings opens it again.
	 */
	private void _hideMenuRight(){
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.menu_right) .getLayoutParams();
		TranslateAnimation tAnim = new TranslateAnimation(0, lp.width, 0, 0);
		tAnim.setDuration(150);
		tAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.menu_right).setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
		});
		findViewById(R.id.menu_right).startAnimation(tAnim);
		menuOpened = false;
	}
	
	/**
	 * Builds the question list and pages for the mode, the pager listener, the button handlers
	 * and, for exams, the countdown. notProc false means list came from a restored snapshot and is
	 * used as it is.
	 */
	private void initView(boolean notProc){
		// A spent exam quota stops here, after checkTestNum has shown its dialog. vp and
		// fragmentList are then left null, which changeBgColor allows for.
		if(sub_type == 4 && checkTestNum(true)){
			return;
		}
		
		String title = "模拟考";
		
		// num starts as the size of the whole question set, or of the favorites array in mode 3.
		// Modes 3 and 5 to 8 then replace it with the size of the list they build.
		if(type == 1){
			if(sub_type == 3) {
				num = QuestionUtils.c1GetFavorite().length();
			}else {
				num = QuestionUtils.c1TotalNum(this);
			}
			
			if(sub_type == 1){
				title = "科目一顺序题";
			}else if(sub_type == 2){
				title = "科目一随机题";
			}else if(sub_type == 3){
				title = "科目一收藏题";
			}else if(sub_type == 4){
				title = "科目一模拟考";
			}else if(sub_type == 5){
				title = "科目一错题复习";
			}else if(sub_type == 6){
				title = "科目一判断题";
			}else if(sub_type == 7){
				title = "科目一单选题";
			}else if(sub_type == 8){
				title = "科目一多选题";
			}

			((TextView)findViewById(R.id.timed)).setText("时间45分钟，每题1分90分及格");
		}else if(type == 2){
			if(sub_type == 3) {
				num = QuestionUtils.c4GetFavorite().length();
			}else {
				num = QuestionUtils.c4TotalNum(this);
			}
			
			if(sub_type == 1){
				title = "科目四顺序题";
			}else if(sub_type == 2){
				title = "科目四随机题";
			}else if(sub_type == 3){
				title = "科目四收藏题";
			}else if(sub_type == 4){
				title = "科目四模拟考";
			}else if(sub_type == 5){
				title = "科目四错题复习";
			}else if(sub_type == 6){
				title = "科目四判断题";
			}else if(sub_type == 7){
				title = "科目四单选题";
			}else if(sub_type == 8){
				title = "科目四多选题";
			}

			((TextView)findViewById(R.id.timed)).setText("时间45分钟，每题2分90分及格");
		}
		
		vp = (ViewPager) findViewById(R.id.view_pager);

		fragmentList = new ArrayList<Fragment>();
		
		int i;
		if(notProc){
			list = new ArrayList<Integer>();
			// Modes 8, 7 and 6 take the ids of question kinds 3, 2 and 1 from getTypeIds.
			if(sub_type == 8){
				if(type == 1){
					list = QuestionUtils.c1getTypeIds(this, 3);
				}else{
					list = QuestionUtils.c4getTypeIds(this, 3);
				}
				num = list.size();
			}else if(sub_type == 7){
				if(type == 1){
					list = QuestionUtils.c1getTypeIds(this, 2);
				}else{
					list = QuestionUtils.c4getTypeIds(this, 2);
				}
				num = list.size();
			}else if(sub_type == 6){
				if(type == 1){
					list = QuestionUtils.c1getTypeIds(this, 1);
				}else{
					list = QuestionUtils.c4getTypeIds(this, 1);
				}
				num = list.size();
			}else if(sub_type == 5){
				if(type == 1){
					list = QuestionUtils.c1GetWrong(this);
				}else{
					list = QuestionUtils.c4GetWrong(this);
				}


				num = list.size();

			}else if(sub_type == 3){
				// Keeps only the positive ids from the favorites array; entries that fail to read
				// are logged and skipped.
				JSONArray arr = new JSONArray();
				if(type == 1){
					arr = QuestionUtils.c1GetFavorite();
				}else{
					arr = QuestionUtils.c4GetFavorite();
				}
				for(i = 0; i < arr.length(); i++){
					try {
						if(arr.getInt(i) > 0){
							list.add(arr.getInt(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				num = list.size();
			}else{
				// The remaining modes start from ids 1 to num in order, so num 3 gives [1, 2, 3];
				// mode 1 keeps this order.
				for(i = 1; i <= num; i++){
					list.add(i - 1, i);
				}

				if(sub_type == 2){
					Collections.shuffle(list);
				}else if(sub_type == 4){
					// Set-1 exam: 100 questions drawn at random from the whole set, which needs at
					// least 100 ids.
					if(type == 1){
						num = 100;
						Collections.shuffle(list);
						list = list.subList(0, 100);
					}else{
						// Set-2 exam: 50 questions in three blocks, 10 of kind 1, then 30 of kind
						// 2, then 10 of kind 3, each drawn at random. At 2 points each a full
						// score is 100. subList needs pools of at least 10, 30 and 10 ids.
						num = 50;
						List<Integer> pd, danx, duox;
						pd = QuestionUtils.c4getTypeIds(this, 1);
						danx = QuestionUtils.c4getTypeIds(this, 2);
						duox = QuestionUtils.c4getTypeIds(this, 3);
						
						Collections.shuffle(pd);
						Collections.shuffle(danx);
						Collections.shuffle(duox);

						pd = pd.subList(0, 10);
						danx = danx.subList(0, 30);
						duox = duox.subList(0, 10);

						list.clear();

						for(i = 0; i < pd.size(); i++){
							list.add(pd.get(i));
						}
						for(i = 0; i < danx.size(); i++){
							list.add(danx.get(i));
						}
						for(i = 0; i < duox.size(); i++){
							list.add(duox.get(i));
						}

					}
				}

			}
		}else{
			// A restored session keeps its own question list and count.
			num = list.size();
		}
		
		// In mode 1, earlier selections are restored per question id, so pages from an earlier
		// ordered session open with their chosen options. Empty selections are skipped.
		JSONObject se = new JSONObject();
		if(sub_type == 1) se = QuestionUtils.getUserSelect(type);

		for (i = 0; i < list.size(); i++) {
			ViewPagerFragment viewPagerFragment = new ViewPagerFragment(this, type, sub_type, list.get(i), i);
			try {
				if(sub_type == 1 && se.has(String.valueOf(list.get(i)))){
					if(se.getJSONArray(String.valueOf(list.get(i))).length() > 0) {
						viewPagerFragment.setUserSelect(se.getJSONArray(String.valueOf(list.get(i))));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fragmentList.add(viewPagerFragment);
		}
		
		// The title shows num; for example, a set-2 exam reads "（共50题）".
		title += "（共"+num+"题）";

		((TextView)findViewById(R.id.act_title)).setText(title);

		vp.setAdapter(new AdapterPagerQuestion(getSupportFragmentManager(),fragmentList));

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				// On a page change, auto-reading runs only when it is on and either the music
				// stream is audible, the user is a VIP, or there is no AudioManager. The read
				// waits 1.5 s for VIPs and 3 s for others. Any pending read is cancelled first, so
				// fast swiping only speaks the page the user stops on. If the read quota is spent,
				// auto-reading is switched off without a dialog.
				if(SettingManager.instance().getBoolean("auto_sound", false) && 
						(mAudioManager == null || (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) != 0 || PayUtils.getInstance().hasVip())
						){
					if(!checkSoundNum(false)){
						if(stimer != null){
							stimer.cancel();
							stimer = null;
						}
						stimer = new Timer();
						stimer.schedule(new TimerTask(){
							@Override
							public void run() { 
								// speek reads the pager and may show its tip dialog, so it runs
								// on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										speek();
									}
								});
							}
						}, PayUtils.getInstance().hasVip() ? 1500 : 3000);
					}else{
						SettingManager.instance().setBoolean("auto_sound", false);
					}
				}
				
				// In wrong-answer review with a spent quota, checkWrongNum shows its pay dialog
				// and the pager is pushed back one page, so swiping cannot go past the limit.
				if(sub_type == 5 && checkWrongNum(true)){
					vp.setCurrentItem(vp.getCurrentItem() - 1, true);
				}else{
					// The favorite state is looked up by the new page's question id, not by its
					// index.
					Message msg = new Message();
					msg.what = 100;
					msg.arg1 = list.get(position);
					handler.sendMessage(msg);

					msg = new Message();
					msg.what = 101;
					handler.sendMessage(msg);

					((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();
					showYs();
				}
			}
		});
		
		findViewById(R.id.back).setOnClickListener(this);
		// Swaps the back button's background while it is pressed. Returning false lets the click
		// listener still fire.
		findViewById(R.id.back).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent){
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button)view).setBackgroundResource(R.drawable.return_btn_down);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((Button)view).setBackgroundResource(R.drawable.return_btn);
                }

                return false;
            }
        });
		findViewById(R.id.setting).setOnClickListener(this);
		findViewById(R.id.menu_pre).setOnClickListener(this);
		findViewById(R.id.menu_favorite).setOnClickListener(this);
		findViewById(R.id.menu_delete).setOnClickListener(this);
		findViewById(R.id.menu_auto_sound).setOnClickListener(this);
		findViewById(R.id.menu_sound).setOnClickListener(this);
		findViewById(R.id.menu_next).setOnClickListener(this);
		findViewById(R.id.light_btn).setOnClickListener(this);
		
		findViewById(R.id.light_btn).setVisibility(View.GONE);
		
		// The delete button is shown only in wrong-answer review, where it removes the current
		// question from the wrong-answer store.
		if(sub_type == 5){
			findViewById(R.id.menu_delete).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.menu_delete).setVisibility(View.GONE);
		}

		if(SettingManager.instance().getBoolean("auto_sound", false)){
			speek();
		}

		// qid is a page index here; 0 leaves the pager on its first page.
		if(this.qid != 0){
			vp.setCurrentItem(this.qid);
		}
		
		// This local shadows the field and holds the current page's question id.
		int qid = list.get(vp.getCurrentItem());

		updateFavoriteState(qid);

		updateAutoPlaySoundState();

		// The exam clock ticks once a second on a timer thread. Each tick lowers second and posts
		// code 102, and the tick that reaches 0 also cancels the timer, so updateTimer sees 0 once
		// and opens the result dialog.
		if(sub_type == 4){
			findViewById(R.id.time_ly).setVisibility(View.VISIBLE);
			timer = new Timer();
			timer.schedule(new TimerTask(){
				public void run() { 
					second--;
					if(second <= 0){
						timer.cancel();
						timer = null;
					}
					
					Message msg = new Message();
					msg.what = 102;
					handler.sendMessage(msg);
				}
			}, 1000, 1000);
			
		}else{
			findViewById(R.id.time_ly).setVisibility(View.GONE);
		}
		
		if(SettingManager.instance().getBoolean("showas", false) || SettingManager.instance().getBoolean("oshow", false)){
			show_banner_ad();
		}

		if(SettingManager.instance().getBoolean("qysa", false)){
			showYsAuto();
		}
		
		// Each exam entry uses one exam from the quota: tunum goes up by one and tnumts becomes
		// today. As in checkTestNum, a new day resets the count only when the allowance tnum is
		// below 5, so with the default of 5 the count is a lifetime total.
		if(sub_type == 4){
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(currentTime);
			
			String ts = SettingManager.instance().getString("tnumts", "");
			int num = SettingManager.instance().getInt("tnum", 5);
			int unum = SettingManager.instance().getInt("tunum", 0);
			
			if(!dateString.equals(ts)){
				if(num < 5){
					unum = 0;
				}
			}
			
			SettingManager.instance().setInt("tunum", unum + 1);
			
			SettingManager.instance().setString("tnumts", dateString);
		}

		updatePreNextState();
	}
	
	private void show_banner_ad(){
		
	}
	
	private void updateTimer(){
		// For example, 2699 seconds shows as "44:59" and 65 shows as "01:05".
		String min = (second / 60)+"";
		if(min.length() < 2) min = "0"+min;
		String sed = (second % 60) +"";
		if(sed.length() < 2) sed = "0"+sed;
		
		((TextView)findViewById(R.id.time)).setText(min+":"+sed);
		// At zero the result dialog opens, and unanswered pages count as wrong there.
		if(second <= 0){
			showFinishDialog();
		}
	}
	
	/**
	 * The question id is not used; only the previous and next icons are refreshed.
	 */
	private void frameEnter(int qid){
		updatePreNextState();
	}
	
	/**
	 * Handles an answer posted with code 200; ret 1 means correct, which is how showFinishDialog
	 * scores it. Records the result, ends the session on the last page, may auto-advance, and
	 * updates mode-specific progress and exam tallies. It also adds one use to the counter that
	 * checkAniNum limits.
	 */
	private void answer(int ret, int qid, JSONArray se){
		try {
			// Keyed by page index, so answering the same page again replaces the earlier result.
			has_ans.put(vp.getCurrentItem()+"", ret == 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Answering the last page ends the session; in an exam it also stops the clock, so the
		// time used stays fixed.
		if(vp.getCurrentItem() == num - 1){
			showFinishDialog();
			if(sub_type == 4){
				if(timer != null){
					timer.cancel();
					timer = null;
				}
			}
		}

		// The next icon is set for the page the pager is about to move to.
		if((ret == 1 && rnext) || (ret != 1 && wnext)){
			if(vp.getCurrentItem() + 1 == num - 1){
				((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
			}else{
				((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);
			}

			// After a one-second pause the pager moves to the next page. There is no move on the
			// last page. The timer ends after that one task.
			if(vp.getCurrentItem() != num - 1){
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Speech and playback for the answered page stop before the move.
								// In wrong-answer review the move is skipped once the quota is
								// spent, and no dialog is shown.
								SpeekUtils.stop();
								stopAudio();
								if(!(sub_type == 5 && checkWrongNum(false))){
									vp.setCurrentItem(vp.getCurrentItem() + 1, true);
									((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();
									((ImageView)findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound);
								}
							}
						});
					}
				}, 1000);
			}

			// Both branches record the same result; only the auto-advance differs.
			QuestionUtils.answerRecord(type, qid, ret == 1);
		} else{
			QuestionUtils.answerRecord(type, qid, ret == 1);
		}

		// Random and ordered practice keep their own progress counters. Ordered practice also
		// stores the current question and its selection, which initView restores in a later
		// session.
		if(sub_type == 2){
			QuestionUtils.randQuesAnswer(type, ret == 0);
		}
		
		if(sub_type == 1){
			QuestionUtils.setCurrentQid(type, qid);
			QuestionUtils.setUserSelect(type, qid, se);
			QuestionUtils.orderQuesAnswer(type, ret == 0);
		}
		
		if(vp.getCurrentItem() == num - 1){
			((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
		}else{
			((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);
		}
		
		if(vp.getCurrentItem() == 0){
			((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
		}else{
			((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);
		}

		if(sub_type == 4){
			if(ret == 1){
				right++;
			}else{
				wrong++;
			}
			
			((TextView)findViewById(R.id.rnum)).setText(right + "");
			((TextView)findViewById(R.id.wnum)).setText(wrong + "");
		}

		showYs();

		// Every answer raises aunum, the count that checkAniNum limits. On a new day it restarts
		// from zero unless "ato" (default true) keeps a running total; with ato false, the first
		// answer of a new day writes 1.
		if(true){
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(currentTime);
			
			String ts = SettingManager.instance().getString("anumts", "");
			int unum = SettingManager.instance().getInt("aunum", 0);
			
			if(!dateString.equals(ts) && !SettingManager.instance().getBoolean("ato", true)){
				unum = 0;
			}
			
			SettingManager.instance().setInt("aunum", unum + 1);
			
			SettingManager.instance().setString("anumts", dateString);
		}

		// Every answer in wrong-answer review raises wunum by one, with no daily reset;
		// checkWrongNum compares it with wnum.
		if(sub_type == 5){
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(currentTime);

			String ts = SettingManager.instance().getString("wnumts", "");
			int unum = SettingManager.instance().getInt("wunum", 0);
			SettingManager.instance().setInt("wunum", unum + 1);

			SettingManager.instance().setString("wnumts", dateString);
		}
	}
	
	/**
	 * Returns the current page's question id, or 0 before the pager exists.
	 */
	public int getQid(){
		if(vp != null){
			if(list.size() >= vp.getCurrentItem()) {
				return list.get(vp.getCurrentItem());
			}
		}
		
		return 0;
	}
	
	/**
	 * Read-aloud quota. Returns true when a non-VIP has used unum reads out of num (default 100);
	 * with pay true it also shows a dialog that opens PayActivity with "sou". With "to" true (the
	 * default) unum is a lifetime total; with it false the count restarts each new day. An
	 * exception is logged and treated as quota left.
	 */
	private boolean checkSoundNum(boolean pay){
		try {
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(currentTime);
			
			String ts = SettingManager.instance().getString("numts", "");
			int num = SettingManager.instance().getInt("num", 100);
			int unum = SettingManager.instance().getInt("unum", 0);
			
			int time = (int)(System.currentTimeMillis()/1000L);
			SettingManager.instance().getInt("sts", time);
			
			if(!dateString.equals(ts) && !SettingManager.instance().getBoolean("to", true)){
				unum = 0;
			}

			// Two reads before the limit (unum + 2 >= num, for example 98 of 100), a non-VIP with
			// no cached UUID is logged in ahead of the pay dialog. This is skipped on the channel
			// that logs in at start-up.
			if(!channel.equals("vivo")) {
				if (PayUtils.getInstance().getUUIDCache().equals("") && unum + 2 >= num && !PayUtils.getInstance().isVip()) {
					String info = soutil.info(this);
					char[] infoc = info.toCharArray();
					String infos = FileLoaderUtils.decodeClass(infoc, 5);
					final String[] parts = infos.split("[|]");
					PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
						@Override
						public void OnSuccess(JSONObject data) {

						}

						@Override
						public void OnError(int code, String msg) {

						}
					});
				}
			}

			// The count is only compared here; speek is what raises it.
			if(unum >= num && !PayUtils.getInstance().isVip()){	
				if(pay){
					AlertDialog.Builder builder;
					try {
						// Tries the themed builder first and falls back to the plain one if that
						// constructor is missing.
						builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					} catch (NoSuchMethodError e) {
						builder = new AlertDialog.Builder(this);
					}
					
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        View view = inflater.inflate(R.layout.dialog_exit, null);
			        builder.setView(view);
			        
			        // Not cancelable, so only its two buttons close it.
			        final Dialog dd = builder.create();
					dd.setCancelable(false);
					dd.show();
					
					((TextView)view.findViewById(R.id.title)).setText("温馨提示");
					((TextView)view.findViewById(R.id.tips)).setText((SettingManager.instance().getBoolean("to", true) ? "" : "今天")+"赠送朗读次数用完啦，是否开通使用？");
					((TextView)view.findViewById(R.id.close)).setText("取消");
					((TextView)view.findViewById(R.id.exit)).setText("去开通");
					
					view.findViewById(R.id.good).setVisibility(View.GONE);
					
					view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
						}
					});
					view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
							Intent intent = new Intent(QuestionActivity.this, PayActivity.class);
							intent.putExtra("sou", true);
							startActivity(intent);
						}
					});
					
				}
				return true;
			}else{
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	

	/**
	 * Same pattern as checkSoundNum, for the count that answer() raises: anum is the allowance
	 * (default 100), aunum the uses, and "ato" decides the daily reset. Paying opens PayActivity
	 * with "ani". Handler code 2000 also runs it with pay true.
	 */
	public boolean checkAniNum(boolean pay){
		try {
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(currentTime);
			
			String ts = SettingManager.instance().getString("anumts", "");
			int num = SettingManager.instance().getInt("anum", 100);
			int unum = SettingManager.instance().getInt("aunum", 0);
			
			int time = (int)(System.currentTimeMillis()/1000L);
			SettingManager.instance().getInt("sts", time);
			
			if(!dateString.equals(ts) && !SettingManager.instance().getBoolean("ato", true)){
				unum = 0;
			}

			if(!channel.equals("vivo")) {
				if (PayUtils.getInstance().getUUIDCache().equals("") && unum + 2 >= num && !PayUtils.getInstance().isVip()) {
					String info = soutil.info(this);
					char[] infoc = info.toCharArray();
					String infos = FileLoaderUtils.decodeClass(infoc, 5);
					final String[] parts = infos.split("[|]");
					PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
						@Override
						public void OnSuccess(JSONObject data) {

						}

						@Override
						public void OnError(int code, String msg) {

						}
					});
				}
			}

			if(unum >= num && !PayUtils.getInstance().isVip()){	
				if(pay){
					AlertDialog.Builder builder;
					try {
						builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					} catch (NoSuchMethodError e) {
						builder = new AlertDialog.Builder(this);
					}
					
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        View view = inflater.inflate(R.layout.dialog_exit, null);
			        builder.setView(view);
			        
			        final Dialog dd = builder.create();
					dd.setCancelable(false);
					dd.show();
					
					((TextView)view.findViewById(R.id.title)).setText("温馨提示");
					((TextView)view.findViewById(R.id.tips)).setText((SettingManager.instance().getBoolean("to", true) ? "" : "今天")+"赠送查看解析次数用完啦，是否开通使用？");
					((TextView)view.findViewById(R.id.close)).setText("取消");
					((TextView)view.findViewById(R.id.exit)).setText("去开通");

					view.findViewById(R.id.good).setVisibility(View.GONE);

					view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
						}
					});
					view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
							Intent intent = new Intent(QuestionActivity.this, PayActivity.class);
							intent.putExtra("ani", true);
							startActivity(intent);
						}
					});
				}
				return true;
			}else{
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Wrong-answer review quota: wunum against wnum (default 500), never reset by date. Paying
	 * opens PayActivity with "wrong".
	 */
	public boolean checkWrongNum(boolean pay){
		try {
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(currentTime);

			String ts = SettingManager.instance().getString("wnumts", "");
			int num = SettingManager.instance().getInt("wnum", 500);
			int unum = SettingManager.instance().getInt("wunum", 0);

			int time = (int)(System.currentTimeMillis()/1000L);
			SettingManager.instance().getInt("sts", time);

			if(!channel.equals("vivo")) {
				if (PayUtils.getInstance().getUUIDCache().equals("") && unum + 2 >= num && !PayUtils.getInstance().isVip()) {
					String info = soutil.info(this);
					char[] infoc = info.toCharArray();
					String infos = FileLoaderUtils.decodeClass(infoc, 5);
					final String[] parts = infos.split("[|]");
					PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
						@Override
						public void OnSuccess(JSONObject data) {

						}

						@Override
						public void OnError(int code, String msg) {

						}
					});
				}
			}

			if(unum >= num && !PayUtils.getInstance().isVip()){
				if(pay){
					AlertDialog.Builder builder;
					try {
						builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					} catch (NoSuchMethodError e) {
						builder = new AlertDialog.Builder(this);
					}

					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.dialog_exit, null);
					builder.setView(view);

					final Dialog dd = builder.create();
					dd.setCancelable(false);
					dd.show();

					((TextView)view.findViewById(R.id.title)).setText("温馨提示");
					((TextView)view.findViewById(R.id.tips)).setText("错题复习的次数已经用完啦，是否开通使用？");
					((TextView)view.findViewById(R.id.close)).setText("取消");
					((TextView)view.findViewById(R.id.exit)).setText("去开通");

					view.findViewById(R.id.good).setVisibility(View.GONE);

					view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
						}
					});
					view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
							Intent intent = new Intent(QuestionActivity.this, PayActivity.class);
							intent.putExtra("wrong", true);
							startActivity(intent);
						}
					});
				}
				return true;
			}else{
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Exam quota: tunum against tnum (default 5). Unlike the others, the early login fires one
	 * exam before the limit, the daily reset depends on the allowance being below 5, and
	 * cancelling the dialog closes the activity.
	 */
	public boolean checkTestNum(boolean pay){
		try {
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(currentTime);
			
			String ts = SettingManager.instance().getString("tnumts", "");
			int num = SettingManager.instance().getInt("tnum", 5);
			int unum = SettingManager.instance().getInt("tunum", 0);
				
			int time = (int)(System.currentTimeMillis()/1000L);
			SettingManager.instance().getInt("sts", time);
			
			// For example, with tnum 3 and tunum 3 left from yesterday, today counts from 0 again;
			// with tnum 5 the count carries over.
			if(!dateString.equals(ts)){
				if(num < 5){
					unum = 0;
				}
			}

			if(!channel.equals("vivo")) {
				if (PayUtils.getInstance().getUUIDCache().equals("") && unum + 1 >= num && !PayUtils.getInstance().isVip()) {
					String info = soutil.info(this);
					char[] infoc = info.toCharArray();
					String infos = FileLoaderUtils.decodeClass(infoc, 5);
					final String[] parts = infos.split("[|]");
					PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
						@Override
						public void OnSuccess(JSONObject data) {

						}

						@Override
						public void OnError(int code, String msg) {

						}
					});
				}
			}

			if(unum >= num && !PayUtils.getInstance().isVip()){	
				if(pay){
					AlertDialog.Builder builder;
					try {
						builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					} catch (NoSuchMethodError e) {
						builder = new AlertDialog.Builder(this);
					}
					
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        View view = inflater.inflate(R.layout.dialog_exit, null);
			        builder.setView(view);
			        
			        final Dialog dd = builder.create();
					dd.setCancelable(false);
					dd.show();
					
					((TextView)view.findViewById(R.id.title)).setText("温馨提示");
					((TextView)view.findViewById(R.id.tips)).setText((num < 5 ? "今天" : "")+"模拟考试的次数已经用完，是否开通使用？");
					((TextView)view.findViewById(R.id.close)).setText("取消");
					((TextView)view.findViewById(R.id.exit)).setText("去开通");
					
					view.findViewById(R.id.good).setVisibility(View.GONE);
					
					view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
							// Closes the activity, since initView returned before building any
							// pages.
							finish();
						}
					});
					view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dd.dismiss();
							// Makes onResume close this activity when the user comes back from
							// paying.
							showTestPay = true;
							Intent intent = new Intent(QuestionActivity.this, PayActivity.class);
							intent.putExtra("test", true);
							startActivity(intent);
						}
					});
				}
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Handles the bottom bar and toolbar buttons by view id.
	 */
	public void onClick(View v) {

		int id = v.getId();
		// Previous: stops speech, sets the icons for the target page, then moves back one page.
		if (id == R.id.menu_pre) {
			if(vp.getCurrentItem() == 0){
				Toast.makeText(this, "已经是第一题了", Toast.LENGTH_SHORT).show();
			}else{
				SpeekUtils.stop();
				stopAudio();
				((ImageView)findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound);

				if(vp.getCurrentItem() - 1 == 0){
					((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
				}else{
					((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);
				}
				
				if(vp.getCurrentItem() - 1 == num - 1){
					((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
				}else{
					((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);
				}
				
				vp.setCurrentItem(vp.getCurrentItem() - 1, true);

				((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();
				showYs();
			}

		} else if (id == R.id.menu_next) {
			// In an exam the current page must be answered before next works, and next is refused
			// on the last page. In wrong-answer review a spent quota shows the pay dialog and the
			// page stays.
			if(sub_type == 4 && !has_ans.has(vp.getCurrentItem()+"")){
				Toast.makeText(this, "请先作答", Toast.LENGTH_SHORT).show();
			}else if(vp.getCurrentItem() == num - 1){
				Toast.makeText(this, "已经是最后一题了", Toast.LENGTH_SHORT).show();
			}else{
				SpeekUtils.stop();
				stopAudio();
				
				if(sub_type != 5 || !checkWrongNum(true)){
					((ImageView)findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound);
					if(vp.getCurrentItem() + 1 == num - 1){
						((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
					}else{
						((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);
					}
					if(vp.getCurrentItem() + 1 == 0){
						((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
					}else{
						((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);
					}
					vp.setCurrentItem(vp.getCurrentItem() + 1, true);

					((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();
					showYs();
				}
			}

		} else if (id == R.id.menu_favorite) {
			// Toggles the favorite for the current question id in its set's store. Adding shows an
			// explanatory dialog until the user picks "don't show again" (favnotip); after that it
			// only toasts. Code 100 then refreshes the star.
			int qid = list.get(vp.getCurrentItem());
			if(type == 1){
				if (QuestionUtils.c1HasFavorite(qid)) {
					QuestionUtils.c1Favorite(qid, false);
					Toast.makeText(this, "删除收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					QuestionUtils.c1Favorite(qid, true);
					if(SettingManager.instance().getBoolean("favnotip", false)) {
						Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
					}else {
						showFavSucc();
					}
				}
			}else if(type == 2){
				if (QuestionUtils.c4HasFavorite(qid)) {
					QuestionUtils.c4Favorite(qid, false);
					Toast.makeText(this, "删除收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					QuestionUtils.c4Favorite(qid, true);
					if(SettingManager.instance().getBoolean("favnotip", false)) {
						Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
					}else {
						showFavSucc();
					}
				}
			}
			Message msg = new Message();
			msg.what = 100;
			msg.arg1 = qid;
			handler.sendMessage(msg);
		} else if (id == R.id.menu_delete) {

			// Asks before removing the current question from the wrong-answer store. list and the
			// pages are not rebuilt, so the question stays in this session.
			AlertDialog.Builder builder;
			try {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			} catch (NoSuchMethodError e) {
				builder = new AlertDialog.Builder(this);
			}

			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_ques_exit, null);
			builder.setView(view);

			final Dialog dd = builder.create();
			dd.setCancelable(false);
			dd.show();

			((TextView)view.findViewById(R.id.tips)).setText("您真的要从错题库中删除本题吗？");
			((TextView)view.findViewById(R.id.close)).setText("取消");
			((TextView)view.findViewById(R.id.exit)).setText("删除");

			view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dd != null) dd.dismiss();
				}
			});
			view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dd != null) dd.dismiss();

					int qid = list.get(vp.getCurrentItem());

					QuestionUtils.deleteWrongAnswer(type, qid);

					Toast.makeText(QuestionActivity.this, "删除成功，重新进去错题复习生效！", Toast.LENGTH_SHORT).show();
				}
			});

			View dv = dd.getWindow().getDecorView();
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int mw;
			if(dv.getPaddingLeft() == 0){
				mw = (int)(w * 0.88f);
			}else{
				mw = w - dv.getPaddingLeft() - dv.getPaddingRight() - dv.getPaddingStart();
			}

		} else if (id == R.id.menu_auto_sound) {
			// Auto-reading toggles only while quota is left, since checkSoundNum shows the pay
			// dialog otherwise. Turning it on reads the current page at once if the music stream
			// is not muted.
			if(!checkSoundNum(true)){
				SettingManager.instance().setBoolean("auto_sound", !SettingManager.instance().getBoolean("auto_sound", false));
				Message msg = new Message();
				msg.what = 101;
				handler.sendMessage(msg);

				if(SettingManager.instance().getBoolean("auto_sound", false) && (mAudioManager == null || (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) != 0)){
					speek();
				}
			}

		} else if (id == R.id.menu_sound) {
			// A toggle: it stops audio if the player is playing, otherwise it reads the current
			// page after the quota check.
			if(mPlayer != null && mPlayer.isPlaying()){
				stopAudio();
			}else{
				if(!checkSoundNum(true)){
					speek();
				}
			}

		} else if (id == R.id.back) {
			showExit();

		} else if (id == R.id.setting) {
			if(menuOpened){
				_hideMenuRight();
			}else{
				_showMenuRight();
			}

		} else if (id == R.id.light_btn) {
			// Flips the scheme here and on MainActivity so both screens stay in step.
			light = !light;
			MainActivity.light = !MainActivity.light;
			changeBgColor();
		}
		
	}
	
	/**
	 * Confirms a new favorite. The "close" button also sets favnotip, so later adds only show a
	 * toast.
	 */
	private void showFavSucc(){
		AlertDialog.Builder builder;
		try {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		} catch (NoSuchMethodError e) {
			builder = new AlertDialog.Builder(this);
		}

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_ques_exit, null);

		((TextView)view.findViewById(R.id.title)).setText("温馨提示");
		((TextView)view.findViewById(R.id.tips)).setText("题目收藏成功，可以在“收藏练习”菜单中进行对收藏题目练习！");
		((TextView)view.findViewById(R.id.close)).setText("不再提示");
		((TextView)view.findViewById(R.id.exit)).setText("知道了");

		builder.setView(view);

		final Dialog dd = builder.create();
		dd.setCancelable(false);
		dd.show();

		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dd.dismiss();
				SettingManager.instance().setBoolean("favnotip", true);
			}
		});
		view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dd.dismiss();
			}
		});

		View dv = dd.getWindow().getDecorView();
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int mw;
		if(dv.getPaddingLeft() == 0){
			mw = (int)(w * 0.88f);
		}else{
			mw = w - dv.getPaddingLeft() - dv.getPaddingRight() - dv.getPaddingStart();
		}
	}

	/**
	 * The pending delayed read from onPageSelected; each page change replaces it, and onDestroy
	 * cancels it.
	 */
	private Timer stimer = null;
	
	private Timer adtimer = null;
	
	/**
	 * Reads the current page aloud. Non-VIPs get a one-time note on the free allowance; then one
	 * read is counted, and the cached mp3 is played or fetched. This method does not check the
	 * quota itself.
	 */
	private void speek(){
		// The note shows once (tippay) and is skipped for VIPs or when "ht" is set. Its wording
		// depends on "to": a total count or a daily count.
		if(!PayUtils.getInstance().isVip() && !SettingManager.instance().getBoolean("tippay", false) && !SettingManager.instance().getBoolean("ht", false)){
			AlertDialog.Builder builder;
			try {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			} catch (NoSuchMethodError e) {
				builder = new AlertDialog.Builder(this);
			}
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.dialog_tips, null);
			((TextView)view.findViewById(R.id.title)).setText("温馨提示");	
			if (SettingManager.instance().getBoolean("to", true)) {
				((TextView)view.findViewById(R.id.tips)).setText("一共有"+SettingManager.instance().getInt("num", 100)+"次朗读题目次数！");	
			} else {
				((TextView)view.findViewById(R.id.tips)).setText("每天有"+SettingManager.instance().getInt("num", 100)+"次朗读题目次数！");	
			}
			((TextView)view.findViewById(R.id.close)).setText("知道了");		
			builder.setView(view);
			
			final Dialog dd = builder.create();
			dd.setCancelable(false);
			dd.show();
			
			((TextView)view.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dd.dismiss();
				}
			});
			
			SettingManager.instance().setBoolean("tippay", true);
		}
		
		// Same counter and reset rule as checkSoundNum: a new day restarts unum at 0 only when
		// "to" is false. With unum 40 yesterday and to false, today's first read writes 1.
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(currentTime);
		
		String ts = SettingManager.instance().getString("numts", "");
		int unum = SettingManager.instance().getInt("unum", 0);
		
		if(!dateString.equals(ts) && !SettingManager.instance().getBoolean("to", true)){
			unum = 0;
		}
		SettingManager.instance().setInt("unum", unum + 1);
		
		SettingManager.instance().setString("numts", dateString);
		
		// Created once and reused; completion and errors post 1001 to reset the sound icon.
		if(mPlayer == null){
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					Message msg = new Message();
					msg.what = 1001;
					handler.sendMessage(msg);
				} 
			});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Message msg = new Message();
					msg.what = 1001;
					handler.sendMessage(msg);
					return false;
				}
			});
		}
		// The current page's question id picks the text from the set's store.
		final int qid = list.get(vp.getCurrentItem());
		String text = "";
		if(this.type == 1){
			text = QuestionUtils.c1GetSpeekText(this, qid);
		}else if(this.type == 2){
			text = QuestionUtils.c4GetSpeekText(this, qid);
		}

		// The MD5 of the spoken text names the cached file, so the same text reuses the same
		// audio.
		this.speekid = CryptTool.getInstance().MD5(text);
		
		// With canSpeed the file is always fetched at speed 5 and sped up on playback, so one file
		// serves every speed.
		int speed = SettingManager.instance().getInt("speek_speed", 5);
		int type = SettingManager.instance().getInt("speek_type", 0);
		if(canSpeed) speed = 5;

		// Voice and speed are joined as strings before the hash, so voice 0 at speed 5 gives "05",
		// then the MD5, then ".mp3".
		String filePath = CacheUtils.image_loader_cache_path + "/" + type+speed + speekid + ".mp3";
		// Removes a leftover .pcm with the same hash; only mp3 files stay in the cache.
		if(FileUtils.isFileExist(CacheUtils.image_loader_cache_path + "/" + speekid + ".pcm")){
			FileUtils.deleteFile(CacheUtils.image_loader_cache_path + "/" + speekid + ".pcm");
		}
		
		if(FileUtils.isFileExist(filePath)){
			speekSound(filePath);
		}else{
			getSound(filePath, text);
		}
	}
	
	private String speekbufid = "";
	private String speekid = "";
	
	/**
	 * Fetches the audio on a new thread and plays it on success. With "sou" 0 it posts the text,
	 * subject ("c1" or "c4"), the first '|'-field of the decoded info string as key, the package
	 * name, speed and voice, and writes the reply to path. Otherwise it downloads a prebuilt file
	 * by voice, speed and hash. Errors are logged and nothing plays.
	 */
	private void getSound(final String path, final String text){
		new Thread(new Runnable(){
			public void run(){
				int speed = SettingManager.instance().getInt("speek_speed", 5);
				if(canSpeed) speed = 5;
				int type = SettingManager.instance().getInt("speek_type", 0);
				
				try { 
					if(SettingManager.instance().getInt("sou", 0) == 0) {
						String info = soutil.info(QuestionActivity.this);
						String[] parts = FileLoaderUtils.decodeClass(info.toCharArray(), 5).split("[|]");
						Map<String,String> params = new HashMap<String, String>();
						params.put("text", text);
						params.put("km", QuestionActivity.this.type == 1 ? "c1" : "c4");
						params.put("key", parts[0]);
						params.put("pk", "com.fensatec.carkemusi");
						params.put("speed", ""+speed);
						params.put("type", ""+type);
						HttpGet.postToDown("https://api.speech.example/api/app/speekvo", params, path);

						String res = FileUtils.readFile(path, "utf-8").toString();
						// A JSON reply or an empty file means no audio came back, and it is not kept,
						// so the next read asks again.
						if(res.length() != 0 && !res.substring(0, 1).equals("{") && !res.substring(res.length() -1, res.length()).equals("}")){
							speekSound(path);
						}else{
							FileUtils.deleteFile(path);
						}
					}else {
						boolean b = HttpGet.getToDown("https://media.example/question/c4/"+type+"/"+speed+"/"+speekid+".mp3", path);
						if(b) {
							speekSound(path);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}   
			}
		}).start();
	}

	/**
	 * Plays filePath through the shared player. stopAudio resets the player first, which a
	 * MediaPlayer needs before a new setDataSource. stopAudio posts 1001, so the 1000 posted after
	 * it leaves the icon in the playing state. prepare blocks, so it runs off the UI thread; a
	 * failure resets the icon and the player.
	 */
	private void speekSound(final String filePath){
		stopAudio();

		Message msg = new Message();
		msg.what = 1000;
		handler.sendMessage(msg);
		new Thread(){
            public void run() {
				try {
					mPlayer.setDataSource(filePath);
					mPlayer.prepare();
					if(canSpeed) {
						int speed = SettingManager.instance().getInt("speek_speed", 5);
						// For example, speek_speed 7 plays at speedFloat[7], which is 1.3x.
						mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(speedFloat[speed]));
					}
					mPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();

					Message msg = new Message();
					msg.what = 1001;
					handler.sendMessage(msg);

					stopAudio();
				}
			}
        }.start();
	}

	/**
	 * Pauses if playing, resets the player to idle so it can take a new source, and posts 1001 for
	 * the icon. Does nothing before the first read.
	 */
	private void stopAudio(){
		try {
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}
				mPlayer.reset();

				Message msg = new Message();
				msg.what = 1001;
				handler.sendMessage(msg);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Sets the star for question id qid, then the previous and next icons for the current page.
	 */
	private void updateFavoriteState(int qid){
		boolean b = false;
		if(type == 1) {
			b = QuestionUtils.c1HasFavorite(qid);
		}else if(type == 2) {
			b = QuestionUtils.c4HasFavorite(qid);
			
		}
		if(b){
			((ImageView)findViewById(R.id.menu_favorite_img)).setImageResource(R.drawable.ques_favourite_select);
		}else{
			((ImageView)findViewById(R.id.menu_favorite_img)).setImageResource(R.drawable.ques_favourite);
		}
		
		if(vp.getCurrentItem() == num - 1){
			((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
		}else{
			((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);
		}
		
		if(vp.getCurrentItem() == 0){
			((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
		}else{
			((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);
		}

	}
	
	/**
	 * With auto-reading off, it also stops any speech and playback in progress.
	 */
	private void updateAutoPlaySoundState(){
		if (SettingManager.instance().getBoolean("auto_sound", false)) {
			((ImageView)findViewById(R.id.menu_auto_sound_img)).setImageResource(R.drawable.ques_auto_sound_select);
		} else {
			((ImageView)findViewById(R.id.menu_auto_sound_img)).setImageResource(R.drawable.ques_auto_sound);
			SpeekUtils.stop();
			stopAudio();
		}
	}

	
	/**
	 * Previous is greyed on page 0 and next on page num - 1.
	 */
	private void updatePreNextState(){
		if(vp.getCurrentItem() == 0){
			((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
		}else{
			((ImageView)findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);
		}
		if(vp.getCurrentItem() == num - 1){
			((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
		}else{
			((ImageView)findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);
		}
	}

	/**
	 * Releases the player and cancels the timers held in fields, so no clock tick or delayed read
	 * reaches a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SpeekUtils.stop();
		if(mPlayer != null){
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		if(timer != null) timer.cancel();
		if(btimer != null) btimer.cancel();
		if(stimer != null) stimer.cancel();
		if(adtimer != null){
			adtimer.cancel();
			adtimer = null;
		}
	}

	/**
	 * A first press of back, not a held-key repeat, asks for confirmation instead of leaving;
	 * other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			showExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Handles only RESULT_OK, for any request code. The "number" extra is a question id, and the
	 * pager jumps to the first page holding it; an id not in list leaves the page unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			int number = data.getExtras().getInt("number");

			for(int i = 0; i < list.size(); i++){
				if(list.get(i) == number){
					vp.setCurrentItem(i);
					break;
				}
			}
			break;
		}
	}
	
	/**
	 * Confirms leaving. Exit sets ques_exit_click, cancels the exam timers, sets the inherited
	 * safe flag, then finishes.
	 */
	private void showExit(){
		AlertDialog.Builder builder;
		try {
		    builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		} catch (NoSuchMethodError e) {
		    builder = new AlertDialog.Builder(this);
		}
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_ques_exit, null);
        if(sub_type == 4){
        	((TextView)view.findViewById(R.id.tips)).setText("你真的要终止本次模拟测试？");
        }else{
        	((TextView)view.findViewById(R.id.tips)).setText("你真的终止本次练习？");
        }
        builder.setView(view);
        
        final Dialog dd = builder.create();
		dd.setCancelable(false);
		dd.show();
		
		if(SettingManager.instance().getBoolean("qex", false)){
			View dv = dd.getWindow().getDecorView();
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int mw;
			if(dv.getPaddingLeft() == 0){
				mw = (int)(w * 0.88f);
			}else{
				mw = w - dv.getPaddingLeft() - dv.getPaddingRight() - dv.getPaddingStart();
			}
		}

		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dd.dismiss();
			}
		});
		view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingManager.instance().setBoolean("ques_exit_click", true);
				if(timer != null){
					timer.cancel();
				}
				if(btimer != null){
					btimer.cancel();
				}
				dd.dismiss();
				safe = true;
				finish();
			}
		});
	}


	/**
	 * Shows the result dialog unless the activity is finishing. For exams it counts again over all
	 * num pages from has_ans, so unanswered pages count as wrong, and it records the result and
	 * whether the exam passed at 90 points.
	 */
	private void showFinishDialog(){
		AlertDialog.Builder builder;
		try {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		} catch (NoSuchMethodError e) {
			builder = new AlertDialog.Builder(this);
		}
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_test_result, null);
        final TextView ctx = ((TextView)view.findViewById(R.id.tips));
        
        
        builder.setView(view);
        
        final Dialog dd = builder.create();
		dd.setCancelable(false);
		
		if (!isFinishing()) {
            dd.show();  
        }  
		
		View dv = dd.getWindow().getDecorView();
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int mw;
		if(dv.getPaddingLeft() == 0){
			mw = (int)(w * 0.88f);
		}else{
			mw = w - dv.getPaddingLeft() - dv.getPaddingRight() - dv.getPaddingStart();
		}


        if(sub_type == 4){
        	int right = 0, wrong = 0;
        	for(int i = 0; i < num; i++){
        		try {
					if(has_ans.has(i + "") && has_ans.getBoolean(i + "")){
						right++;
					}else{
						wrong++;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	
        	// One point per right answer in set 1, two in set 2; for example, 46 right in set 2
        	// scores 92 and passes.
        	int score = right * (type == 1 ? 1 : 2);
			
			// Time used is 2700 minus the seconds left, so 900 left records 1800.
			QuestionUtils.addTestRecord(type, right, 2700 - second);
			
			String msg = (score) >= 90 ? "恭喜你测试及格！" : "很遗憾测试不及格，请再努力练习，加油！";
			if(score >= 90){
				QuestionUtils.testPass(type, true);
			}else{
				QuestionUtils.testPass(type, false);
			}

        	ctx.setText("您本次模拟测试答对"+right+"题，答错"+wrong+"题，获得"+(type == 1 ? 1 : 2) * right+"分，" + msg);
        }else{

        	ctx.setText("\n你真棒，完成了本次练习！\n");
        }
        
        
        // Closing keeps the activity open on the last page and cancels the clock in case it is
        // still running.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dd.dismiss();
				safe = true;
				if(timer != null) timer.cancel();
				if(btimer != null) btimer.cancel();
			}
		});
	}

	protected void dataCallback(int code){
		
	}


	/**
	 * On return, a rating dialog (good_dialog) counts as done if the user was away at least 8
	 * seconds. A pending "showpay" flag runs the login again for non-VIPs. Whatever that login
	 * reports, a return from the exam pay dialog (showTestPay) closes the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(good_dialog != null){
			long t = System.currentTimeMillis();
			// For example, paused at t and resumed at t + 9000 ms: has_market and today's date are
			// stored, presound gets the current time in seconds, and the dialog closes.
			if (t - good_time >= 8000){
				SettingManager.instance().setBoolean("has_market", true);
				Date currentTime = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String ts = formatter.format(currentTime);
				SettingManager.instance().setString("market_ts", ts);
				SettingManager.instance().setInt("presound", Math.round(System.currentTimeMillis() / 1000));
				good_dialog.dismiss();
				good_dialog = null;
			}
		}

		// Cleared first, so the login runs once each time the flag is set.
		if(SettingManager.instance().getBoolean("showpay", false)){
			SettingManager.instance().setBoolean("showpay", false);
			try {
				if(!PayUtils.getInstance().isVip()){
					String info = soutil.info(this);
					char[] infoc = info.toCharArray();
					String infos = FileLoaderUtils.decodeClass(infoc, 5);
					final String[] parts = infos.split("[|]");
					PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), parts[0], new PayUtils.OnLoginListener() {
						@Override
						public void OnSuccess(JSONObject data) {
							if(showTestPay){
								showTestPay = false;
								finish();
							}
						}

						@Override
						public void OnError(int code, String msg) {
							if(showTestPay){
								showTestPay = false;
								finish();
							}
						}
					});

				}else{
					if(showTestPay){
						showTestPay = false;
						finish();
					}
				}
			}catch (Exception ex){
				ex.printStackTrace();
				if(showTestPay){
					showTestPay = false;
					finish();
				}
			}
		}else{
			if(showTestPay){
				showTestPay = false;
				finish();
			}
		}
	}



	/**
	 * Remembers when the user left while the rating dialog was up.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(good_dialog != null){
			good_time = System.currentTimeMillis();
		}
	}
	

	/**
	 * Opens this app's store page in the given store package. If that fails, for example because
	 * no such app can handle it, the exception is logged and nothing opens.
	 */
	public void goToMarket(String packageName) {
		String pn = this.getPackageName();
		Uri uri = Uri.parse("market://details?id=" + pn+"&th_name=need_comment");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	intent.setPackage(packageName);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * True only when packageName is non-empty and the package manager knows it.
	 */
	public boolean isPkgInstalled(String packageName){
	    try {
            if (packageName == null || "".equals(packageName))
            	return false;
	        if(getPackageManager().getApplicationInfo(packageName, 0) == null){
	          return false;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}
	
	private int ysNum = 1;
	
	private int ysnumauto = 0;
	
	/**
	 * Eye-rest reminder, run on page changes and answers outside exams. Once "rest" minutes
	 * (default 10) have passed since enter_time, it restarts the window and shows ysNum times
	 * "restt" minutes; with both at 10 that reads 10, then 20, then 30. Exit finishes and calls
	 * MainActivity.Appexit.
	 */
	private void showYs(){
		try {
			int min = SettingManager.instance().getInt("rest", 10);

			if(System.currentTimeMillis() - enter_time >= min * 60 * 1000){
				if(sub_type != 4){
					int minn = SettingManager.instance().getInt("restt", 10);
					enter_time = System.currentTimeMillis();


					AlertDialog.Builder builder;
					try {
						builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					} catch (NoSuchMethodError e) {
						builder = new AlertDialog.Builder(this);
					}

					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.dialog_rest, null);
					((TextView)view.findViewById(R.id.tips)).setText("您已经练习超过"+ysNum * minn+"分钟了，长时间看手机对眼睛不好，休息一下吧！");
					builder.setView(view);

					final Dialog dd = builder.create();
					dd.setCancelable(false);
					dd.show();

					View dv = dd.getWindow().getDecorView();
					int w = getWindowManager().getDefaultDisplay().getWidth();
					int mw;
					if(dv.getPaddingLeft() == 0){
						mw = (int)(w * 0.88f);
					}else{
						mw = w - dv.getPaddingLeft() - dv.getPaddingRight() - dv.getPaddingStart();
					}



					view.findViewById(R.id.exit).setVisibility(View.VISIBLE);
					view.findViewById(R.id.btnline).setVisibility(View.VISIBLE);

					view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
							MainActivity.Appexit();
						}
					});
					view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dd != null) dd.dismiss();
						}
					});

					ysNum++;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only counts its calls.
	 */
	private void showYsAuto(){
		ysnumauto++;
	}


	/**
	 * Saves the session as JSON under "mfixex": mode, answers, seconds left, num, the current page
	 * index and the question id list. The next onCreate restores from it through initStudyProcess
	 * instead of the intent.
	 */
	public void saveStudyProcess(){
		try{
			JSONObject state = new JSONObject();
			state.put("type", this.type);
			state.put("sub_type", this.sub_type);
			state.put("has_ans", this.has_ans);
			state.put("second", this.second);
			state.put("num", this.num);
			state.put("qid", this.vp.getCurrentItem());

			JSONArray ids = new JSONArray();
			for(int i = 0; i < list.size(); i++){
				ids.put(list.get(i));
			}
			state.put("list", ids);

			SettingManager.instance().setString("mfixex", state.toString());
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the snapshot into the fields and clears "mfixex" so it is used only once. A parse
	 * error is logged, and whatever was read before it stays.
	 */
	private void initStudyProcess(){
		try{
			JSONObject state = new JSONObject(SettingManager.instance().getString("mfixex", ""));

			this.type = state.getInt("type");
			this.sub_type = state.getInt("sub_type");
			this.has_ans = state.getJSONObject("has_ans");
			this.second = state.getInt("second");
			this.num = state.getInt("num");
			this.qid = state.getInt("qid");
			this.num = state.getInt("num");

			if(list != null) {
				list.clear();
			}else {
				list = new ArrayList<Integer>();
			}
			JSONArray ids = state.getJSONArray("list");
			for(int i = 0; i < ids.length(); i++){
				list.add(ids.getInt(i));
			}

			SettingManager.instance().setString("mfixex", "");
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Empties outState after the base class has written to it, so this overload passes no instance
	 * state on.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);

		outState.clear();
	}
}
