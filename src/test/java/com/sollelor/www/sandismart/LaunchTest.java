/*
 * Checks where the splash screen leads: to phone-number setup on a first run, or to the Bluetooth
 * screen once the stored login_first_time flag is false.
 */
package com.sollelor.www.sandismart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollelor.www.util.SharedPreferencesUtil;

import org.junit.Test;

import java.time.Duration;

public class LaunchTest extends AppTestBase {

	private String afterSplash() {
		GuideWelcomeActivity splash = start(GuideWelcomeActivity.class);
		// Four seconds of fake looper time let the splash's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return nextScreen(splash);
	}

	@Test
	public void firstRunOpensPhoneNumberSetup() {
		assertEquals("GuidePhoneNumActivity", afterSplash());
	}

	@Test
	public void laterRunOpensBluetoothScreen() {
		SharedPreferencesUtil.putBoolean(app, "login_first_time", false);
		assertEquals("BluetoothChat", afterSplash());
	}
}
