/*
 * Picks free slot numbers for home members and emergency contacts from the codes already stored
 * through DatabaseUtil, splits a scanned barcode into address, code and type, and reads the saved
 * login code from shared preferences. Each code lookup opens the shared database, copies the
 * sorted codes into a list, then closes the cursor and the database before choosing a value.
 */
package com.sollelor.www.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sollelor.www.entity.BarcodeEntity;

import java.util.ArrayList;
import java.util.List;

public class CommunityUtil {
	private static final String TAG = "CommunityUtil";

	/**
	 * 根据已有成员的编号排序，取得一个可用的成员编号
	 */
	public static int getPersonCode(Context context) {
		// Member codes run 1 to 6, and 0 means no free code. Codes arrive sorted: [1,2,3] gives 4,
		// [1,2,4,6] gives the gap 3, [2,3,4,5,6] or [3,4,5,6] gives 1, and six members give 0.
		int c = 0;
		Log.i(TAG, "get Person code");
		DatabaseUtil dbUtil = DatabaseUtil.getInstance();
		dbUtil.open(context);
		Cursor cursor = dbUtil.queryPersonWithCode();
		List<Integer> list = new ArrayList<Integer>();
		while (cursor.moveToNext()) {
			int code = cursor.getInt(cursor
					.getColumnIndex(DatabaseUtil.KEY_CODE));
			list.add(code);
		}
		if (cursor != null) {
			cursor.close();
		}
		dbUtil.close();
		Log.i(TAG, "list.size:" + list.size());
		for (int i = 0; i < list.size(); i++) {
			Log.i(TAG, "list i:" + i + " list:" + list.get(i));
		}
		// Six stored codes mean slots 1 to 6 are all taken, so c stays 0.
		if (list.size() < 6) {
			if (list.size() == 0) {
				c = 1;
			} else if (list.size() == 1 && list.get(0) == 6) {
				c = 1;
			} else {
				if (list.get(list.size() - 1) >= 6) {
					for (int k = 0; k < list.size() - 1; k++) {
						if (list.get(k + 1) - list.get(k) > 1) {
							c = list.get(k) + 1;
							System.out.println("c):" + c);
							return c;
						}
					}
					if (list.get(0) > 1) {
						c = 1;
					}
				} else {
					// The highest code is below 6, so the next code above it is used even if a
					// lower gap exists: [1,3] gives 4.
					c = list.get(list.size() - 1) + 1;
					System.out.println("c:" + c);
				}
			}
		}
		return c;
	}

	/**
	 * 扫描获得编号后的bean
	 */
	public static BarcodeEntity getBarcodeInfo(String barcode) {
		String hexBarcode = "";
		// Every two characters become one space-separated pair and an odd last character is
		// dropped; a ten-character input such as 0A0B0C0D0E yields address 0A 0B 0C, code 0D and
		// type 0E, and fewer than ten characters leave hexArray too short for the indexes below.
		for (int j = 0; j < barcode.length() - 1; j = j + 2) {
			hexBarcode += barcode.substring(j, j + 2) + " ";
		}
		System.out.println(hexBarcode);
		String[] hexArray = hexBarcode.split(" ");
		BarcodeEntity barcodeEntity = new BarcodeEntity();
		String barcodeAddr = hexArray[0] + " " + hexArray[1] + " " + hexArray[2];
		String barcodeCode = hexArray[3];
		String barcodetype = hexArray[4];
		barcodeEntity.setAddress(barcodeAddr.trim());
		barcodeEntity.setCode(barcodeCode);
		barcodeEntity.setType(barcodetype);
		return barcodeEntity;
	}

	/**
	 * Emergency contacts use codes 7 and 8, with 0 meaning both are taken: no rows or only 8 gives
	 * 7, only 7 gives 8, and two rows give 0.
	 */
	public static int getUrgencyCode(Context context) {
		int c = 0;
		DatabaseUtil dbUtil = DatabaseUtil.getInstance();
		dbUtil.open(context);
		Cursor cursor = dbUtil.queryUrgencyWithCode();
		System.out.println("cursor:" + cursor.getCount());
		List<Integer> list = new ArrayList<Integer>();
		while (cursor.moveToNext()) {
			int code = cursor.getInt(cursor
					.getColumnIndex(DatabaseUtil.KEY_CODE));
			list.add(code);
		}
		if (cursor != null) {
			cursor.close();
		}
		dbUtil.close();
		if (list.size() >= 2) {
			System.out.println("已满");
		} else {
			if (list.size() == 0) {
				System.out.println("返回7");
				c = 7;
			} else if (list.size() == 1 && list.get(0) == 8) {
				System.out.println("返回7");
				c = 7;
			} else {
				for (int k = 0; k < list.size(); k++) {
					if (list.get(list.size() - 1) < 8) {
						c = list.get(list.size() - 1) + 1;
						System.out.println("c:" + c);
						break;
					} else {
						if (list.get(1) - list.get(k) > 1) {
							c = list.get(k) + 1;
							break;
						} else {
							System.out.println("no");
						}
					}
				}
			}
		}

		return c;
	}
	public static String getLoginPwd(Context context){
		// Returns the empty string when nothing was saved under phone_msg_code.
		String pwd = SharedPreferencesUtil
				.getString(context, "phone_msg_code", "");
		Log.i(TAG, "pwd loaded");
		return pwd;
	}
}
