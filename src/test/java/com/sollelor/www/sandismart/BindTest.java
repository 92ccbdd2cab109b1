/*
 * Drives the SMS handshake that binds the phone to the host and the SMS-based password reset, both
 * on screens sharing the guidePhonesNum field and the guideTipsNext button. Each flow types a
 * number, taps send, lets the host answer, idles, then checks the toast, the button label, the
 * next screen and the saved preferences. A host with acceptHandshake false answers with failure,
 * which must stop the countdown and free the button.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Binding the phone to the host by SMS, and resetting the login password by SMS. */
public class BindTest extends AppTestBase {

	private String label(Activity screen) {
		// The send button doubles as the countdown display, so its text shows which phase the
		// screen is in.
		return ((Button) screen.findViewById(R.id.guideTipsNext)).getText().toString();
	}

	/** Types the host's number, taps send and lets the host answer the handshake. */
	private void handshake(Activity screen) {
		type(screen, R.id.guidePhonesNum, AlarmHost.PHONE);
		click(screen, R.id.guideTipsNext);
		// The label reads 30 right after sending; answerSms returns the text the phone sent, and
		// idle() then lets the host's reply be handled.
		assertEquals("短信已发送|", toast());
		assertEquals("等待回复…30", label(screen));
		assertEquals("短信握手", host.answerSms());
		idle();
	}

	/** After a 短信握手失败 answer the button is back and the countdown no longer runs. */
	private void assertReenabled(Activity screen) {
		assertNull(nextScreen(screen));
		assertEquals("等待超时，请重新发送|", toast());
		// Advancing the main looper clock by three seconds runs any tick still posted; the label
		// staying "发送短信" shows none rewrote it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("发送短信", label(screen));
	}

	@Test
	public void codeAnswerBindsAndOpensBluetoothScreen() {
		GuidePhoneNumActivity screen = start(GuidePhoneNumActivity.class);
		handshake(screen);
		assertEquals("BluetoothChat", nextScreen(screen));
		assertEquals(host.password, SharedPreferencesUtil.getString(app, "phone_msg_code", ""));
		assertEquals(AlarmHost.PHONE, SharedPreferencesUtil.getString(app, "phone_number", ""));
		// Read with a default of true, so a missing key fails just as a true value would.
		assertFalse(SharedPreferencesUtil.getBoolean(app, "login_first_time", true));
	}

	@Test
	public void emptyAndInvalidNumbersSendNothing() {
		// Both screens share the field and button ids, so one loop checks both; answerSms
		// returning null proves no SMS left the phone.
		for (Class<? extends Activity> type : List.of(GuidePhoneNumActivity.class, PwdAlterActivity.class)) {
			Activity screen = start(type);
			click(screen, R.id.guideTipsNext);
			assertEquals("请输入电话号码|", toast());
			type(screen, R.id.guidePhonesNum, "12912345678");
			click(screen, R.id.guideTipsNext);
			assertEquals("电话号码无效|", toast());
			assertNull(host.answerSms());
		}
	}

	@Test
	public void failAnswerStopsCountdownAndReenablesButton() {
		host.acceptHandshake = false;
		GuidePhoneNumActivity screen = start(GuidePhoneNumActivity.class);
		handshake(screen);
		assertReenabled(screen);
		// Tapping again after the failure sends a new handshake, and no code has been stored
		// meanwhile.
		click(screen, R.id.guideTipsNext);
		assertEquals("短信握手", host.answerSms());
		assertEquals("", SharedPreferencesUtil.getString(app, "phone_msg_code", ""));
	}

	@Test
	public void resetPasswordBySmsCode() {
		PwdAlterActivity screen = start(PwdAlterActivity.class,
				new Intent(app, PwdAlterActivity.class).putExtra("resetPwd", true));
		handshake(screen);
		// The code screen is started from the intent PwdAlterActivity queued, so its extras carry
		// over.
		GuidePwdActivity code = start(GuidePwdActivity.class, shadowOf(screen).getNextStartedActivity());
		type(code, R.id.msgcode, "135790");
		click(code, R.id.guideTipsNext);
		// A code other than host.password is refused with a toast before the right one is
		// accepted.
		assertEquals("验证码不正确|", toast());
		type(code, R.id.msgcode, host.password);
		click(code, R.id.guideTipsNext);
		MoreAlterPwdActivity reset = start(MoreAlterPwdActivity.class, shadowOf(code).getNextStartedActivity());
		type(reset, R.id.resetNewOne, "8642");
		type(reset, R.id.resetNewTwo, "8643");
		click(reset, R.id.resetSure);
		// Mismatched entries are refused first; only equal entries show the success dialog and
		// save login_pwd.
		assertEquals("两次输入的密码不一致|", toast());
		type(reset, R.id.resetNewTwo, "8642");
		click(reset, R.id.resetSure);
		assertEquals("提示|修改成功|确定|", dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraDialogSure).performClick();
		assertEquals("SandiActivity", nextScreen(reset));
		assertEquals("8642", SharedPreferencesUtil.getString(app, "login_pwd", ""));
	}

	@Test
	public void resetFailAnswerReenablesButton() {
		host.acceptHandshake = false;
		PwdAlterActivity screen = start(PwdAlterActivity.class);
		handshake(screen);
		assertReenabled(screen);
	}

	/** Stopped, started again and stopped before the service connects again. */
	@Test
	public void stopAgainBeforeServiceReconnects() {
		// setup() runs create, start and resume; idle() lets pending work finish before the
		// lifecycle calls.
		ActivityController<GuidePhoneNumActivity> screen = Robolectric.buildActivity(GuidePhoneNumActivity.class).setup();
		idle();
		// No assertion follows: the test passes if this stop, restart, stop sequence throws
		// nothing.
		screen.stop().restart().stop();
	}
}
