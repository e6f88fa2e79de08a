/*
 * Fetches remote settings and stores them locally. getConfig reads the channel meta-data and
 * version code, records a first-run timestamp, then posts these with cached device identifiers
 * from a background thread. Each key present in the JSON reply is written to SettingManager, and
 * the listener is then called with 0 whether parsing succeeds or fails. The two static timestamps
 * are reset on every call.
 */
package com.fensatec.kemusi;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fensatec.libs.CryptTool;
import com.fensatec.libs.HttpGet;
import com.fensatec.libs.PayUtils;
import com.fensatec.utils.SettingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    static public long pre_time = 0;
    static public long ysppre_time = 0;

    /**
     * Returns at once, and the listener runs on the new thread rather than the UI thread, so
     * callers must switch threads before touching views.
     */
    static public void getConfig(Activity act, final OnListener onListener) {
        pre_time = System.currentTimeMillis();
        ysppre_time = System.currentTimeMillis();
        // Stays "own" when the meta-data lookup throws NameNotFoundException.
        String channel = "own";
        try {
            ApplicationInfo appInfo = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays 0 if the package info cannot be read.
        int ver = 0;
        try {
            //获取包管理器
            PackageManager pm = act.getPackageManager();
            //获取包信息
            PackageInfo packInfo = pm.getPackageInfo(act.getPackageName(), 0);
            ver = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Install time is stored in seconds so it fits an int, and it is written only when absent:
        // a first run at 1,700,000,000,000 ms stores 1700000000, and later calls reuse that value.
        int installtime = SettingManager.instance().getInt("installtime", 0);
        if (installtime == 0) {
            installtime = (int) (System.currentTimeMillis() / 1000);
            SettingManager.instance().setInt("installtime", installtime);
        }

        String imei = PermissionsUtil.getImei(act);
        String sign = CryptTool.getInstance().MD5(imei);
        final String uid = PayUtils.getInstance().getUUIDCache();

        // Final copies let the anonymous Runnable capture these values.
        final int intt = installtime;
        final int verr = ver;
        final String ch = channel;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ver", verr + "");
                params.put("channel", ch);
                params.put("int", intt + "");
                params.put("uid", uid);
                params.put("uido2", PayUtils.getInstance().getUUIDO2());
                params.put("uido", PayUtils.getInstance().getUUIDO());
                params.put("uidp", PayUtils.getInstance().getUUIDP());
                // This call blocks on the network, which is why it runs on the worker thread.
                String res = HttpGet.post("https://api.vendor.example/api/kemusi/config", params);
                try {
                    // A reply that fails to parse as JSON goes to the catch below, leaving stored
                    // settings unchanged.
                    JSONObject json = new JSONObject(res);
                    // Only keys present in the reply are written, so missing keys keep their
                    // previously stored values.
                    if (json.has("num"))
                        SettingManager.instance().setInt("num", json.getInt("num"));
                    if (json.has("rest"))
                        SettingManager.instance().setInt("rest", json.getInt("rest"));
                    if (json.has("restt"))
                        SettingManager.instance().setInt("restt", json.getInt("restt"));
                    if (json.has("sou"))
                        SettingManager.instance().setInt("sou", json.getInt("sou"));

                    if (json.has("pver"))
                        SettingManager.instance().setInt("pver", json.getInt("pver"));
                    if (json.has("pmust"))
                        SettingManager.instance().setInt("pmust", json.getInt("pmust"));
                    if (json.has("mfix"))
                        SettingManager.instance().setInt("mfix", json.getInt("mfix"));
                    // Flags arrive as integers and are stored as booleans, so any nonzero value,
                    // such as 2 or -1, becomes true.
                    if (json.has("good"))
                        SettingManager.instance().setBoolean("good", json.getInt("good") != 0);
                    if (json.has("to"))
                        SettingManager.instance().setBoolean("to", json.getInt("to") != 0);

                    if (json.has("anum"))
                        SettingManager.instance().setInt("anum", json.getInt("anum"));
                    if (json.has("ato"))
                        SettingManager.instance().setBoolean("ato", json.getInt("ato") != 0);

                    if (json.has("wnum"))
                        SettingManager.instance().setInt("wnum", json.getInt("wnum"));
                    if (json.has("tnum"))
                        SettingManager.instance().setInt("tnum", json.getInt("tnum"));
                    if (json.has("msg"))
                        SettingManager.instance().setString("msg", json.getString("msg"));

                    if (json.has("ht"))
                        SettingManager.instance().setBoolean("ht", json.getInt("ht") != 0);
                    if (json.has("np"))
                        SettingManager.instance().setBoolean("np", json.getInt("np") != 0);

                    // The argument is always 0 here and carries no result.
                    onListener.onCallback(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onListener.onCallback(0);
                }
            }
        }).start();
    }

    /**
     * Completion callback for getConfig, invoked on the worker thread.
     */
    public interface OnListener {
        public void onCallback(int num);
    }
}
