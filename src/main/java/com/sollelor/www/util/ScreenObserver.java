/*
 * Registers one receiver for screen-on and screen-off broadcasts and passes each one to the
 * listener given to requestScreenStateUpdate; stopScreenStateUpdate removes the receiver. These
 * two broadcasts reach only receivers registered at runtime, as this one is.
 */
package com.sollelor.www.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 监听亮屏和灭屏广播
 */
public class ScreenObserver {
	private static final String TAG = "ScreenObserver";
	private final Context mContext;
	private ScreenStateListener mScreenStateListener;
	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "action:" + action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// The listener is set before the receiver is registered, so it is in place before
				// any broadcast arrives.
				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mScreenStateListener.onScreenOff();
			}
		}
	};

	public ScreenObserver(Context context) {
		mContext = context;
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		mScreenStateListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mScreenReceiver, filter);
	}

	public void stopScreenStateUpdate() {
		// Must follow a requestScreenStateUpdate call; Android throws IllegalArgumentException for
		// a receiver that is not registered.
		mContext.unregisterReceiver(mScreenReceiver);
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}
}
