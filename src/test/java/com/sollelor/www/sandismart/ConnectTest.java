/*
 * Exercises each way onward from BluetoothChat: picking the host in DeviceListActivity, switching
 * the adapter on through the system request, reconnecting from a saved MAC via the ReConnectAction
 * broadcast, and skipping. Lifecycles are driven by hand through ActivityController, so pause,
 * stop and result delivery follow a phone's order. Success means UpdateCheckActivity opens, the
 * MAC is saved and the service reaches state 3.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.sollelor.www.stubs.AlarmHost;
import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Connecting to the host from BluetoothChat, reconnecting with a saved MAC, and skipping. */
public class ConnectTest extends AppTestBase {

	private String opened(Activity activity) {
		// A one-slot array lets the lambda store the screen it found, since a lambda can capture
		// only effectively final locals.
		String[] next = new String[1];
		waitFor("next screen", () -> (next[0] = nextScreen(activity)) != null);
		return next[0];
	}

	/** Whether the screen fills the window, so that a phone stops the screen below it. */
	private static boolean fullScreen(Activity activity) {
		TypedArray window = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent });
		// A floating or translucent window leaves the screen below visible; missing attributes
		// default to false and count as full screen, and recycle releases the array once read.
		boolean full = !window.getBoolean(0, false) && !window.getBoolean(1, false);
		window.recycle();
		return full;
	}

	@Test
	public void tapInDeviceListConnectsAndOpensSync() {
		// 欢迎界面已打开蓝牙
		BluetoothAdapter.getDefaultAdapter().enable();
		ActivityController<BluetoothChat> chat = Robolectric.buildActivity(BluetoothChat.class).setup();
		click(chat.get(), R.id.guideBluetoothConnect);
		// The request is kept so its intent can start the list and route the result back to
		// BluetoothChat later.
		ShadowActivity.IntentForResult request = shadowOf(chat.get()).getNextStartedActivityForResult();
		assertEquals("DeviceListActivity", nextScreen(chat.get()));
		// 设备列表打开时蓝牙界面暂停；列表全屏盖住它时它还会停止，选完后重新开始并收到结果
		chat.pause();
		DeviceListActivity list = start(DeviceListActivity.class, request.intent);
		boolean covered = fullScreen(list);
		// Only a covering list stops BluetoothChat, so the test follows the theme
		// DeviceListActivity actually gets.
		if (covered) {
			chat.stop();
		}
		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals(AlarmHost.NAME + "\n" + AlarmHost.ADDRESS, paired.getAdapter().getItem(0));
		// 手机把对话框窗口按内容测量（最多440×700像素）：主机那一行要整行显示
		View decor = list.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(440, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(700, MeasureSpec.AT_MOST));
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
		// A fresh row view is measured at the list's laid-out width with unbounded height; the
		// list must be at least that tall to show the host's row whole.
		View row = paired.getAdapter().getView(0, null, paired);
		row.measure(MeasureSpec.makeMeasureSpec(paired.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertTrue("paired list " + paired.getHeight() + " px, host's row " + row.getMeasuredHeight() + " px",
				paired.getHeight() >= row.getMeasuredHeight());
		shadowOf(paired).performItemClick(0);
		if (covered) {
			// A stopped BluetoothChat is restarted and started before the result is delivered and
			// it resumes, matching the phone's order.
			chat.restart().start();
		}
		shadowOf(chat.get()).receiveResult(request.intent, shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
		chat.resume();
		assertEquals("UpdateCheckActivity", opened(chat.get()));
		// The chosen address is saved under bluetooth_mac for later reconnects.
		assertEquals(AlarmHost.ADDRESS, SharedPreferencesUtil.getString(app, "bluetooth_mac", null));
		assertEquals(3, BluetoothChatService.getUniqueInstance().getState());
	}

	@Test
	public void adapterOffAtStartIsSwitchedOnOnRequestThenTapConnects() {
		BluetoothAdapter.getDefaultAdapter().disable();
		ActivityController<BluetoothChat> chat = Robolectric.buildActivity(BluetoothChat.class).setup();
		ShadowActivity.IntentForResult enable = shadowOf(chat.get()).getNextStartedActivityForResult();
		// With the adapter off at creation, the screen first asks the system to enable it.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// 系统询问时蓝牙界面暂停；用户同意，蓝牙打开后才返回结果
		chat.pause();
		// The adapter is switched on before RESULT_OK comes back, since a phone returns the result
		// only once it is on.
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(chat.get()).receiveResult(enable.intent, Activity.RESULT_OK, null);
		chat.resume();
		click(chat.get(), R.id.guideBluetoothConnect);
		ShadowActivity.IntentForResult list = shadowOf(chat.get()).getNextStartedActivityForResult();
		assertEquals("DeviceListActivity", nextScreen(chat.get()));
		chat.pause();
		// Here the list's result is built by hand, with the host's address in the extra, instead
		// of going through the list screen.
		shadowOf(chat.get()).receiveResult(list.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, AlarmHost.ADDRESS));
		chat.resume();
		assertEquals("UpdateCheckActivity", opened(chat.get()));
	}

	@Test
	public void savedMacReconnectsThroughReconnectReceiver() {
		SharedPreferencesUtil.putString(app, "bluetooth_mac", AlarmHost.ADDRESS);
		BluetoothAdapter.getDefaultAdapter().enable();
		BluetoothChat chat = start(BluetoothChat.class);
		// A saved MAC with the adapter on sends ReConnectAction as the first broadcast, with no
		// tap needed.
		assertEquals("com.sollelor.www.util.ReConnectAction",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("UpdateCheckActivity", opened(chat));
		assertEquals(3, BluetoothChatService.getUniqueInstance().getState());
	}

	@Test
	public void skipNeedsAnEarlierBind() {
		BluetoothChat first = start(BluetoothChat.class);
		click(first, R.id.guideBluetoothSkip);
		assertEquals("请先绑定并连接主机|", toast());
		assertNull(nextScreen(first));

		// The second half needs both a bind and a saved MAC; with the adapter off no reconnect
		// starts, so skipping leads to LoginActivity with SMS control announced.
		bind();
		SharedPreferencesUtil.putString(app, "bluetooth_mac", AlarmHost.ADDRESS);
		// 蓝牙关着：不自动重连
		BluetoothAdapter.getDefaultAdapter().disable();
		BluetoothChat later = start(BluetoothChat.class);
		click(later, R.id.guideBluetoothSkip);
		assertEquals("未连接主机，将通过短信控制|", toast());
		assertEquals("LoginActivity", nextScreen(later));
	}
}
