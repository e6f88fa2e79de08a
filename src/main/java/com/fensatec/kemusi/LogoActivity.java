/*
 * Runs the startup screen, which admits the user to MainActivity only after privacy consent, a
 * storage permission request, configuration and login, and a version check. onCreate records
 * first-seen timestamps, then calls preinit at once if this privacy version was already accepted,
 * or else after the privacy prompt's callback. preinit asks for permissions and starts a 500 ms
 * poll that waits for the static finish flag and for canJump. init loads caches, fetches config
 * and logs in; either login outcome posts message 100, whose version check sets finish when no
 * update blocks the user. The poll then posts message 2, which runs preEnter, and message 8 opens
 * MainActivity; all UI steps go through the handler as numbered messages.
 */
package com.fensatec.kemusi;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.libs.PayUtils;
import com.fensatec.libs.PayUtils.OnLoginListener;
import com.fensatec.libs.SoundManager;
import com.fensatec.soutil.soutil;
import com.fensatec.utils.CacheUtils;
import com.fensatec.utils.FileLoaderUtils;
import com.fensatec.utils.SettingManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LogoActivity extends ZSafeActivity implements View.OnClickListener{
	
	/**
	 * Static, so the static callback can set it too; preinit resets it to false, and both the poll
	 * and checkFinish read it.
	 */
	private static boolean finish = false;
	private Handler handler;
	/**
	 * Set when message 8 launches MainActivity, so checkFinish cannot run preEnter a second time.
	 */
	private boolean has_start = false;
	
	/**
	 * Created lazily by getPerm and reused when the permission failure dialog retries.
	 */
	private PermissionsUtil perm = null;
	
	private int loadingnum = 0;
	private int[] loadingid = new int[] {};
	/**
	 * Drives the loading bar's growth; message 8 cancels it before leaving.
	 */
	private Timer loadingtimer = null;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SUtil.check(this, "53C279EFB55D79F30F9D88DF47351B9A");
		// Any running sptimer inherited from the base activity is cancelled and cleared before
		// this screen starts its own flow.
		if(sptimer != null) {
			sptimer.cancel();
			sptimer = null;
		}
		
		// Message codes: 1 sets finish, 2 checks it, 3 swaps in the main view and checks, 4 shows
		// the permission failure, 6 requests permissions, 8 enters MainActivity, 100 runs the
		// update check, 200 widens the loading bar by arg1.
		handler = new Handler()
        {
            public void handleMessage(Message msg){
            	if(msg.what == 1){
            		finish = true;
            	}
            	if(msg.what == 2){
            		checkFinish();
            	}
            	if(msg.what == 3){
            		showAni();
            		checkFinish();
            	}
            	if(msg.what == 4){
            		showPermFaild();
            	}
            	if(msg.what == 6){
            		getPerm();
            	}
            	if(msg.what == 8){
            		if(loadingtimer != null) {
            			loadingtimer.cancel();
            			loadingtimer = null;
            		}
            		// Both timers are stamped with the moment of entry before MainActivity starts.
            		Config.pre_time = System.currentTimeMillis();
            		Config.ysppre_time = System.currentTimeMillis();
            		// Set before startActivity, so a later message 2 finds has_start true and does
            		// nothing.
            		has_start = true;
	            	Intent mainIntent = new Intent(LogoActivity.this, MainActivity.class);
	            	mainIntent.putExtra("logo", true);
	            	LogoActivity.this.startActivity(mainIntent);
	                LogoActivity.this.finish();
            	}
            	if(msg.what == 100) {
            		// A missing pver reads as 0, which does not exceed any non-negative installed
            		// version code, so no update dialog appears.
            		int ver = SettingManager.instance().getInt("pver", 0);
            		int must = SettingManager.instance().getInt("pmust", 0);
            		check_update(ver, must);
            	}
            	if(msg.what == 200) {
            		ViewGroup ppi=findViewById(R.id.proloading);
            		ViewGroup.LayoutParams params = ppi.getLayoutParams();
            		// Example: a 720 px screen gives a step of 3, so the bar widens by 30 px per
            		// second at one tick every 100 ms.
            		params.width += msg.arg1;
            		ppi.setLayoutParams(params);
            	}
            	super.handleMessage(msg);
            }
        };
        setContentView(R.layout.activity_logo_new);
		super.onCreate(savedInstanceState);
		SettingManager.init(this);
		// Each timestamp is written once, in seconds, only while its stored value is still 0.
		if(SettingManager.instance().getInt("its",0) == 0) {
			SettingManager.instance().setInt("its",(int)(System.currentTimeMillis()/1000));
		}
		if(SettingManager.instance().getInt("sts",0) == 0) {
			SettingManager.instance().setInt("sts",(int)(System.currentTimeMillis()/1000));
		}
		Privacy.initVer(this);
		// Consent is keyed by privacy version, so a new Privacy.ver shows the prompt again even
		// after an earlier acceptance.
		if(SettingManager.instance().getBoolean("privacy"+Privacy.ver, false)) {
			preinit();
		} else {
			showPrivacy();
		}
		sptime = System.currentTimeMillis();
	}
	
	
	/**
	 * Shows a non-cancelable dialog when the stored version is newer than the installed
	 * versionCode. If must is 0, a cancel button lets the flow go on through message 1; otherwise
	 * updating is the only way out. If the package lookup fails, nothing is sent and finish stays
	 * false.
	 */
	private void check_update(int ver,int must) {
		try {
			int aver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if(ver > aver) {
				Builder builder = null;
				try {
					// Falls back to the plain builder where the themed constructor is missing.
					builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} catch(NoSuchMethodError ex) {
					builder = new AlertDialog.Builder(this);
				}
	 			builder.setMessage("当前版本不是最新，请前往应用市场更新！");
	 			// The update button's own listener is set after show(): a dialog button's
	 			// listener is always followed by a dismiss.
	 			builder.setPositiveButton("去更新", null);
	 			final DialogInterface.OnClickListener update = new DialogInterface.OnClickListener() {
	
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					
	 					// If the meta-data value is null, it is not a key of the map, so the code
	 					// falls through to the scan below.
	 					String channel = "";
						
						try {
							ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
							channel = appInfo.metaData.getString("UMENG_CHANNEL");
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
						HashMap<String, String> cpackname = new HashMap<String, String>();
						cpackname.clear();
						
						cpackname.put("xiaomi", "com.xiaomi.market");
						cpackname.put("huawei", "com.huawei.appmarket");
						cpackname.put("meizu", "com.meizu.mstore");
						cpackname.put("oppo", "com.oppo.market");
						cpackname.put("vivo", "com.bbk.appstore");
						cpackname.put("lenovo", "com.lenovo.leos.appstore");
						cpackname.put("samsung", "com.sec.android.app.samsungapps");
						cpackname.put("tencent", "com.tencent.android.qqdownloader");
						cpackname.put("baidu", "com.baidu.appsearch");
						cpackname.put("qihoo", "com.qihoo.appstore");
						cpackname.put("anzhi", "com.hiapk.marketpho");
						cpackname.put("sougou", "com.sogou.androidtool");
						cpackname.put("ppzhushou", "com.pp.assistant");
						cpackname.put("wandoujia", "com.wandoujia.phoenix2");
						
						String pk = "";
						// First choice is the market that matches the build channel, if that
						// market is installed.
						if(cpackname.containsKey(channel) && isPkgInstalled(cpackname.get(channel))) {
							pk = cpackname.get(channel);
						} else {
							// Otherwise the first installed market found is taken, but any later
							// installed one from the seven listed names replaces it. Example: with
							// only qihoo and huawei installed, huawei wins in either iteration
							// order.
							Set<String> keys = cpackname.keySet();
							for (Iterator it=keys.iterator(); it.hasNext();) {
								Object key = it.next();
								if(isPkgInstalled(cpackname.get(key))) {
									if(pk.length() == 0) {
										pk = cpackname.get(key);
									} else if(key.equals("huawei")||key.equals("oppo")||key.equals("vivo")||key.equals("xiaomi")||key.equals("lenovo")||key.equals("samsung")||key.equals("meizu")) {
										pk = cpackname.get(key);
									}
								}
			                }
						}
						
						// With no market installed, a toast is shown and the dialog stays open, so
						// the user can try again.
						if(pk.equals("")) {
							Toast.makeText(getApplicationContext(), "请手动打开应用市场更新", Toast.LENGTH_LONG).show();
						} else {
							// The dialog is dismissed only when a market launch is attempted.
							dialog.dismiss();
			 				goToMarket(pk);
						}
	 				}
	 			};
	 			if(must == 0) {
		 			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		 				@Override
		 				public void onClick(DialogInterface dialog, int which) {
		 					dialog.dismiss();
		 					
		                	Message msg = new Message();
			            	msg.what = 1;
			          		handler.sendMessage(msg);
		 				}
		 			});
	 			}
	 		    final Dialog pdd = builder.create();
	 		    // Being non-cancelable, the dialog cannot be passed with back or an outside tap.
	 		    pdd.setCancelable(false);
	 		    pdd.show();
	 		    ((AlertDialog) pdd).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	 		    	@Override
	 		    	public void onClick(View v) {
	 		    		update.onClick(pdd, DialogInterface.BUTTON_POSITIVE);
	 		    	}
	 		    });
			} else {	
            	// No newer version, so finish is set and the running poll picks it up.
            	Message msg = new Message();
            	msg.what = 1;
          		handler.sendMessage(msg);
			}
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Shows the loading container and sets its first child to twice the screen width. After 100
	 * ms, and every 100 ms after that, it posts message 200 with a step of width/200, raised to at
	 * least 1; a 150 px width, for example, gives 0, which becomes 1.
	 */
	private void _showLoading() {
		final int w = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup vg=findViewById(R.id.proloading);
   	 	ViewGroup vg2=(ViewGroup) vg.getParent();
   	 	vg2.setVisibility(View.VISIBLE);
		
		ViewGroup ppi=(ViewGroup)((ViewGroup) (findViewById(R.id.proloading))).getChildAt(0);
   		ViewGroup.LayoutParams params = ppi.getLayoutParams();
		params.width = w*2;
		ppi.setLayoutParams(params);
		int k = w/200;
		if(k < 1) {
			k = 1;
		}
    	final int step = k;
		loadingtimer = new Timer();
		loadingtimer.schedule(new TimerTask() {
			public void run() {
				loadingnum = (loadingnum+1)%3;
            	Message msg = new Message();
            	msg.what = 200;
            	msg.arg1 = step;
          		handler.sendMessage(msg);
			}
		}, 100, 100);
	}	
	
	private void preinit() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The permission request runs as handler message 6 rather than directly inside this call.
		Message msg = new Message();
    	msg.what = 6;
  		handler.sendMessage(msg);
		
		
		// Cleared before polling, so that only a later message 1 or callback lets the poll move
		// on.
		finish = false;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// canJump is false while the screen is paused, so the jump waits until it is
				// resumed.
				if(finish &&canJump) {
					timer.cancel();
					Message msg = new Message();
					msg.what = 2;
		  			handler.sendMessage(msg);
				} else if(isDestroyed()) {
					// The screen closed before the flow finished (quit), so polling stops.
					timer.cancel();
				}
			}
		}, 500, 500);
	}
	

	private void showPrivacy() {
		Privacy.show(this, true, new Privacy.OnPrivacyListener(){
        	@Override
			public void onCallback() {
				preinit();
			}
		});
	}
	
	/**
	 * Readies caches, the file loader and sound, then fetches config. Its callback ignores ret,
	 * decodes a key from soutil.info and logs in with the first field of that key.
	 */
	private void init() {
		CacheUtils.init(this);
		CacheUtils.initImageLoaderCache(this);
		FileLoaderUtils.init(this, 3, 30000);
		SoundManager.getInstance().init(this);
		
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		
		
		Config.getConfig(this, new Config.OnListener(){
        	@Override
			public void onCallback(int ret) {
				String infos = soutil.info(LogoActivity.this);
				char[] s = infos.toCharArray();
				String ke = FileLoaderUtils.decodeClass(s, 5);
				// The "[|]" pattern matches a literal pipe; a bare "|" in a regex would mean
				// alternation.
				String[] kek=ke.split("[|]");
				PayUtils.getInstance().login(LogoActivity.this, PayUtils.getInstance().getUUIDCache(), kek[0], new OnLoginListener() {

					@Override
					public void OnSuccess(JSONObject data) {
						// Success and error both post 100, so the update check runs whatever the
						// login outcome.
						Message msg = new Message();
	                	msg.what = 100;
	                	handler.sendMessage(msg);
					}

					@Override
					public void OnError(int code, String msg) {
						Message msg1 = new Message();
	                	msg1.what = 100;
	                	handler.sendMessage(msg1);
					}
					
				});
			}
		});
	}
	
	private void getPerm() {
		if(perm == null) {
			perm = new PermissionsUtil();
		}
		// Each request gets a fresh listener whose call flag lets only its first callback act.
		perm.getPermissions(this, new PermissionsUtil.OnListener(){
			boolean call = false;
        	@Override
			public void onCallback(boolean get) {
        		if(call) {
        			return;
        		}
        		call = true;
        		String channel = "own";
        		
        		try {
        			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        			channel = appInfo.metaData.getString("UMENG_CHANNEL");
        		} catch (NameNotFoundException e) {
        			e.printStackTrace();
        		}
        		// A denied permission leads to the failure dialog, except on the ppzhushou
        		// channel, which goes on to init anyway.
        		if(!get&&!channel.equals("ppzhushou")) {
        			Message msg = new Message();
	            	msg.what = 4;
	          		handler.sendMessage(msg);
        		} else {
        			init();
        		}
			}
		});
	}
	
	/**
	 * Offers a retry, which starts a new permission request, or exit; being non-cancelable, the
	 * dialog forces one of the two.
	 */
	private void showPermFaild() {
		Builder builder = null;
		try {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		} catch(NoSuchMethodError ex) {
			builder = new AlertDialog.Builder(this);
		}
 		builder.setMessage("获取权限失败，保存练习数据需要获取读写存储权限！");
 			builder.setNegativeButton("获取权限",new DialogInterface.OnClickListener() {

 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					dialog.dismiss();
 					getPerm();
 				}
 		});
 		builder.setPositiveButton("退出",new DialogInterface.OnClickListener() {

 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					dialog.dismiss();
 					finish();
 				}
 		});
 		Dialog pd = builder.create();
	    pd.setCancelable(false);
	    pd.show();
	}
	
	private void showAni() {
		findViewById(R.id.continer).setVisibility(View.GONE);
		findViewById(R.id.main).setVisibility(View.VISIBLE);
	}
	
	private void checkFinish() {
		if(finish && !has_start) {
			preEnter();
		}
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the user cannot leave the startup flow that way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * True only between onResume and onPause; it gates the poll's jump.
	 */
	private boolean canJump = false;
	@Override
	protected void onResume() {
		super.onResume();
		canJump = true;
		// Any exception while colouring the status bar is logged and the screen carries on.
		try {
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.getResources().getColor(R.color.green_deep));
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		canJump = false;
	}
	
	/**
	 * Static hook that lets the flow proceed; ret is ignored.
	 */
	public static void callback(int ret) {
		finish = true;
	}
	
	
	
	/**
	 * Opens this app's own market details page inside the given market package. safe is set before
	 * leaving, as at the other exits here; a failed launch is only logged.
	 */
	public void goToMarket(String packageName) {
		String pn = this.getPackageName();
	 	Uri uri = Uri.parse("market://details?id=" + pn + "&th_name=need_comment");
	 	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	 	try {
	 		intent.setPackage(packageName);
	 		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		 	safe = true;
		 	startActivity(intent);
	 	} catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 
	 
	 /**
	  * Returns false for a null or empty name, or when the package manager cannot find the
	  * package.
	  */
	 public boolean isPkgInstalled(String packageName) {  
        if(null == packageName || "".equals(packageName)) {
        	return false;
        }
       
        try {  
           ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);  
           if(null == info) {  
              return false;  
           }  
        } catch(NameNotFoundException e) {  
           return false;  
        }  
        return true;  
     }
	
	
	 /**
	  * With no stored "msg", it goes straight to message 8. Otherwise it shows the text: one
	  * ending in "!" gets an exit button that closes the app, and any other text gets a close
	  * button that continues to MainActivity.
	  */
	 private void preEnter() {
			
			final String msg = SettingManager.instance().getString("msg", "");
			if(msg.length() == 0) {
				Message msgt = new Message();
				msgt.what = 8;
		  		handler.sendMessage(msgt);
		  		return;
			}
	 		Builder builder = null;
			try {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			} catch(NoSuchMethodError ex) {
				builder = new AlertDialog.Builder(this);
			}
	 		builder.setMessage(msg);
	 		builder.setNegativeButton(msg.endsWith("!")?"退 出":"关 闭",new DialogInterface.OnClickListener() {
	
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					dialog.dismiss();
	 					if(msg.endsWith("!")) {
	 						safe = true;
		                	finish();
	 					} else {
	 						Message msgt = new Message();
	 						msgt.what = 8;
	 				  		handler.sendMessage(msgt);
	 					}
	 				}
	 		});
		    Dialog pd = builder.create();
		    pd.setCancelable(false);
		    pd.show();
	 	}
	 
}
