/*
 * Starts AutoSmsService from onCreate and calls finish in onStart, so the activity closes as soon
 * as it becomes visible and the service is left started.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 启动 AutoSmsService 后立即结束,不在界面上显示.
 * */

public class BootActivity extends Activity {

	private final String TAG = "BootActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		Intent mBootIntent = new Intent(BootActivity.this, AutoSmsService.class);
		startService(mBootIntent);
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		finish();
	}
}
