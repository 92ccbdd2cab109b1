/*
 * Shows a custom toast by inflating the toast layout, setting its message text and placing it at
 * the bottom, raised 100 pixels. The two overloads differ only in taking a string resource id or a
 * string; time goes to setDuration, which takes Toast.LENGTH_SHORT or LENGTH_LONG.
 */
package com.sollelor.www.util;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.sandismart.R;

public class ToastUtil {
	public static void showMsgs(Context context, int StringId, int time) {
		View inflate = LayoutInflater.from(context).inflate(R.layout.toast,
				null);
		TextView message = (TextView) inflate.findViewById(R.id.message);
		Log.i("tag", "message:" + message+ " stringId"+StringId);
		// setText(int) resolves a resource id, so an unknown id throws
		// Resources.NotFoundException.
		message.setText(StringId);
		Toast toast_start = new Toast(context);
		toast_start.setGravity(Gravity.BOTTOM, 0, 100);
		toast_start.setDuration(time);
		toast_start.setView(inflate);
		toast_start.show();
	}
	public static void showMsgs(Context context, String content, int time) {
		View inflate = LayoutInflater.from(context).inflate(R.layout.toast,
				null);
		TextView message = (TextView) inflate.findViewById(R.id.message);
		Log.i("tag", "message:" + message+ " content"+content);
		message.setText(content);
		Toast toast_start = new Toast(context);
		toast_start.setGravity(Gravity.BOTTOM, 0, 100);
		toast_start.setDuration(time);
		toast_start.setView(inflate);
		toast_start.show();
	}
}
