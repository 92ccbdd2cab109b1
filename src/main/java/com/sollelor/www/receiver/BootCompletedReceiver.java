/*
 * Makes sure AutoSmsService is running each time a broadcast reaches it: it scans the running
 * services for that class name and starts the service only when no match is found. AutoSmsService
 * registers an instance of this receiver for the time-tick broadcast.
 */
package com.sollelor.www.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollelor.www.sandismart.AutoSmsService;

public class BootCompletedReceiver extends BroadcastReceiver {
	private static final String TAG = "BootCompletedReceiver";

	boolean isServiceRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "packageName1: " + intent.getAction());
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matching is by the fully qualified class name as a string, so this literal has to
			// follow the service if it is moved or renamed.
			if ("com.sollelor.www.sandismart.AutoSmsService".equals(info.service
					.getClassName())) {
				isServiceRunning = true;
			}
		}
		System.out.println("isServiceRunning:"+isServiceRunning);
		if (!isServiceRunning) {
			Intent i = new Intent(context, AutoSmsService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(i);
		}
	}
}
