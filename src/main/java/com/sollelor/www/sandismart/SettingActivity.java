/*
 * Settings tab screen with three entries that open the person query, detector query and time
 * screens. onCreate finds the views and enables all three at full alpha. onResume, which runs
 * after it and after every return, finishes the screen when CommonUtil.isCloseAll is set.
 * Otherwise it queries the shared BluetoothChatService, shows a dialog and disables the entries
 * unless it is connected.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.DialogUtil;

public class SettingActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "SettingActivity";
	private RelativeLayout 	settingPersonLayout;
	private RelativeLayout 	settingDetectorLayout;
	private RelativeLayout 	settingTimeLayout;
	private TextView setBottonText;
	/**
	 * Both this field and service hold the result of BluetoothChatService.getInstance with the
	 * same context and are both checked in onResume.
	 */
	private BluetoothChatService mChatService;
	private BluetoothChatService service;

    @Override  
    protected void onResume() {  
		Log.i(TAG, "++onResume+=");
		super.onResume();
		
		// Set by SandiActivity.exit; returning here keeps the screen from showing a dialog while
		// it closes.
		if (CommonUtil.isCloseAll) {
			finish();
			return;
		}

		service = BluetoothChatService.getInstance(this);
		if (service.getState() != BluetoothChatService.STATE_CONNECTED) {
			// Shown again on every resume for as long as there is no connection.
			DialogUtil.showOneBtnDialog(this, R.string.dialog_progress_title, R.string.settingBottonTips);
		}
		mChatService = BluetoothChatService.getInstance(this);
		// This runs on every resume, so the state is checked again after returning from a child
		// screen. Unless connected, the three entries lose their click listeners and are
		// dimmed to alpha 100 of 255. Once connected they are enabled again at full alpha 255 and the
		// hint text is cleared.
		if ( mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			setBottonText.setText(this.getString(R.string.settingBottonText));
			settingPersonLayout.setOnClickListener(null);
			settingDetectorLayout.setOnClickListener(null);
			settingTimeLayout.setOnClickListener(null);
			settingPersonLayout.getBackground().setAlpha(100);
			settingDetectorLayout.getBackground().setAlpha(100);
			settingTimeLayout.getBackground().setAlpha(100);
		} else {
			setBottonText.setText("");
			settingPersonLayout.setOnClickListener(this);
			settingDetectorLayout.setOnClickListener(this);
			settingTimeLayout.setOnClickListener(this);
			settingPersonLayout.getBackground().setAlpha(255);
			settingDetectorLayout.getBackground().setAlpha(255);
			settingTimeLayout.getBackground().setAlpha(255);			
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);		
		settingPersonLayout = (RelativeLayout)this.findViewById(R.id.settingPersonLayout);
		settingDetectorLayout = (RelativeLayout)this.findViewById(R.id.settingDetectorLayout);
		settingTimeLayout = (RelativeLayout)this.findViewById(R.id.settingTimeLayout);
		setBottonText = (TextView)this.findViewById(R.id.setBottonText);
		
		// This enabled state is only a starting point, since onResume runs next and disables the
		// entries when not connected.
		settingPersonLayout.getBackground().setAlpha(255);
		settingDetectorLayout.getBackground().setAlpha(255);
		settingTimeLayout.getBackground().setAlpha(255);
		
		settingPersonLayout.setOnClickListener(this);
		settingDetectorLayout.setOnClickListener(this);
		settingTimeLayout.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	
	}	
	
	
	@Override
	public void onClick(View v) {
		// Only the three entries get this listener, and only while connected; each case opens its
		// own screen.
		switch (v.getId()) {
		case R.id.settingPersonLayout:
			Intent intent = new Intent(this,PersonQueryActivity.class);
			this.startActivity(intent);
			break;
        case R.id.settingDetectorLayout:
			Intent intent1 = new Intent(this,DetectQueryActivity.class);
			this.startActivity(intent1);
			break;
        case R.id.settingTimeLayout:
			Intent intent2 = new Intent(this,TimeActivity.class);
			this.startActivity(intent2);
			break;			
		}
	}


}
