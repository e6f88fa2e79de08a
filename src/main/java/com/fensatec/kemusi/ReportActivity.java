/*
 * Screen for sending feedback and crash logs to a report endpoint and for copying contact details.
 * User text from onClick, or a crash log saved in settings and offered once in onCreate, is packed
 * with a VIP flag and a device ID into a "report" field. That field is posted on a worker thread,
 * and the parsed JSON reply comes back as a what=1 message to handler, which shows toasts and tip
 * dialogs on the main thread. The doing field blocks a second feedback submit while a post is in
 * flight, and the worker clears it once the post returns.
 */
package com.fensatec.kemusi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.libs.HttpGet;
import com.fensatec.libs.PayUtils;
import com.fensatec.utils.SettingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportActivity extends ZSafeActivity implements OnClickListener {
	/**
	 * Built in onCreate before super.onCreate; it acts only on what=1 messages whose obj is the
	 * JSONObject reply, and an arg1 of 1 asks for the extra payment hint.
	 */
	public Handler handler = null;
	/**
	 * True from the moment a feedback post starts until its worker thread gets the reply; it is
	 * written from both the main thread and worker threads.
	 */
	private boolean doing = false;
	/**
	 * Holds the "data" extra of the launching intent, which is null when the extra is absent.
	 */
	private String ques = "";

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					final JSONObject job = (JSONObject) msg.obj;
					try {
						// Success needs ret to be present and equal to 0; the empty JSONObject
						// sent after a failed post or parse has no ret, so it falls to the error
						// toast below.
						if (job.has("ret") && job.getInt("ret") == 0) {
							if (job.has("vip")) {
								// A vip key in a successful reply turns on the showpay setting.
								SettingManager.instance().setBoolean("showpay", true);
							}
							((EditText) findViewById(R.id.input)).setText("");
							Toast.makeText(ReportActivity.this, "提交成功，感谢您的反馈！", Toast.LENGTH_LONG).show();
							safe = true;
							AlertDialog.Builder builder = null;
							// The two-argument constructor with a theme throws NoSuchMethodError
							// on old platform levels that lack it, and the plain builder is used
							// there instead.
							try {
								builder = new AlertDialog.Builder(ReportActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
							} catch (NoSuchMethodError e) {
								builder = new AlertDialog.Builder(ReportActivity.this);
							}
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = inflater.inflate(R.layout.dialog_tips, null);
							builder.setView(view);
							final Dialog dd = builder.create();
							dd.setCancelable(false);
							// The reply may come after the user left the screen, which then shows
							// no dialog.
							if(isFinishing() == false){
								dd.show();
							}
							((TextView) view.findViewById(R.id.title)).setText("温馨提示");
							((TextView) view.findViewById(R.id.tips)).setText(job.has("vip") && job.has("msg") ? job.getString("msg") : "若问题需要回复，请联系QQ客服！");
							((TextView) view.findViewById(R.id.close)).setText("知道了");
							// Closing also leaves the screen only when the reply had no msg; when
							// there is a msg, the user stays after dismissing.
							view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dd.dismiss();
									if(job.has("msg") == false){
										finish();
									}
								}
							});
						} else {
							// A failure reply's msg is shown as is, and a generic server error is
							// shown when there is none.
							Toast.makeText(ReportActivity.this, job.has("msg") ? job.getString("msg") : "服务器错误", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ReportActivity.this, "服务器错误", Toast.LENGTH_LONG).show();
					}
					// Feedback about payment gets an extra hint on restarting the app
					if(msg.arg1 == 1){
						// This sits outside the try, so the payment hint shows whether or not the
						// submit succeeded.
						AlertDialog.Builder builder = null;
						try {
							builder = new AlertDialog.Builder(ReportActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
						} catch (NoSuchMethodError e) {
							builder = new AlertDialog.Builder(ReportActivity.this);
						}
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.dialog_tips, null);
						builder.setView(view);
						final Dialog dd = builder.create();
						dd.setCancelable(false);
						if(isFinishing() == false){
							dd.show();
						}
						((TextView) view.findViewById(R.id.title)).setText("温馨提示");
						((TextView) view.findViewById(R.id.tips)).setText("支付后若还不能使用，请完全退出应用再打开应用即可！");
						((TextView) view.findViewById(R.id.close)).setText("知道了");
						view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dd.dismiss();
							}
						});
					}
				}
				super.handleMessage(msg);
			}
		};
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_report);
		ques = getIntent().getStringExtra("data");

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		findViewById(R.id.qq).setOnClickListener(this);
		findViewById(R.id.phone).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.uid).setOnClickListener(this);
		// The np setting hides the phone contact row.
		if(SettingManager.instance().getBoolean("np", false)){
			findViewById(R.id.phone).setVisibility(View.GONE);
		}
		// The stored log is cleared right after reading, so it is offered once, and choosing not
		// to submit discards it.
		final String crash = SettingManager.instance().getString("crashlog", "");
		SettingManager.instance().setString("crashlog", "");
		if(crash.equals("") == false){
			AlertDialog.Builder builder = null;
			try {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			} catch (NoSuchMethodError e) {
				builder = new AlertDialog.Builder(this);
			}
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_exit, null);
			builder.setView(view);
			final Dialog dd = builder.create();
			dd.setCancelable(false);
			dd.show();
			((TextView) view.findViewById(R.id.title)).setText("提示");
			((TextView) view.findViewById(R.id.tips)).setText("检测到你上次应用闪退，是否发送提交崩溃日志？");
			((TextView) view.findViewById(R.id.close)).setText("不提交");
			((TextView) view.findViewById(R.id.exit)).setText("提交");
			view.findViewById(R.id.good).setVisibility(View.GONE);
			view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dd.dismiss();
				}
			});
			view.findViewById(R.id.exit).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dd.dismiss();
					final Map<String, String> params = new HashMap<String, String>();
					String ver = "";
					String name = "";
					int vi = 0;
					// If isVip or the package lookup throws, the later values keep their defaults,
					// so the report can go out with an empty name or version.
					try {
						if (PayUtils.getInstance().isVip()) {
							vi = 1;
						}
						ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						name = String.valueOf(getPackageManager().getApplicationLabel(getApplicationInfo()));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					params.put("name", name);
					params.put("ver", ver);
					// The crash report takes the ID from getUUID, while feedback below uses
					// getUUIDCache; the field joins the VIP flag, the ID and the log with colons.
					params.put("report", vi + ":" + PayUtils.getInstance().getUUID() + ":" + crash);
					new Thread(new Runnable() {
						@Override
						public void run() {
							final String res = HttpGet.post("https://api.feedback.example/api/report/report", params);
							doing = false;
							try {
								JSONObject job = new JSONObject(res);
								Message msg = new Message();
								msg.what = 1;
								msg.obj = job;
								msg.arg1 = 0;
								// An arg1 of 0 means a crash report never gets the payment hint.
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								// obtainMessage leaves arg1 at 0, and the empty object ends in the
								// server-error branch.
								handler.obtainMessage(1, new JSONObject()).sendToTarget();
							}
						}
					}).start();
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.back) {
			safe = true;
			finish();
		} else if (id == R.id.submit) {
			EditText et = (EditText) findViewById(R.id.input);
			String str = et.getEditableText().toString();
			// Checks run in this order: empty, shorter than 4 characters, containing http, then a
			// submit already in flight. The first check that matches shows a toast, and nothing is
			// sent.
			if (str.length() == 0) {
				Toast.makeText(this, "请输描述问题！", Toast.LENGTH_LONG).show();
			} else if (str.length() < 4) {
				Toast.makeText(this, "描述问题太短啦！", Toast.LENGTH_LONG).show();
			} else if (str.indexOf("http") != -1) {
				Toast.makeText(this, "服务器繁忙", Toast.LENGTH_LONG).show();
			} else if (doing) {
				Toast.makeText(this, "请勿重复提交", Toast.LENGTH_LONG).show();
			} else {
				// A report asking about the user's ID gets the ID prefixed and shown to the user
				if (str.indexOf("反馈") != -1 && (str.indexOf("ID") != -1 || str.indexOf("id") != -1)) {
					String uid = PayUtils.getInstance().getUUID();
					// With ID u1 and the text 反馈ID, the text becomes u1:反馈ID before packing.
					str = uid + ":" + str;
					AlertDialog dialog = new AlertDialog.Builder(ReportActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("您的ID").setMessage(uid)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if(isFinishing() == false){
										dialog.dismiss();
									}
								}
							}).create();
					if(isFinishing() == false){
						dialog.show();
					}
				}
				// Set on the main thread before the worker starts, so a second tap during the post
				// hits the duplicate check.
				doing = true;
				final Map<String, String> params = new HashMap<String, String>();
				String ver = "";
				String name = "";
				int vi = 0;
				try {
					if (PayUtils.getInstance().isVip()) {
						vi = 1;
					}
					ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					name = String.valueOf(getPackageManager().getApplicationLabel(getApplicationInfo()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put("name", name);
				params.put("ver", ver);
				// For a non-VIP user with cached ID u1 and the text 无法登录, the field is 0:u1:无法登录.
				params.put("report", vi + ":" + PayUtils.getInstance().getUUIDCache() + ":" + str);
				// Final copy of str for the worker, which needs the text after any ID prefix.
				final String strr = str;
				new Thread(new Runnable() {
					@Override
					public void run() {
						String res = HttpGet.post("https://api.feedback.example/api/report/report", params);
						// Cleared before parsing, so a failed or non-JSON reply still allows a new
						// submit.
						doing = false;
						try {
							JSONObject job = new JSONObject(res);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = job;
							// Text mentioning 支付, 付费 or 冲 sets arg1 to 1, which makes the handler
							// add the restart hint after the result.
							msg.arg1 = strr.indexOf("支付")!=-1 || strr.indexOf("付费")!=-1 || strr.indexOf("冲")!=-1 ? 1 : 0;
							handler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							// No reply or one that isn't JSON is shown as a server error.
							handler.obtainMessage(1, new JSONObject()).sendToTarget();
						}
					}
				}).start();
			}
		} else if (id == R.id.qq) {
			// The outer catch covers clipboard failure. The inner one covers a failed launch of
			// the QQ chat link, so the number stays copied when nothing handles the link.
			try {
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("Label", "10000001");
				cm.setPrimaryClip(mClipData);
				Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
				try {
					String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=10000001&version=1";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, "您没有安装QQ客户端", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.phone) {
			// Phone and email only copy to the clipboard; nothing is launched.
			try {
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("Label", "13800000000");
				cm.setPrimaryClip(mClipData);
				Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.email) {
			try {
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("Label", "feedback@support.example");
				cm.setPrimaryClip(mClipData);
				Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
			}
		}
	}
}
