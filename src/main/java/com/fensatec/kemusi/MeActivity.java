/*
 * Shows the account screen, where a back button closes it and tapping the uid copies the user's
 * UUID to the clipboard. Accounts with a VIP record also see their VIP status and an
 * account-cancellation entry. Cancelling opens a confirmation dialog and, once confirmed, sends
 * the request through PayUtils. The reply comes back through the handler as message 1 or 2 and is
 * shown in a tip dialog.
 */
package com.fensatec.kemusi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.libs.PayUtils;
import com.fensatec.libs.PayUtils.OnLoginListener;
import com.fensatec.soutil.soutil;
import com.fensatec.utils.FileLoaderUtils;

import org.json.JSONObject;

public class MeActivity extends ZSafeActivity{

	private Handler handler;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler()
        {
            public void handleMessage(Message msg){
            	// Message 1 means the cancellation succeeded, so the account rows are hidden;
            	// message 2 carries the error text in obj.
            	if(msg.what == 1) {
            		findViewById(R.id.login).setVisibility(View.GONE);
            		findViewById(R.id.loginl).setVisibility(View.GONE);
            		findViewById(R.id.zhuxiao).setVisibility(View.GONE);
            		findViewById(R.id.zhuxiaol).setVisibility(View.GONE);
            		showDialogTip("注销成功");
            	} else if(msg.what == 2) {
            		showDialogTip((String)msg.obj);
            	}
            	super.handleMessage(msg);
            }
        };
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// safe is set before finishing, matching the other exits.
            	safe = true;
            	finish();
            }
        });
        findViewById(R.id.uid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// If the copy fails, it fails silently with no toast.
            	try {
	        		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	        		// 创建普通字符型ClipData 
	        		ClipData mClipData = ClipData.newPlainText("Label", PayUtils.getInstance().getUUID());
	        		// 将ClipData内容放到系统剪贴板里。 
	        		cm.setPrimaryClip(mClipData);
					Toast.makeText(MeActivity.this, "复制成功", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
            }
        });
        findViewById(R.id.zhuxiao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showZhuxiao();
            }
        });
        // The rows appear when hasVip is true. The label then shows the remaining days from user
        // "vday", or an expired notice when isVip is false.
        if(PayUtils.getInstance().hasVip()) {
        	findViewById(R.id.login).setVisibility(View.VISIBLE);
        	findViewById(R.id.loginl).setVisibility(View.VISIBLE);
        	findViewById(R.id.zhuxiao).setVisibility(View.VISIBLE);
        	findViewById(R.id.zhuxiaol).setVisibility(View.VISIBLE);
        	try {
				if(PayUtils.getInstance().isVip()) {
					((TextView)findViewById(R.id.logint)).setText("我的权益(VIP剩余" + PayUtils.user.getInt("vday") + "天)");
				} else {
					((TextView)findViewById(R.id.logint)).setText("我的权益(VIP已经过期)");
				}
			} catch (Exception e) {
				// If vday cannot be read, the error is logged and the label keeps its layout text.
				e.printStackTrace();
			}
        }
    }

	private void showZhuxiao() {
		AlertDialog.Builder builder = null;
		// The key is decoded when the dialog opens and captured by the confirm handler, which
		// sends its first '|'-separated field.
		String infos = soutil.info(this);
		char[] s = infos.toCharArray();
		String ke = FileLoaderUtils.decodeClass(s, 5);
		String[] kek=ke.split("[|]");
		
		try {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		} catch(NoSuchMethodError ex) {
			builder = new AlertDialog.Builder(this);
		}

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_exit, null);
		
		((TextView)view.findViewById(R.id.title)).setText("注意");
		((TextView)view.findViewById(R.id.tips)).setText("注销帐号不是退出帐号，注销帐号会清除帐号所有信息包括但不限于充值获得的VIP权益，造成不能继续免费使用的损失需要您自己承担，您确定要注销吗？");
		((TextView)view.findViewById(R.id.close)).setText("取消");
		((TextView)view.findViewById(R.id.exit)).setText("注销");
		// The shared dialog layout has an extra button, which this confirmation hides.
		view.findViewById(R.id.good).setVisibility(View.GONE);
		
		builder.setView(view);
		final Dialog dd = builder.create();
		// The dialog is non-cancelable, so it closes only through its two buttons.
		dd.setCancelable(false);
		dd.show();
		
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(dd != null) {
            		dd.dismiss();
            	}
            }
        });
		
        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(dd != null) {
            		dd.dismiss();
            	}
            	// The dialog closes before the request; the listener runs later and reports back
            	// through the handler.
            	PayUtils.getInstance().zhuxiao(MeActivity.this, PayUtils.getInstance().getUUID(), kek[0], new OnLoginListener() {

					@Override
					public void OnSuccess(JSONObject data) {
						Message msg1 = new Message();
						msg1.what = 1;
						handler.sendMessage(msg1);
					}

					@Override
					public void OnError(int code, String msg) {
						Message msg1 = new Message();
						msg1.what = 2;
						msg1.obj = msg;
						handler.sendMessage(msg1);
					}
            		
            	});
            }
        });
	}
	
	private void showDialogTip(String msg) {
		// A plain tip with a single OK button that only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT ); 
        builder.setTitle("提示").setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override 
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); 
            } 
        }); 

        final AlertDialog dialog = builder.create(); 
        // The reply may come after the user left the screen; a closed screen shows no dialog.
        if(!isFinishing()) {
        	dialog.show(); 
        }
	}
	
}
