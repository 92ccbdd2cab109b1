/*
 * Static helpers shared across the app: a regex check for 11-character mobile numbers, reading the
 * device's own line number, padding names to six characters with full-width spaces, sending an SMS
 * with a success toast, broadcasting a Bluetooth reconnect request, and stopping the shared
 * BluetoothChatService when it is connected.
 */
package com.sollelor.www.util;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.sollelor.www.sandismart.R;

import java.util.regex.Pattern;

public class CommonUtil {
	public static final int REPEATECOUNTS = 5;
	public static final int REPEATEINTERVER = 2000;

	private static final String TAG = "CommonUtil";

	public static boolean isCloseAll = false;
	public static String ENTERFLAG = "enterflag";
	/**
	 * 广播常量
	 */
	private static final String ReConnectAction = "com.sollelor.www.util.ReConnectAction";

	private final String NOCODE = "00 01";
	private final String NOTYPE = "01";
	private final String HAVETYPEGUIDE = "02";
	private final String HAVETYPEPERSON = "00";

	/**
	 * 验证手机格式
	 */
	public static boolean isMobile(String number) {
		// 第一位为1，第二位为3、4、5、8（或逗号），后面9位为0-9的数字
		String num = "[1][3,4,5,8][0-9]{9}";
		// Pattern.matches must match the whole string, so a valid number is exactly 11 characters:
		// a 1, then one of 3, 4, 5, 8 or a comma, then nine digits.
		return Pattern.matches(num, number);
	}

	/**
	 * 获得当前手机号
	 */
	public static String getNativePhoneNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string when the SIM does not report its
		// number.
		String nativePhoneNumber = telephonyManager.getLine1Number();
		return nativePhoneNumber;
	}

	/**
	 * 将名字用全角空格补齐为6位
	 */
	public static String swithNameWithCritical(String name) {
		String result;
		if (!"".equals(name)) {
			result = name;
			// The full-width space counts as one char, so a two-character name gets four added and
			// names of six or more come back unchanged; DatabaseUtil's insert methods strip these
			// spaces again before storing.
			while (result.length() < 6) {
				result += "　";
			}
		} else {
			result = "　　　　　　";
		}
		return result;
	}

	public static void sendMsg(String msg, String phone_number, Context context) {
		Log.i(TAG, "SEND MSG:" + msg + " num:" + phone_number);
		SmsManager smsManager = SmsManager.getDefault();
		// No sent or delivery intents are passed, so the toast reports success once the message is
		// handed to SmsManager, not when it is delivered.
		smsManager.sendTextMessage(phone_number, null, msg, null, null);
		ToastUtil.showMsgs(context, R.string.guide_phone_send_suc,Toast.LENGTH_LONG);
	}

	/**
	 * 发送广播请求蓝牙重连
	 * 
	 * @param context
	 */
	public static void sendReconnectCmd(Context context) {
		Intent intent = new Intent();
		intent.setAction(ReConnectAction);
		context.sendBroadcast(intent);
	}

	public static void closeBtConnect() {
		BluetoothChatService mChatService = BluetoothChatService
				.getUniqueInstance();
		if (BluetoothChatService.STATE_CONNECTED == mChatService.getState()) {
			mChatService.stop();
		}
	}
}
