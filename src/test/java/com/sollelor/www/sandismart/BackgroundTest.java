/*
 * Checks the app's background work under Robolectric. It covers which triggers start
 * AutoSmsService, how screen-off and screen-on broadcasts drop and restore the Bluetooth link
 * depending on the saved MAC and the system's task list, how the inbox watcher marks SMS read and
 * closes its cursors, and how ReceiverSMS turns SMS PDUs into Handler messages. Each test shapes
 * state through the shadows of the application and ActivityManager, sends a broadcast, then idles
 * the main looper before asserting.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sollelor.www.entity.MainboardEntity;
import com.sollelor.www.receiver.ReceiverSMS;
import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.stubs.SmsInboxProvider;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundTest extends AppTestBase {

	private String startedService() {
		// getNextStartedService removes the intent it returns, so each call consumes one start and
		// a later call sees only starts made after it; null means nothing was started since the
		// last call.
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	private ActivityManager activityManager() {
		return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Test
	public void serviceStartsFromBluetoothScreenBootActivityAndBoot() {
		// Three triggers are checked in turn; since startedService pops one intent per call, each
		// assertion proves a fresh start by the trigger just before it.
		start(BluetoothChat.class);
		assertEquals(AutoSmsService.class.getName(), startedService());

		BootActivity boot = start(BootActivity.class);
		assertEquals(AutoSmsService.class.getName(), startedService());
		assertTrue(boot.isFinishing());

		// idle() lets the main looper run the boot receiver before the started-service queue is
		// read.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(AutoSmsService.class.getName(), startedService());
	}

	@Test
	public void bootLeavesRunningServiceAlone() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AutoSmsService.class);
		// Listing AutoSmsService among the running services makes the boot path see it as already
		// running, so no start intent may be queued.
		shadowOf(activityManager()).setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(startedService());
	}

	/** The app's screen (or another app's) is on top, as the system's task list says. */
	private void inFront(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		// Each call replaces the whole task list with this single task.
		shadowOf(activityManager()).setTasks(Collections.singletonList(task));
	}

	@Test
	public void screenOffDropsLinkAndScreenOnReconnectsSavedHost() {
		bind();
		BluetoothChatService link = connect();
		// The app's own package is put in front, the case in which the screen broadcasts are
		// expected to act.
		inFront(app.getPackageName());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// State 0 after screen-off is the dropped link; the same object is watched afterwards, so
		// the reconnect must bring this instance back.
		assertEquals(0, link.getState());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// waitFor polls until the link reaches state 3, named "reconnected" here, instead of
		// asserting after a single idle.
		waitFor("reconnected", () -> link.getState() == 3);
		assertTrue(BluetoothChatService.BT_CONNECT_STYLE);
		// Arming from HomeActivity shows the restored link carries commands: the host's armed flag
		// must be set by the end.
		click(start(HomeActivity.class), R.id.homeDefendLayout);
		waitForDialog("布防成功");
		assertTrue(host.armed);
	}

	/** After an unbind no MAC is saved: the reconnect goes to an address where no host is. */
	@Test
	public void screenOnWithNoSavedHostFailsWithToast() {
		inFront(app.getPackageName());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor("failure toast", () -> "重新连接主机失败|".equals(toast()));
		assertEquals(0, BluetoothChatService.getUniqueInstance().getState());
	}

	@Test
	public void screenOnWithAnotherAppInFrontDoesNotReconnect() {
		SharedPreferencesUtil.putString(app, SharedPreferencesUtil.BLUETOOTH_MAC, AlarmHost.ADDRESS);
		inFront("com.example.other");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(0, BluetoothChatService.getUniqueInstance().getState());
	}

	/** On recent Android the task list holds only the app's own tasks: none while only the service runs. */
	@Test
	public void screenOnWithNoTaskOfTheAppDoesNotReconnect() {
		SharedPreferencesUtil.putString(app, SharedPreferencesUtil.BLUETOOTH_MAC, AlarmHost.ADDRESS);
		shadowOf(activityManager()).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(0, BluetoothChatService.getUniqueInstance().getState());
	}

	/** The user's own unread SMS stay unread, and every inbox query is closed. */
	@Test
	public void inboxWatchMarksOnlyTheSmsItReadAndClosesItsCursors() {
		// ShadowCloseGuard records an error for each closeable released without close; taking the
		// count first lets the last assertion see only leaks from this test.
		int open = ShadowCloseGuard.getErrors().size();
		ContentValues mine = new ContentValues();
		mine.put("address", "13800000000");
		mine.put("body", "晚上一起吃饭");
		// The user's message is dated one minute back and stored unread, so a watcher that marked
		// every unread SMS would flip it too.
		mine.put("date", System.currentTimeMillis() - 60_000);
		mine.put("read", 0);
		host.inbox().insert(SmsInboxProvider.INBOX, mine);
		idle();
		// Only this message comes from AlarmHost.PHONE; after it the read = 0 query must return
		// exactly the user's one row.
		host.inbox().receive(AlarmHost.PHONE, "布防成功");
		idle();
		Cursor unread = app.getContentResolver().query(SmsInboxProvider.INBOX, new String[] { "body" },
				"read = 0", null, null);
		assertTrue(unread.moveToFirst());
		assertEquals("晚上一起吃饭", unread.getString(0));
		assertEquals(1, unread.getCount());
		// The test's own cursor is closed before the count is compared, so it is not one of the
		// counted leaks.
		unread.close();
		assertEquals(open, ShadowCloseGuard.getErrors().size());
	}

	/** A GSM SMS-DELIVER PDU from the host's number with a UCS-2 body. */
	private static byte[] pdu(String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x04); // SMS-DELIVER
		// Semi-octet encoding: an F pads the digits and each pair is written swapped, so "13"
		// becomes byte 0x31. With an even digit count the F is left over and never written, as the
		// loop stops when no full pair remains; with an odd count it fills the last pair, e.g.
		// "5F" is written as 0xF5.
		String digits = AlarmHost.PHONE + "F";
		// The address length counts digits, not bytes, and excludes the padding F.
		out.write(AlarmHost.PHONE.length());
		out.write(0x81);
		for (int i = 0; i + 1 < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00); // protocol
		out.write(0x08); // UCS-2
		// A fixed seven-byte timestamp; no assertion depends on it.
		byte[] time = { 0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0x23 };
		out.write(time, 0, time.length);
		// UCS-2 is written as UTF-16BE, two bytes per character, so an eight-character body gives
		// a length byte of 16; write keeps only the low eight bits of that count.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's exact class, not inherited
		// ones; setAccessible lets the test read private values.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void smsBroadcastBecomesHandlerMessages() throws Exception {
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a Message once handleMessage returns, so a copy is kept;
				// storing msg itself would leave cleared fields by the time the assertions run.
				Message copy = new Message();
				copy.copyFrom(msg);
				got.add(copy);
			}
		};
		app.registerReceiver(new ReceiverSMS(handler), new IntentFilter(ReceiverSMS.SMS_RECEIVED_ACTION));
		String[] bodies = { "系统密码135790", "短信握手失败", "布防成功", "撤防成功", "操作出错",
				"当前状态:布防,在家:张三", "家电控制成功", "家电控制失败" };
		byte[][] pdus = new byte[bodies.length][];
		for (int i = 0; i < bodies.length; i++) {
			pdus[i] = pdu(bodies[i]);
		}
		Intent sms = new Intent(ReceiverSMS.SMS_RECEIVED_ACTION);
		// All eight PDUs travel in one broadcast under "pdus", so the receiver must emit one
		// message per PDU, in order.
		sms.putExtra("pdus", pdus);
		app.sendBroadcast(sms);
		idle();

		// Expected what for each body at the same index; the seventh and eighth bodies reuse 1 and
		// 2, the codes of the first two.
		int[] whats = { 1, 2, 5, 6, 7, 10, 1, 2 };
		assertEquals(whats.length, got.size());
		for (int i = 0; i < whats.length; i++) {
			assertEquals(bodies[i], whats[i], got.get(i).what);
		}
		// For the first body the message object is a MainboardEntity read by reflection: from
		// "系统密码135790" its code is "135790" and its phone is the sender.
		MainboardEntity bound = (MainboardEntity) got.get(0).obj;
		assertEquals("135790", field(bound, "code"));
		assertEquals(AlarmHost.PHONE, field(bound, "phone"));
		// For the status body and the last appliance body the message object is the raw body text.
		assertEquals(bodies[5], got.get(5).obj);
		assertEquals(bodies[7], got.get(7).obj);
	}
}
