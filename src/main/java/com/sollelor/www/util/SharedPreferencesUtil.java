/*
 * Stores and reads typed values in one private preferences file named by SharedPreferenceskey, and
 * declares the keys used with it. Every call looks the file up again from the context it is given,
 * so any context works and no setup call is needed. Writes go through commit, which writes
 * synchronously. Three methods remove fixed key sets: clearPreference drops only the Bluetooth
 * MAC, delPackName drops every key declared above except BT_START_STATUS, and delPackName2 does
 * the same but also keeps LOGIN_PWD.
 */
package com.sollelor.www.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	/**
	 * Both handles are reassigned on every call and never read across calls, so each method works
	 * only from the lookup it has just made.
	 */
	private static SharedPreferences sharedPreferences;
	private static SharedPreferences.Editor editor;
	/**
	 * Public and not final: assigning it redirects every later call to a different preferences
	 * file.
	 */
	public static String SharedPreferenceskey = "sandi_pref";

	public static final String BLUETOOTH_MAC = "bluetooth_mac";
	public static final String PHONE_MSG_CODE = "phone_msg_code";
	public static final String LOGIN_FIRST_TIME = "login_first_time";
	public static final String LOGIN_FIRST_TIME2 = "login_first_time2";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String AUTO_LOGIN = "auto_login";
	public static final String LOGIN_PWD = "login_pwd";
	public static final String CHECK_UPDATE = "check_update";

	public static final String BT_START_STATUS = "bt_start_status";

	// 数据存入SharedPreferences
	public static void putString(Context context, String key, String value) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		editor.putString(key, value);
		// commit blocks until the write finishes; its boolean result is dropped here, while
		// clearPreference and the delPackName methods return it.
		editor.commit();
	}

	public static void putInt(Context context, String key, int value) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * The boxed Long is unboxed when passed to putLong, so a null value throws
	 * NullPointerException; putFloat and putBoolean behave the same way.
	 */
	public static void putLong(Context context, String key, Long value) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void putFloat(Context context, String key, Float value) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void putBoolean(Context context, String key, Boolean value) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	// 从SharedPreferences获取数据
	public static String getString(Context context, String key,
			String defaultValue) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defaultValue);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		return sharedPreferences.getInt(key, defaultValue);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		return sharedPreferences.getLong(key, defaultValue);
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		return sharedPreferences.getFloat(key, defaultValue);
	}

	public static boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	/**
	 * Removes only BLUETOOTH_MAC and returns whether the commit succeeded; the local editor
	 * shadows the static field.
	 */
	public static boolean clearPreference(Context context) {
		sharedPreferences = context.getSharedPreferences(SharedPreferenceskey,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(BLUETOOTH_MAC);
		return editor.commit();
	}

	/**
	 * Returns the commit result, so false means none of the removals were saved.
	 */
	public static boolean delPackName(Context context) {
		SharedPreferences mPrefer = context.getSharedPreferences(
				SharedPreferenceskey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefer.edit();
		editor.remove(BLUETOOTH_MAC);
		editor.remove(PHONE_MSG_CODE);
		editor.remove(LOGIN_FIRST_TIME);
		editor.remove(LOGIN_FIRST_TIME2);
		editor.remove(PHONE_NUMBER);
		editor.remove(AUTO_LOGIN);
		editor.remove(LOGIN_PWD);
		editor.remove(PHONE_MSG_CODE);
		editor.remove(CHECK_UPDATE);
		return editor.commit();
	}

	/**
	 * Keeps LOGIN_PWD and BT_START_STATUS, unlike delPackName.
	 */
	public static boolean delPackName2(Context context) {
		SharedPreferences mPrefer = context.getSharedPreferences(
				SharedPreferenceskey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefer.edit();
		editor.remove(BLUETOOTH_MAC);
		editor.remove(PHONE_MSG_CODE);
		editor.remove(LOGIN_FIRST_TIME);
		editor.remove(LOGIN_FIRST_TIME2);
		editor.remove(PHONE_NUMBER);
		editor.remove(AUTO_LOGIN);
		editor.remove(CHECK_UPDATE);
		return editor.commit();
	}

	/**
	 * None of the removal methods touch these keys, so they survive every clear.
	 */
	public static final String BT_CONNECT_STYLE = "bt_connect_style";
	public static final String BT_CONNECT_ENTER = "bt_connect_enter";
	public static final String SMART_CAMERA = "smart_camera";
	public static final String SMART_AIRCONDITION = "smart_aircondition";
}
