/*
 * Help page reached from the payment screen, with a back button and two buttons that copy support
 * contact text to the clipboard; one click handler dispatches on the view id.
 */
package com.fensatec.kemusi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.fensatec.carkemusi.R;

public class PayQuesActivity extends ZSafeActivity implements View.OnClickListener {

    /**
     * Its handleMessage only defers to the base class, so messages sent here have no effect.
     */
    public Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ques);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.wx).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.back) {
            safe = true;
            finish();
        } else if(id == R.id.qq) {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData mClipData = ClipData.newPlainText("Label", "10000001");
                cm.setPrimaryClip(mClipData);
                Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
                try {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=10000001&version=1";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "您没有安装QQ客户端", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.wx) {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData mClipData = ClipData.newPlainText("Label", "support_account");
                cm.setPrimaryClip(mClipData);
                Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "复制失败", Toast.LENGTH_LONG).show();
            }
        }
    }
}
