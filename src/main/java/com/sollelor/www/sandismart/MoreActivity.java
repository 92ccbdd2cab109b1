/*
 * Menu screen whose items open the online, alarm-record and senior settings screens, plus an exit
 * item. Exit closes the Bluetooth link and switches the adapter off when the "bt_start_status"
 * preference is false. It then sets CommonUtil.isCloseAll, so screens that check the flag in
 * onResume finish when shown again.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.SharedPreferencesUtil;

public class MoreActivity extends Activity implements OnClickListener {
	public static final String TAG = "MoreActivity";
	
	private Context context;
	
	private RelativeLayout moreOnline;
	private RelativeLayout moreSenior;
	private RelativeLayout moreAlert;
	private RelativeLayout moreExit;
	
	@Override
	protected void onResume() {
		Log.i(TAG, "++onResume+=");
		super.onResume();
		// This screen's own exit sets the flag. A set flag also closes this screen if it is
		// brought back.
		if(CommonUtil.isCloseAll){
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		context = this;
		moreOnline = (RelativeLayout) findViewById(R.id.moreOnline);
		moreAlert = (RelativeLayout) findViewById(R.id.moreAlert);
		moreSenior = (RelativeLayout) findViewById(R.id.moreSenior);
		moreExit = (RelativeLayout) findViewById(R.id.moreExit);
		
		moreOnline.setOnClickListener(this);
		moreSenior.setOnClickListener(this);
		moreAlert.setOnClickListener(this);
		moreExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.moreOnline:
			Intent intent = new Intent(this, MoreOnlineActivity.class);
			startActivity(intent);
			break;
		case R.id.moreAlert:
			Intent intent1 = new Intent(this, UrgencyRecordActivity.class);
			startActivity(intent1);
			break;
		case R.id.moreSenior:
			Intent intent2 = new Intent(this, MoreSeniorActivity.class);
			startActivity(intent2);
			break;
		case R.id.moreExit:
			CommonUtil.closeBtConnect();
			// The preference defaults to false, so when it was never saved the adapter is switched
			// off.
			boolean btIsOpen = SharedPreferencesUtil.getBoolean(context, "bt_start_status", false);
			if(!btIsOpen){
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				mBluetoothAdapter.disable();
			}
			DialogUtil.hideProgressDialog();
			// Set after the other cleanup. Screens below this one in the back stack read it in
			// onResume and finish one by one as each comes to the front.
			CommonUtil.isCloseAll = true;
			finish();
			break;
		}
	}
}
