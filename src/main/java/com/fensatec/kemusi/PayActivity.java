/*
 * Sells a time-limited membership: on create it fetches the three plan prices on a worker thread
 * and checks the current account's VIP state, then lets the user pick a plan and pay through one
 * of two channels. Worker threads and SDK callbacks do not touch views directly; they post
 * integer-coded messages to the main-thread handler, which fills in prices, re-syncs the account,
 * shows dialogs or closes the screen. After a payment tap or any other pause, needcheck is armed
 * so the next onResume re-queries VIP state and closes the screen once it reads vip 1. The FAQ
 * button sets ques to skip that check for one pause.
 */
package com.fensatec.kemusi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.libs.HttpGet;
import com.fensatec.libs.PayUtils;
import com.fensatec.soutil.soutil;
import com.fensatec.utils.FileLoaderUtils;
import com.fensatec.utils.SettingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends ZSafeActivity {

    /**
     * Created in onCreate on the main thread, so handleMessage runs there; codes: 1 shows prices,
     * 2 and 5 finish, 3 re-syncs the account with msg.obj as prefix, 4 shows msg.obj in a dialog
     * whose OK finishes the screen when arg1 is 1.
     */
    private Handler handler = null;
    /**
     * Index-matched with prices and pidx: 0 is the month plan, 1 the quarter plan, 2 the year
     * plan; descs[pidx] is sent as the payment description beside prices.getDouble(pidx).
     */
    private String[] descs = {"一个月使用", "一个季度使用", "一年使用"};
    /**
     * Null until getCfg's request returns ret 0; a pay tap before then makes getDouble throw,
     * which the click's catch swallows, so no payment starts.
     */
    private JSONArray prices = null;
    /**
     * Selected plan index, 0 by default, so a pay tap without choosing a tile uses the first
     * price.
     */
    private int pidx = 0;
    /**
     * When true, the next onResume re-queries VIP state after a delay and clears the flag, so the
     * query runs once per return.
     */
    private boolean needcheck = false;
    /**
     * Set only by the FAQ button so the pause caused by opening that page does not arm needcheck;
     * onPause resets it.
     */
    private boolean ques = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before getCfg and the login call below start, so their callbacks always find a
        // handler to post to.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1) {
                    initPrice();
                } else if(msg.what == 2) {
                    finish();
                } else if(msg.what == 3) {
                    login((String)msg.obj);
                } else if(msg.what == 4) {
                    showDialogTip((String)msg.obj, msg.arg1);
                } else if(msg.what == 5) {
                    finish();
                }
                super.handleMessage(msg);
            }
        };
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // Starts the price fetch in the background; prices appear when message 1 arrives, and a
        // failed fetch closes the screen via message 2.
        getCfg();

        Bundle extras = this.getIntent().getExtras();

        // Marked true on every open; only a VIP reply below resets it to false.
        SettingManager.instance().setBoolean("showpay", true);

        // The decoded device info is split on '|' and only its first field is used, as the key for
        // every server call in this class.
        String deviceinfo = soutil.info(this);
        String[] words = FileLoaderUtils.decodeClass(deviceinfo.toCharArray(), 5).split("[|]");
        // Checks the account up front: ret 0 with vip 1 means membership is already active, so the
        // screen closes through message 5; other replies, a missing field (caught below) or
        // OnError leave it open.
        PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), words[0], new PayUtils.OnLoginListener() {
            @Override
            public void OnSuccess(JSONObject jret) {
                try {
                    int ret = jret.getInt("ret");
                    if (ret == 0) {
                        int vip = jret.getInt("vip");
                        if (vip == 1) {
                            SettingManager.instance().setBoolean("showpay", false);
                            Message msg = new Message();
                            msg.what = 5;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnError(int ret, String msg) {

            }
        });

        // The extras only change the heading; if several keys are present the later block wins,
        // and all but sou also hide ttip.
        if(extras != null && extras.containsKey("sou")) {
            TextView desc = (TextView) findViewById(R.id.desc);
            desc.setText("赠送次数已经用完！");
        }

        if(extras != null && extras.containsKey("ani")) {
            findViewById(R.id.ttip).setVisibility(View.GONE);
            TextView desc = (TextView) findViewById(R.id.desc);
            desc.setText("赠送次数已经用完！");
        }

        if(extras != null && extras.containsKey("wrong")) {
            findViewById(R.id.ttip).setVisibility(View.GONE);
            TextView desc = (TextView) findViewById(R.id.desc);
            desc.setText("错题复习的次数已经用完！");
        }

        if(extras != null && extras.containsKey("test")) {
            findViewById(R.id.ttip).setVisibility(View.GONE);
            TextView desc = (TextView) findViewById(R.id.desc);
            desc.setText("模拟考试的次数已经用完");
        }

        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                safe = true;
                finish();
            }
        });

        // Each plan tile sets pidx and repaints all three tiles, so afterwards exactly one shows
        // bg_pits and its select marker.
        findViewById(R.id.month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pidx = 0;
                findViewById(R.id.month).setBackgroundResource(R.drawable.bg_pits);
                findViewById(R.id.jidu).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.year).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.month).findViewById(R.id.select).setVisibility(View.VISIBLE);
                findViewById(R.id.jidu).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.year).findViewById(R.id.select).setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.jidu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pidx = 1;
                findViewById(R.id.month).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.jidu).setBackgroundResource(R.drawable.bg_pits);
                findViewById(R.id.year).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.month).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.jidu).findViewById(R.id.select).setVisibility(View.VISIBLE);
                findViewById(R.id.year).findViewById(R.id.select).setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.year).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pidx = 2;
                findViewById(R.id.month).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.jidu).setBackgroundResource(R.drawable.bg_pit);
                findViewById(R.id.year).setBackgroundResource(R.drawable.bg_pits);
                findViewById(R.id.month).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.jidu).findViewById(R.id.select).setVisibility(View.INVISIBLE);
                findViewById(R.id.year).findViewById(R.id.select).setVisibility(View.VISIBLE);
            }
        });

        // Payment starts only with the agreement box checked; otherwise a toast plus the tipAgree
        // flashing points the user to it.
        findViewById(R.id.wx).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox)findViewById(R.id.agree)).isChecked()) {
                    safe = true;
                    String deviceinfo = soutil.info(PayActivity.this);
                    String[] words = FileLoaderUtils.decodeClass(deviceinfo.toCharArray(), 5).split("[|]");
                    try {
                        // Armed before the SDK call so returning from the payment screen triggers
                        // the VIP re-check in onResume.
                        needcheck = true;
                        // Example: after tapping the year tile pidx is 2, so the third server
                        // price and descs[2] are sent.
                        PayUtils.getInstance().WxPay(PayActivity.this, PayUtils.getInstance().getUUID(), prices.getDouble(pidx), descs[pidx], words[0], new PayUtils.OnPayListener() {
                            @Override
                            public void OnSuccess(String message) {
                                // Success is routed to login on the main thread, with the SDK
                                // message as the prefix of the final dialog.
                                Message msg = new Message();
                                msg.what = 3;
                                msg.obj = message;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void OnError(int ret, String msg) {
                                // Failure shows the SDK text in a dialog with arg1 0, so OK leaves
                                // the screen open for another try.
                                Message msgerr = new Message();
                                msgerr.what = 4;
                                msgerr.arg1 = 0;
                                msgerr.obj = msg;
                                handler.sendMessage(msgerr);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(PayActivity.this, "请先点击勾选同意注意事项！", Toast.LENGTH_LONG).show();
                    tipAgree();
                }
            }
        });

        // Mirrors the wx button; only the PayUtils method called differs.
        findViewById(R.id.zfb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox)findViewById(R.id.agree)).isChecked()) {
                    safe = true;
                    String deviceinfo = soutil.info(PayActivity.this);
                    String[] words = FileLoaderUtils.decodeClass(deviceinfo.toCharArray(), 5).split("[|]");
                    try {
                        needcheck = true;
                        PayUtils.getInstance().AliPay(PayActivity.this, PayUtils.getInstance().getUUID(), prices.getDouble(pidx), descs[pidx], words[0], new PayUtils.OnPayListener() {
                            @Override
                            public void OnSuccess(String message) {
                                Message msg = new Message();
                                msg.what = 3;
                                msg.obj = message;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void OnError(int ret, String msg) {
                                Message msgerr = new Message();
                                msgerr.what = 4;
                                msgerr.arg1 = 0;
                                msgerr.obj = msg;
                                handler.sendMessage(msgerr);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(PayActivity.this, "请先点击勾选同意注意事项！", Toast.LENGTH_LONG).show();
                    tipAgree();
                }
            }
        });

        // Copies a fixed contact number, then tries a chat-app deep link; no app to handle it
        // makes startActivity throw, giving the not-installed toast, while a clipboard failure
        // reaches the outer catch.
        View phone = findViewById(R.id.report);
        phone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    ClipData mClipData = ClipData.newPlainText("Label", "10000001");
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(PayActivity.this, "复制成功", Toast.LENGTH_LONG).show();
                    try {
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=10000001&version=1";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(PayActivity.this, "您没有安装QQ客户端", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(PayActivity.this, "复制失败", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.ques).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving so onPause skips arming needcheck for this trip to the FAQ
                // page.
                ques = true;
                startActivity(new Intent(PayActivity.this, PayQuesActivity.class));
            }
        });

        findViewById(R.id.huiyuan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Privacy.showHuiyuan(PayActivity.this, false, null);
            }
        });
    }

    /**
     * Reads device info on the caller's thread, then posts pro and the first field on a new
     * thread. ret 0 stores data as prices before sending message 1, so initPrice on the main
     * thread sees the array; any other ret or an unparsable body sends message 2 and closes the
     * screen.
     */
    private void getCfg() {
        String deviceinfo = soutil.info(this);
        String[] words = FileLoaderUtils.decodeClass(deviceinfo.toCharArray(), 5).split("[|]");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("pro", PayUtils.pro);
                params.put("key", words[0]);
                String data = HttpGet.post("https://api.pay.example/api/app/cfg", params);
                try {
                    JSONObject jret = new JSONObject(data);
                    if(jret.has("ret") && jret.getInt("ret") == 0) {
                        prices = jret.getJSONArray("data");
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Labels are '￥ ' plus Java's double text, e.g. data [12, 30, 98] shows '￥ 12.0', '￥ 30.0', '￥
     * 98.0'; an array shorter than three throws at the first missing index, leaving the later
     * labels unchanged.
     */
    private void initPrice() {
        try {
            ((TextView)findViewById(R.id.montht)).setText("￥ " + prices.getDouble(0));
            ((TextView)findViewById(R.id.jidut)).setText("￥ " + prices.getDouble(1));
            ((TextView)findViewById(R.id.yeart)).setText("￥ " + prices.getDouble(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after a payment succeeds: shows a progress dialog, logs in again, then hands a
     * message-4 dialog to the handler. Success uses arg1 1 so OK closes the screen; failure uses
     * arg1 0 and appends the server message.
     */
    private void login(final String prefix) {
        final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("数据同步中...");
        // Skipped while the activity is finishing, so no window is attached to a screen that is
        // going away.
        if (!isFinishing()) {
            dialog.show();
        }
        String deviceinfo = soutil.info(this);
        String[] words = FileLoaderUtils.decodeClass(deviceinfo.toCharArray(), 5).split("[|]");
        PayUtils.getInstance().login(this, PayUtils.getInstance().getUUID(), words[0], new PayUtils.OnLoginListener() {
            @Override
            public void OnSuccess(JSONObject jret) {
                // Dismissed before posting the result so the progress and result dialogs do not
                // stack.
                if (dialog != null) {
                    if (dialog.isShowing() && !isFinishing()) {
                        dialog.dismiss();
                    }
                }
                Message msg = new Message();
                msg.arg1 = 1;
                msg.what = 4;
                msg.obj = prefix + "请退出重新打开应用！";
                PayActivity.this.handler.sendMessage(msg);
            }

            @Override
            public void OnError(int ret, String msg) {
                if (dialog != null) {
                    if (dialog.isShowing() && !isFinishing()) {
                        dialog.dismiss();
                    }
                }
                Message message = new Message();
                message.arg1 = 0;
                message.what = 4;
                message.obj = prefix + "数据同步失败:" + msg + "请稍后重新登录！";
                PayActivity.this.handler.sendMessage(message);
            }
        });
    }

    /**
     * type 1 closes the activity when OK is pressed; any other value only dismisses. The
     * isFinishing checks keep a dialog from being shown or dismissed on a closing screen.
     */
    private void showDialogTip(final String msg, final int type) {
        AlertDialog dialog1 = new AlertDialog.Builder(PayActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isFinishing()) {
                            dialog.dismiss();
                        }
                        if(type == 1) {
                            finish();
                        }
                    }
                })
                .create();
        if (!isFinishing()) {
            dialog1.show();
        }
    }

    /**
     * Count of flash ticks, reset by each tipAgree call.
     */
    private int tan = 0;
    /**
     * Flashes the agreement box: the first tick comes after 100 ms, then one every 500 ms. Ticks
     * with tan 0, 2, 4 paint bg_pits and 1, 3, 5 clear it to transparent, so after six ticks
     * (about 2.6 s) the box ends clear and the timer is cancelled.
     */
    private void tipAgree() {
        try {
            tan = 0;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Timer ticks run on the timer's own thread, so the view changes are moved
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (tan % 2 == 0) {
                                        findViewById(R.id.agree).setBackgroundResource(R.drawable.bg_pits);
                                    } else {
                                        findViewById(R.id.agree).setBackgroundColor(Color.parseColor("#00000000"));
                                    }
                                    tan++;
                                    if (tan >= 6) {
                                        timer.cancel();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Window colour setup is wrapped so a failure there does not stop the VIP check below.
        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#252532"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared first so a later resume does not queue another check while this one waits.
        if(needcheck) {
            needcheck = false;
            PayUtils.getInstance()._showLoading(this, "");
            // Waits 2000 ms before asking the server, and cancels the one-shot timer inside its
            // run so its thread ends. vip 1 closes the screen via message 5; otherwise only the
            // loading indicator is removed.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    String deviceinfo = soutil.info(PayActivity.this);
                    String[] words = FileLoaderUtils.decodeClass(deviceinfo.toCharArray(), 5).split("[|]");
                    PayUtils.getInstance().login(PayActivity.this, PayUtils.getInstance().getUUID(), words[0], new PayUtils.OnLoginListener() {
                        @Override
                        public void OnSuccess(JSONObject jret) {
                            PayUtils.getInstance()._closeLoading(PayActivity.this);
                            try {
                                int ret = jret.getInt("ret");
                                if (ret == 0) {
                                    int vip = jret.getInt("vip");
                                    if (vip == 1) {
                                        Message msg = new Message();
                                        msg.what = 5;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void OnError(int ret, String msg) {
                            PayUtils.getInstance()._closeLoading(PayActivity.this);
                        }
                    });
                }
            }, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause except the FAQ trip, including leaving for payment, arms the VIP re-check for
        // the next resume; ques is then reset so it covers only one pause.
        if(!ques) {
            needcheck = true;
        }
        ques = false;
    }
}
