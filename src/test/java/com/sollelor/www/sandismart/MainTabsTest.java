/*
 * Checks the main tab screen, the settings tab and the exit from the More tab, including what exit
 * does to the Bluetooth link and adapter. Tests that need the host use link(), which turns the
 * adapter on before binding and connecting. The service it returns is later checked for state 0.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;

/** Job 6 (main tabs, back twice exits), job 10 (settings tab) and the exit from the More tab. */
public class MainTabsTest extends AppTestBase {

	/**
	 * The three settings entries that need a live host link, in the same order as the screens they
	 * open.
	 */
	private static final int[] ENTRIES = { R.id.settingPersonLayout, R.id.settingDetectorLayout,
			R.id.settingTimeLayout };

	@After
	public void reopen() {
		// 退出时置的全局标志留给下一个测试会关掉所有界面
		CommonUtil.isCloseAll = false;
	}

	/** Bluetooth on, the host connected. */
	private BluetoothChatService link() {
		BluetoothAdapter.getDefaultAdapter().enable();
		bind();
		return connect();
	}

	private static boolean back(SandiActivity main) {
		// Sends only the key-down of Back; the return value tells whether the screen consumed it.
		return main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void tabsFirstStartOpensSettingsThenHome() {
		TabHost tabs = start(SandiActivity.class).getTabHost();
		// A first start opens on the settings tab (index 1); the last line shows that a second
		// start opens on home (index 0).
		assertEquals(1, tabs.getCurrentTab());
		String[] titles = { "首页", "设置", "更多" };
		String[] screens = { "HomeActivity", "SettingActivity", "MoreActivity" };
		for (int i = 0; i < titles.length; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(titles[i]));
			assertTrue(spec.getContentAsIntent().getComponent().getClassName().endsWith("." + screens[i]));
			TextView item = (TextView) spec.getIndicatorAsView();
			assertEquals(titles[i], item.getText().toString());
			// Index 1 of the compound drawables is the top icon, which must change between the
			// selected and plain states.
			Drawable icon = item.getCompoundDrawables()[1];
			icon.setState(new int[] { android.R.attr.state_selected });
			Drawable selected = icon.getCurrent();
			icon.setState(new int[0]);
			assertNotSame(selected, icon.getCurrent());
		}
		assertEquals(0, start(SandiActivity.class).getTabHost().getCurrentTab());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		// 蓝牙在程序启动前就开着，退出时不关
		SharedPreferencesUtil.putBoolean(app, "bt_start_status", true);
		BluetoothChatService link = link();
		SandiActivity main = start(SandiActivity.class);
		assertFalse(back(main));
		assertEquals("再按一次退出程序", toast());
		// 2.1 s of fake time lets the two-second window lapse, so the next Back counts as a first
		// press again and does not exit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(back(main));
		assertFalse(main.isFinishing());
		assertTrue(back(main));
		assertTrue(main.isFinishing());
		// Exit closes the link but leaves the adapter on, since bt_start_status records that it
		// was on before start.
		assertEquals(0, link.getState());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void settingsEntriesDimmedAndDeadWhileNotConnected() {
		SettingActivity setting = start(SettingActivity.class);
		// Not connected, the screen warns and changes its bottom text.
		assertTrue(dialog().contains("蓝牙未连接"));
		assertEquals("请先连接主机蓝牙|", texts(setting.findViewById(R.id.setBottonText)));
		for (int id : ENTRIES) {
			View entry = setting.findViewById(id);
			// 透明度100（颜色背景按255换算后为99）
			assertTrue(entry.getBackground().getAlpha() < 101);
			// performClick returns false when no click listener is set, so each entry is inert.
			assertFalse(entry.performClick());
		}
		assertNull(nextScreen(setting));
	}

	@Test
	public void settingsEntriesOpenTheirScreensWhileConnected() {
		bind();
		connect();
		SettingActivity setting = start(SettingActivity.class);
		// Connected, no warning dialog opens, and each entry is fully opaque and opens its screen.
		assertNull(dialog());
		String[] screens = { "PersonQueryActivity", "DetectQueryActivity", "TimeActivity" };
		for (int i = 0; i < ENTRIES.length; i++) {
			assertEquals(255, setting.findViewById(ENTRIES[i]).getBackground().getAlpha());
			click(setting, ENTRIES[i]);
			assertEquals(screens[i], nextScreen(setting));
		}
	}

	@Test
	public void exitFromMoreClosesLinkAndAllScreens() {
		BluetoothChatService link = link();
		// Home is left paused and resumed after the exit; that it then finishes shows the
		// close-all flag reaches screens already in the back stack.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup().pause();
		MoreActivity more = start(MoreActivity.class);
		click(more, R.id.moreExit);
		assertTrue(more.isFinishing());
		assertEquals(0, link.getState());
		// 蓝牙是程序打开的，退出时关掉
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		home.resume();
		assertTrue(home.get().isFinishing());
	}
}
