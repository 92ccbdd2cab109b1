/*
 * Gives each Robolectric test a fresh app state and helpers to drive it. setUpHost resets the
 * Bluetooth singleton and its static fields before every test, and dropLink stops the link
 * afterwards. Tests start screens, click and type into views, then read the outcome from the next
 * started activity, the latest toast or the latest dialog. waitFor lets background threads and
 * main-looper posts make progress in between.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.stubs.AppServices;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric with the alarm host stand-in in reach. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected AlarmHost host;
	protected AutoSmsService smsService;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = AlarmHost.install();
		smsService = AppServices.start();
		// uniqueInstance is private, so reflection clears it; the next getInstance then builds a
		// new service that takes this test's application context.
		Field instance = BluetoothChatService.class.getDeclaredField("uniqueInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		BluetoothChatService.bluetoothChat = null;
		// Static fields outlive a test, so both are reset to the values a user-started connection
		// uses.
		BluetoothChatService.BT_CONNECT_STYLE = false;
	}

	@After
	public void dropLink() {
		// Closes any socket and read thread so they cannot reach into the next test.
		BluetoothChatService.getUniqueInstance().stop();
	}

	/** The preferences an SMS bind leaves: the host's code and number. */
	protected void bind() {
		SharedPreferencesUtil.putString(app, "phone_msg_code", host.password);
		SharedPreferencesUtil.putString(app, "phone_number", AlarmHost.PHONE);
		SharedPreferencesUtil.putBoolean(app, "login_first_time", false);
	}

	/** Opens the Bluetooth link to the host, as a tap in the device list does. */
	protected BluetoothChatService connect() {
		BluetoothChatService service = BluetoothChatService.getInstance(app);
		service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AlarmHost.ADDRESS));
		// 3 is STATE_CONNECTED; the connection is made on the service's own thread, so the state
		// is polled.
		waitFor("connected", () -> service.getState() == 3);
		return service;
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app, type));
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start and resume; idle then runs whatever those steps posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads, the host and the main looper run until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 20 seconds (20_000_000_000 ns), checking every 20 ms; idle runs the
		// Runnables the service posts to the main looper, such as those from deliver and
		// connected.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so a view without a listener
		// fails the test.
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The screen the activity opened last, or null. */
	protected String nextScreen(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The regex removes everything up to the last dot, so both ".CaptureActivity" and a full
		// class name give "CaptureActivity".
		return next == null || next.getComponent() == null ? null
				: next.getComponent().getShortClassName().replaceFirst("^.*\\.", "");
	}

	/** The text of the latest toast (ToastUtil's view or a plain one), or null. */
	protected String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		return toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast();
	}

	protected void waitForDialog(String text) {
		// String.valueOf turns a missing dialog into "null", so the wait keeps polling instead of
		// throwing.
		waitFor(text, () -> String.valueOf(dialog()).contains(text));
	}

	/** All texts the latest dialog shows, or null. */
	protected String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : texts(dialog.getWindow().getDecorView());
	}

	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view instanceof TextView) {
			// Texts are collected depth-first with a '|' after each one, so a title and a button
			// give "Title|OK|".
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
