/*
 * Tests the host clock screen and the defence window screen against the AlarmHost stub. The stub's
 * clock starts at 8:30 and its window at 22:00 to 6:00, and it answers command 29 (clock) and 2A
 * (window) with sub 01 as a set and anything else as a read. Every test binds and connects first.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.amo.demo.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the host clock and the defence window, from TimeActivity. */
public class TimeTest extends AppTestBase {

	@Before
	public void linkUp() {
		bind();
		connect();
	}

	/**
	 * Taps an entry on TimeActivity and returns the name of the screen it asked to start.
	 */
	private String entry(int id) {
		TimeActivity time = start(TimeActivity.class);
		click(time, id);
		return nextScreen(time);
	}

	/**
	 * Joins the current indexes of the start hour, start minute, end hour and end minute wheels,
	 * for example "22 0 6 0" for the stub's starting window.
	 */
	private static String wheels(TimeDefenceZoneActivity screen) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.start_hour, R.id.start_mins, R.id.end_hour, R.id.end_mins }) {
			sb.append(((WheelView) screen.findViewById(id)).getCurrentItem()).append(' ');
		}
		return sb.toString().trim();
	}

	/** A finger drag on a wheel: upwards by items (> 0) shows later values. */
	private static void drag(TimeDefenceZoneActivity screen, int id, int items) {
		WheelView wheel = (WheelView) screen.findViewById(id);
		// This is one item height in pixels, rounded the same way WheelView rounds it, so a move
		// of items * step crosses exactly that many items.
		float step = Math.round(WheelView.TEXT_SIZE * wheel.getResources().getDisplayMetrics().density * 2);
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200 - items * step, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200 - items * step, 0));
	}

	@Test
	public void hostClockIsShownAndSetToThePhoneTimeAndReadAgainOnReturn() throws Exception {
		assertEquals("TimeAdjustActivity", entry(R.id.timeAdjustTime));
		ActivityController<TimeAdjustActivity> controller = Robolectric.buildActivity(TimeAdjustActivity.class).setup();
		TimeAdjustActivity screen = controller.get();
		TextView shown = (TextView) screen.findViewById(R.id.timeAdjustTime);
		waitFor("host clock", () -> "8:30".equals(shown.getText().toString()));

		click(screen, R.id.settingDetectorLayout);
		waitFor("set reply", () -> dialog().contains("设置成功"));
		// The set sends the phone's time, so afterwards the host's hour and zero-padded minute
		// must match what the screen shows.
		assertEquals(shown.getText().toString(), host.hour + ":" + String.format("%02d", host.minute));

		Thread.sleep(2100); // a set resent before its answer came is answered too
		idle();
		host.hour = 3;
		host.minute = 7;
		// A new host time plus a restart and resume must bring a fresh read, shown as "3:07".
		controller.pause().stop().restart().resume();
		waitFor("host clock read again", () -> "3:07".equals(shown.getText().toString()));
	}

	@Test
	public void silentHostTimesOutAfterFiveSendsAndCloses() {
		host.answering = false;
		TimeAdjustActivity screen = start(TimeAdjustActivity.class);
		// With no answers the screen sends its read five times, then shows a toast and closes.
		waitFor("five sends", () -> host.frames.size() == 5);
		waitFor("screen closed", screen::isFinishing);
		assertEquals("主机无应答，请重试|", toast());
	}

	/** Left (Home) and opened again before the host answers: each start shows the progress dialog. */
	@Test
	public void leftAndReopenedWhileReadingLeavesNoProgressDialog() {
		idle();
		host.answering = false;
		ActivityController<TimeDefenceZoneActivity> zone = Robolectric.buildActivity(TimeDefenceZoneActivity.class).setup();
		zone.pause().stop().restart().resume();
		host.answering = true;
		waitFor("host window", () -> "22 0 6 0".equals(wheels(zone.get())));
		// Every dialog shown across both starts must be closed once the host has answered.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
	}

	@Test
	public void defenceWindowIsShownOnTheWheelsAndSentBack() {
		assertEquals("TimeDefenceZoneActivity", entry(R.id.timeDefenceStartLayout));
		TimeDefenceZoneActivity screen = start(TimeDefenceZoneActivity.class);
		waitFor("host window", () -> "22 0 6 0".equals(wheels(screen)));

		// Trace: start hour 22 + 1 = 23, start minute 0 - 1 = 59 and end hour 6 + 2 = 8. The 59
		// depends on the minute wheel wrapping, since a clamped wheel would stay at 0.
		drag(screen, R.id.start_hour, 1);
		drag(screen, R.id.start_mins, -1);
		drag(screen, R.id.end_hour, 2);
		assertEquals("23 59 8 0", wheels(screen));
		click(screen, R.id.adjustTimezoneSure);
		waitFor("set reply", screen::isFinishing);
		assertEquals("设置成功|", toast());
		// The stub stores the four values the screen sent with 2A sub 01.
		assertArrayEquals(new int[] { 23, 59, 8, 0 }, host.window);
	}
}
