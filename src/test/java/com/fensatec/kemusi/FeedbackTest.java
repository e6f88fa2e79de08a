/*
 * Tests the feedback screen. It covers the local checks on the text and sending it to the stub
 * server, whose reports list keeps the fields of each submission. It also covers the dialogs shown
 * after the reply, the crash log kept from the last run, and the contact details copied to the
 * clipboard.
 */
package com.fensatec.kemusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.fensatec.AppTestBase;
import com.fensatec.carkemusi.R;
import com.fensatec.libs.PayUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeedbackTest extends AppTestBase {

	/**
	 * Sets the text, clicks submit and drains the looper, so any local check has shown its toast
	 * on return.
	 */
	private static void submit(ReportActivity a, String text) {
		((EditText) a.findViewById(R.id.input)).setText(text);
		click(a, R.id.submit);
	}

	@Test
	public void submitChecksTheTextThenSendsIt() {
		ReportActivity a = start(ReportActivity.class);
		submit(a, "");
		assertEquals("请输描述问题！", toast());
		submit(a, "abc");
		assertEquals("描述问题太短啦！", toast());
		// Text with a link gets the busy toast and, as the later size check shows, never reaches
		// the server.
		submit(a, "看 http://x.example");
		assertEquals("服务器繁忙", toast());
		((EditText) a.findViewById(R.id.input)).setText("题目解析有错别字");
		a.findViewById(R.id.submit).performClick();
		a.findViewById(R.id.submit).performClick(); // while the first is still being sent
		assertEquals("请勿重复提交", toast());
		// The duplicate click sent nothing, so exactly one report arrives.
		waitFor(() -> server.reports.size() == 1);
		assertTrue(server.reports.get(0).get("report").endsWith(":题目解析有错别字"));
		assertEquals("1.0", server.reports.get(0).get("ver"));
		waitFor(() -> "若问题需要回复，请联系QQ客服！".equals(dialogText(latestDialog())));
		click(latestDialog(), R.id.close);
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingBeforeTheReplyOpensNoDialogOnTheClosedScreen() {
		ReportActivity a = start(ReportActivity.class);
		((EditText) a.findViewById(R.id.input)).setText("支付后题目打不开");
		a.findViewById(R.id.submit).performClick();
		a.findViewById(R.id.back).performClick(); // before the reply is handled
		// The success toast shows the reply was handled after back; latestDialogOf then finds no
		// dialog shown by the closed screen.
		waitFor(() -> "提交成功，感谢您的反馈！".equals(toast()));
		assertEquals(null, latestDialogOf(a));
	}

	@Test
	public void payTextAddsTheHintAndIdQuestionShowsTheId() {
		ReportActivity a = start(ReportActivity.class);
		submit(a, "反馈ID：支付后还是不能用");
		String uid = PayUtils.getInstance().getUUID();
		// The uid dialog is searched among all shown dialogs, because the hint dialog shown after
		// the reply becomes the latest.
		assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> uid.equals(dialogText(d))));
		waitFor(() -> "支付后若还不能使用，请完全退出应用再打开应用即可！".equals(dialogText(latestDialog())));
		assertTrue(server.reports.get(0).get("report").contains(uid + ":反馈ID"));
	}

	@Test
	public void lastCrashIsOfferedOnceAndSent() {
		RuntimeException crash = new RuntimeException("boom");
		// Calls the installed default handler directly on the test thread; it stores the trace
		// under crashlog.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertTrue(settings().getString("crashlog", "").contains("RuntimeException: boom"));
		ReportActivity a = start(ReportActivity.class);
		assertEquals("检测到你上次应用闪退，是否发送提交崩溃日志？", dialogText(latestDialog()));
		click(latestDialog(), R.id.exit);
		waitFor(() -> server.reports.size() == 1);
		assertTrue(server.reports.get(0).get("report").contains("boom"));
		// Sending the crash log clears it, so it is offered only once.
		assertEquals("", settings().getString("crashlog", ""));
	}

	@Test
	public void contactsAreCopied() {
		ReportActivity a = start(ReportActivity.class);
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		click(a, R.id.qq);
		assertEquals("10000001", cm.getPrimaryClip().getItemAt(0).getText().toString());
		click(a, R.id.email);
		assertEquals("feedback@support.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
		click(a, R.id.phone);
		assertEquals("复制成功", toast());
	}
}
