/*
 * Tests the account screen and the payment screen against the stub server. Most tests first log in
 * through loginVip on a PrivacyActivity host, which gives a uid with paid days or expired ones.
 * The test then starts the screen and reads its texts, the clipboard and its dialogs. Server calls
 * such as hasAccount and markPaid show or change what the app sees remotely.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;
import com.fensatec.libs.PayUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Me (account and cancellation) and Pay (prices, plans, payment, help, terms). */
public class AccountTest extends AppTestBase {

	/**
	 * latestDialog must be an AlertDialog here. Its positive button is clicked and then the looper
	 * is drained once.
	 */
	private static void confirm() {
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	@Test
	public void meShowsVipCopiesIdAndCancels() {
		String uid = loginVip(start(PrivacyActivity.class), 30);
		MeActivity a = start(MeActivity.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.zhuxiao).getVisibility());
		assertEquals("我的权益(VIP剩余30天)", ((TextView) a.findViewById(R.id.logint)).getText().toString());
		click(a, R.id.uid);
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(uid, cm.getPrimaryClip().getItemAt(0).getText().toString());

		// The cancel button opens a confirm dialog whose exit view sends the request. The success
		// dialog appears only once the reply arrives, hence the wait.
		click(a, R.id.zhuxiao);
		click(latestDialog(), R.id.exit);
		waitFor(() -> "注销成功".equals(dialogText(latestDialog())));
		assertEquals(View.GONE, a.findViewById(R.id.zhuxiao).getVisibility());
		assertFalse(server.hasAccount(uid));
		assertTrue(PayUtils.getInstance().hasCme());
		assertEquals("", PayUtils.getInstance().getUUIDCache());
	}

	@Test
	public void leavingBeforeTheCancellationReplyOpensNoDialogOnTheClosedScreen() {
		loginVip(start(PrivacyActivity.class), 30);
		MeActivity a = start(MeActivity.class);
		click(a, R.id.zhuxiao);
		latestDialog().findViewById(R.id.exit).performClick();
		a.findViewById(R.id.back).performClick(); // before the reply is handled
		// hasCme shows the reply was still handled after the screen closed. The extra drain lets
		// any dialog it would post appear before the check.
		waitFor(() -> PayUtils.getInstance().hasCme());
		waitFor(() -> true);
		assertFalse("注销成功".equals(dialogText(latestDialogOf(a))));
	}

	@Test
	public void cancellingAnUnknownAccountShowsTheServersMessage() {
		loginVip(start(PrivacyActivity.class), -1);
		MeActivity a = start(MeActivity.class);
		assertEquals("我的权益(VIP已经过期)", ((TextView) a.findViewById(R.id.logint)).getText().toString());
		// A new, empty stub server replaces the one that knows the account, and api.host is
		// pointed at it so the cancel request gets an unknown-account reply.
		server.stop();
		server = new com.fensatec.stubs.StubServer();
		try {
			server.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("api.host", server.url());
		click(a, R.id.zhuxiao);
		click(latestDialog(), R.id.exit);
		waitFor(() -> "帐号不存在".equals(dialogText(latestDialog())));
		assertFalse(PayUtils.getInstance().hasCme());
	}

	@Test
	public void payShowsPricesAndPaysOnlyWhenBillingSaysPaid() {
		// Started with the test extra set to true. Prices arrive from the server, so the test
		// waits for the month price before reading the rest.
		PayActivity a = start(PayActivity.class, "test", true);
		waitFor(() -> ((TextView) a.findViewById(R.id.montht)).getText().toString().equals("￥ 30.0"));
		assertEquals("￥ 268.0", ((TextView) a.findViewById(R.id.yeart)).getText().toString());
		assertEquals("模拟考试的次数已经用完", ((TextView) a.findViewById(R.id.desc)).getText().toString());
		click(a, R.id.jidu);
		assertEquals(View.VISIBLE, a.findViewById(R.id.jidu).findViewById(R.id.select).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.month).findViewById(R.id.select).getVisibility());

		// Without the agree box checked, a payment button only shows a toast.
		click(a, R.id.wx);
		assertEquals("请先点击勾选同意注意事项！", toast());
		((CheckBox) a.findViewById(R.id.agree)).setChecked(true);
		click(a, R.id.zfb);
		waitFor(() -> "未支付".equals(dialogText(latestDialog())));
		confirm();
		assertFalse(a.isFinishing());

		// The payment flow left its uid in PayUtils' cache. Marking that uid paid on the server
		// makes the next payment check report success and finish the screen.
		String uid = PayUtils.getInstance().getUUIDCache();
		server.markPaid(uid, 90);
		click(a, R.id.wx);
		waitFor(() -> "支付成功，请退出重新打开应用！".equals(dialogText(latestDialog())));
		confirm();
		assertTrue(a.isFinishing());
		assertTrue(PayUtils.getInstance().isVip());
	}

	@Test
	public void payHelpAndTerms() {
		PayActivity a = start(PayActivity.class);
		click(a, R.id.huiyuan);
		assertEquals(a.getString(R.string.huiyuan_text), dialogText(latestDialog()));
		click(a, R.id.ques);
		// Robolectric records the started intent but does not launch it, so the help screen is
		// started separately.
		assertEquals(PayQuesActivity.class.getName(), nextStarted().getComponent().getClassName());
		PayQuesActivity q = start(PayQuesActivity.class);
		click(q, R.id.wx);
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("support_account", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void vipHasNoQuotas() {
		loginVip(start(PrivacyActivity.class), 30);
		settings().setInt("tunum", 5);
		settings().setBoolean("has_show_ques_tips", true);
		QuestionActivity exam = start(QuestionActivity.class, "type", 2, "sub_type", 4);
		assertEquals("科目四模拟考（共50题）", ((TextView) exam.findViewById(R.id.act_title)).getText().toString());
	}
}
