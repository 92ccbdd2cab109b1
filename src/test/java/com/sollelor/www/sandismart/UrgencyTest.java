package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.stubs.SmsInboxProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager.ShadowKeyguardLock;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

public class UrgencyTest extends AppTestBase {

	/**
	 * Holds the controller of the latest alarm screen, so assertClosed can take it through the
	 * rest of its life cycle.
	 */
	private ActivityController<UrgencyHandlerActivity> screen;

	/** The alarm screen AutoSmsService opened for the host's alarm SMS. */
	private UrgencyHandlerActivity alarmScreen(String position) {
		bind();
		host.alarm(position);
		idle();
		// The screen's start is only recorded on the application, so the test builds the activity
		// from that recorded intent.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull("alarm screen opened", opened);
		screen = Robolectric.buildActivity(UrgencyHandlerActivity.class, opened).setup();
		return screen.get();
	}

	/** The screen has finished itself; Android then stops it. */
	private void assertClosed() {
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	private int unread() {
		// Counts the inbox messages that are still unread (read = 0).
		Cursor c = app.getContentResolver().query(SmsInboxProvider.INBOX, null, "read = 0", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void alarmSmsOpensScreenThatRecordsAndAnswers() {
		UrgencyHandlerActivity alarm = alarmScreen("客厅");
		assertEquals("客厅", ((TextView) alarm.findViewById(R.id.urgencyPosition)).getText().toString());
		// The alarm SMS must already be marked read once the screen shows.
		assertEquals(0, unread());
		click(alarm, R.id.urgencyHandlerCancelLayout);
		assertEquals("取消告警", host.answerSms());
		assertClosed();
		UrgencyRecordActivity records = start(UrgencyRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.personQueryNomal);
		// The cancel answer must also leave one record that names the position.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("客厅"));
	}

	/** The screen shows over the lock screen and keeps the phone awake until it is closed. */
	@Test
	public void lockScreenAndSleepReturnWhenScreenCloses() {
		UrgencyHandlerActivity alarm = alarmScreen("阳台");
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		ShadowKeyguardLock lock = shadowOf(keyguard.newKeyguardLock("test"));
		PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
		// While the screen is up, the keyguard must be disabled and the latest wake lock held.
		// Closing the screen must re-enable the keyguard and release the wake lock.
		assertFalse(lock.isEnabled());
		assertTrue(awake.isHeld());
		click(alarm, R.id.back);
		assertClosed();
		assertTrue(lock.isEnabled());
		assertFalse(awake.isHeld());
	}

	@Test
	public void eachActionSendsItsAnswerToTheHost() {
		int[] actions = { R.id.urgencyHandlerNowLayout, R.id.urgencyHandlerHelpLayout,
				R.id.urgencyHandlerSendLayout };
		String[] answers = { "转发处理", "紧急求助", "接警处理" };
		// actions[i] is paired with answers[i], and each pair gets a fresh alarm screen with its
		// own position.
		for (int i = 0; i < actions.length; i++) {
			UrgencyHandlerActivity alarm = alarmScreen("门口" + i);
			click(alarm, actions[i]);
			assertEquals(answers[i], host.answerSms());
			assertClosed();
		}
	}

	@Test
	public void withNoChoiceForwardGoesOutAfterOneMinute() {
		UrgencyHandlerActivity alarm = alarmScreen("卧室");
		// Idling 59 seconds sends nothing. Two more seconds, 61 in all, pass the one-minute mark,
		// and the forward answer goes out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(host.answerSms());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("转发处理", host.answerSms());
		assertClosed();
	}

	@Test
	public void unreadAlarmOlderThanTwelveSecondsIsIgnored() {
		bind();
		ContentValues old = new ContentValues();
		old.put("address", AlarmHost.PHONE);
		old.put("body", "主机报警,报警位置:厨房");
		// The message is dated 13 seconds in the past, one second beyond the twelve-second limit.
		old.put("date", System.currentTimeMillis() - 13_000);
		old.put("type", 1);
		old.put("read", 0);
		host.inbox().insert(SmsInboxProvider.INBOX, old);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
