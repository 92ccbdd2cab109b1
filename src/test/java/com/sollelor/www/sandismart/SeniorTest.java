/*
 * Tests the advanced settings screens against the AlarmHost stub: reading and setting the
 * detection distance, changing the password, the auto login toggle, resetting the host and
 * unbinding. senior() reaches MoreSeniorActivity the way a user does. boundWithData() puts the
 * same member into both the host and the app's table, so reset and unbind can be told apart by
 * what each one clears.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.DatabaseUtil;
import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 14's advanced settings: distance, password, auto login, reset host, unbind. */
public class SeniorTest extends AppTestBase {

	/**
	 * Taps the entry on MoreActivity and checks which screen it asked for. Robolectric only
	 * records that start, so the test then starts MoreSeniorActivity itself.
	 */
	private MoreSeniorActivity senior() {
		MoreActivity more = start(MoreActivity.class);
		click(more, R.id.moreSenior);
		assertEquals("MoreSeniorActivity", nextScreen(more));
		return start(MoreSeniorActivity.class);
	}

	/** A tap on a button with no click listener of its own (a radio or toggle button). */
	private void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Presses the sure button of the newest dialog. performClick returns false when the view has
	 * no click listener, so the assertion also checks that the button is wired.
	 */
	private void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.findViewById(R.id.dialogSure).performClick());
		idle();
	}

	/** A bound, connected phone with one member on record here and on the host. */
	private MoreSeniorActivity boundWithData() {
		bind();
		host.people.put(1, new AlarmHost.Person("张三", "13800000001"));
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		// Identity code 00 and status 01 are the defaults an AlarmHost.Person starts with, so the
		// phone's row and the host's entry agree.
		db.insertHomePerson(1, "张三", "13800000001", "00", "01");
		db.close();
		connect();
		return senior();
	}

	/**
	 * Counts the rows in the app's member table, so a test can check that reset or unbind emptied
	 * it.
	 */
	private int localPeople() {
		DatabaseUtil db = DatabaseUtil.getInstance();
		db.open(app);
		Cursor c = db.queryPersonAll();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private MoreDistanceActivity distanceScreen() {
		bind();
		connect();
		MoreSeniorActivity senior = senior();
		click(senior, R.id.seniorDistanceLayout);
		assertEquals("MoreDistanceActivity", nextScreen(senior));
		return start(MoreDistanceActivity.class);
	}

	@Test
	public void distanceIsReadMarkedAndSet() {
		MoreDistanceActivity screen = distanceScreen();
		// The host stub starts at distance 2, so the second radio button must become checked once
		// the read answer arrives.
		waitFor("host distance", () -> ((RadioButton) screen.findViewById(R.id.distanceTwo)).isChecked());
		tap(screen, R.id.distanceFour);
		click(screen, R.id.timezomeSure);
		waitFor("set reply", () -> dialog().contains("设置成功"));
		// The stub stores a level only when it is 1 to 4, so 4 being stored shows the set reached
		// the host and was accepted.
		assertEquals(4, host.distance);
	}

	@Test
	public void distanceTheHostRefusesShowsFailure() {
		// Distance 0 is outside 1-4, so the read checks no radio button (the group reports -1).
		// The stub refuses any set outside 1-4, so its value stays 0.
		host.distance = 0;
		MoreDistanceActivity screen = distanceScreen();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog for the read closes when the answer comes, which marks the read as
		// done.
		waitFor("read reply", () -> !progress.isShowing());
		assertEquals(-1, ((RadioGroup) screen.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
		click(screen, R.id.timezomeSure);
		waitFor("set reply", () -> dialog().contains("设置失败"));
		assertEquals(0, host.distance);
	}

	@Test
	public void distanceScreenClosedWhileResendingSendsNoMore() throws Exception {
		// With the host silent the screen keeps resending its read. After the screen is destroyed
		// and three seconds pass, the host must still have only that first frame.
		host.answering = false;
		bind();
		connect();
		ActivityController<MoreDistanceActivity> screen = Robolectric.buildActivity(MoreDistanceActivity.class).setup();
		waitFor("first read", () -> host.frames.size() == 1);
		click(screen.get(), R.id.back);
		screen.pause().stop().destroy();
		Thread.sleep(3000);
		assertEquals(1, host.frames.size());
	}

	@Test
	public void passwordChangeNeedsTheOriginalAndTheSameNewPasswordTwice() {
		MoreSeniorActivity senior = senior();
		click(senior, R.id.seniorAlterPwd);
		assertEquals("MoreAlterPwdActivity", nextScreen(senior));
		MoreAlterPwdActivity pwd = start(MoreAlterPwdActivity.class);
		// With no login_pwd stored, the first try uses an original password that is refused. The
		// second try uses the accepted original but two different new passwords, and neither try
		// may store anything.
		type(pwd, R.id.resetOriginal, "0000002");
		type(pwd, R.id.resetNewOne, "135790");
		type(pwd, R.id.resetNewTwo, "135790");
		click(pwd, R.id.resetSure);
		assertEquals("原密码错误|", toast());
		type(pwd, R.id.resetOriginal, "0000001");
		type(pwd, R.id.resetNewTwo, "135791");
		click(pwd, R.id.resetSure);
		assertEquals("两次输入的密码不一致|", toast());
		assertNull(SharedPreferencesUtil.getString(app, "login_pwd", null));

		// The password is stored only once the original and both new entries pass. Pressing the
		// success dialog's button then finishes the screen with SURECOMMON as its result.
		type(pwd, R.id.resetNewTwo, "135790");
		click(pwd, R.id.resetSure);
		assertEquals("135790", SharedPreferencesUtil.getString(app, "login_pwd", null));
		assertTrue(dialog().contains("修改成功"));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.cameraDialogSure).performClick());
		assertEquals(MoreAlterPwdActivity.SURECOMMON, shadowOf(pwd).getResultCode());
		assertTrue(pwd.isFinishing());
	}

	@Test
	public void autoLoginOffWithDefaultPasswordAsksForOneAndCancelTurnsItBackOn() {
		MoreSeniorActivity senior = senior();
		ToggleButton toggle = (ToggleButton) senior.findViewById(R.id.seniorAutoLoginToggle);
		assertTrue(toggle.isChecked());
		// Switching auto login off while the default password is in place stores false at once and
		// starts MoreAlterPwdActivity for a result.
		tap(senior, R.id.seniorAutoLoginToggle);
		assertFalse(SharedPreferencesUtil.getBoolean(app, "auto_login", true));
		ShadowActivity.IntentForResult asked = shadowOf(senior).getNextStartedActivityForResult();
		assertEquals(MoreAlterPwdActivity.class.getName(), asked.intent.getComponent().getClassName());

		MoreAlterPwdActivity pwd = start(MoreAlterPwdActivity.class, asked.intent);
		click(pwd, R.id.resetCancel);
		// Robolectric does not pass results between activities, so the cancelled result is fed
		// back by hand. It must turn both the toggle and the stored flag back on.
		shadowOf(senior).receiveResult(asked.intent, shadowOf(pwd).getResultCode(), null);
		assertTrue(toggle.isChecked());
		assertTrue(SharedPreferencesUtil.getBoolean(app, "auto_login", false));
	}

	@Test
	public void resetHostAfterTwoConfirmsClearsHostAndPhone() {
		MoreSeniorActivity senior = boundWithData();
		click(senior, R.id.seniorClearAll);
		assertTrue(dialog().contains("确定将主机恢复出厂设置吗？"));
		confirm();
		assertTrue(dialog().contains("警告"));
		// No frame may reach the host before the second confirm.
		assertTrue(host.frames.isEmpty());
		confirm();
		// The reset answer comes back from the stub's own thread over the Bluetooth link, so the
		// test waits until the screen finishes itself.
		waitFor("reset reply", senior::isFinishing);

		assertEquals("主机已重置|", toast());
		// The stub's 23 handler empties its people and detectors. On the phone side the members,
		// phone_msg_code and the link (state 0) must all be gone, and GuidePhoneNumActivity must
		// open with reset set to true.
		assertTrue(host.people.isEmpty());
		assertEquals(0, localPeople());
		assertNull(SharedPreferencesUtil.getString(app, "phone_msg_code", null));
		assertEquals(0, BluetoothChatService.getUniqueInstance().getState());
		Intent next = shadowOf(senior).getNextStartedActivity();
		assertEquals(GuidePhoneNumActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("reset", false));
	}

	@Test
	public void unbindAfterTwoConfirmsClearsOnlyThePhone() {
		MoreSeniorActivity senior = boundWithData();
		click(senior, R.id.seniorClearBind);
		assertTrue(dialog().contains("确定解除与主机的绑定吗？"));
		confirm();
		assertTrue(dialog().contains("警告"));
		confirm();

		// Unbind finishes the screen at once with no frame sent, and the host keeps its one
		// member.
		assertTrue(senior.isFinishing());
		assertEquals("GuidePhoneNumActivity", nextScreen(senior));
		assertEquals(0, localPeople());
		assertNull(SharedPreferencesUtil.getString(app, "phone_number", null));
		assertEquals(0, BluetoothChatService.getUniqueInstance().getState());
		assertTrue(host.frames.isEmpty());
		assertEquals(1, host.people.size());
	}
}
