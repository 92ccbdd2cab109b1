/*
 * Runs the Bluetooth guide screen, which leads the user either to pick and connect a device or to
 * skip ahead to login. onCreate wires the two buttons, checks for an adapter and starts
 * AutoSmsService. onStart then either asks for Bluetooth to be turned on or goes straight to
 * setupChat. setupChat takes the shared BluetoothChatService, publishes this activity through the
 * service's static bluetoothChat field until onStop clears it, and sends a reconnect command when
 * a MAC is saved. Device choice and the enable request both come back through onActivityResult,
 * keyed by the two request codes.
 */
package com.sollelor.www.sandismart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.CommonUtil;
import com.sollelor.www.util.DialogUtil;
import com.sollelor.www.util.SharedPreferencesUtil;
import com.sollelor.www.util.ToastUtil;

@SuppressLint("NewApi")
public class BluetoothChat extends Activity{

	private static final String TAG = "BluetoothChat";
	/**
	 * With D fixed at true, every lifecycle log line is written.
	 */
	private static final boolean D = true;
	
	/**
	 * Request codes that tell onActivityResult whether a result came from the device list or from
	 * the enable prompt.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	
	private Button guideBluetoothConnect, guideBluetoothSkip;
	private TextView guideText;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	
	private BluetoothChatService mChatService = null;
	private Context context;

	/**
	 * Maps full-width characters to their half-width ASCII forms. The ideographic space U+3000
	 * (12288) becomes a plain space, and code points 65281 to 65374 move down by 65248, so
	 * full-width 'A' at 65313 becomes 65 ('A'). Other characters, ordinary ASCII included, pass
	 * through unchanged.
	 */
	public static String ToDBC(String input) {
	    char[] c = input.toCharArray();
	    for (int i = 0; i < c.length; i++) {
	        if (c[i] == 12288) {
	            c[i] = (char) 32;
	            continue;
	        }if (c[i] > 65280 && c[i] < 65375)
	            c[i] = (char) (c[i] - 65248);
	    }
	    return new String(c);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (D)
			Log.e(TAG, "+++ ON CREATE +++");
		setContentView(R.layout.guide_bluetooth);
		context = this;
		// Both static flags are reset each time this screen is created.
		CommonUtil.isCloseAll = false;
		BluetoothChatService.BT_CONNECT_STYLE = false;
		
		guideBluetoothConnect = (Button)findViewById(R.id.guideBluetoothConnect);
		guideBluetoothSkip = (Button)findViewById(R.id.guideBluetoothSkip);
		guideText = (TextView)findViewById(R.id.guideText);
		guideText.setText(ToDBC(getString(R.string.guide_tips_content_tag)));
		
		guideBluetoothConnect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Opens the device list only when no service exists yet or it is not connected; a
				// tap while connected does nothing.
				if (mChatService == null
						|| mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
					BluetoothChatService.BT_CONNECT_STYLE = false;
					Intent serverIntent = new Intent(BluetoothChat.this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				}
			}
		});
		
		guideBluetoothSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping needs login_first_time to be false and a stored MAC; the "" default
				// makes a missing MAC key count as empty.
				boolean isFirst = SharedPreferencesUtil.getBoolean(context, "login_first_time", true);
				String mac = SharedPreferencesUtil.getString(context, "bluetooth_mac", "");
				if (isFirst || "".equals(mac)) {
						ToastUtil.showMsgs(context, R.string.btTips1,
								5000);
				} else {
					// Clears bt_connect_enter before handing over to LoginActivity and closing
					// this screen.
					SharedPreferencesUtil.putBoolean(context, "bt_connect_enter", false);
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					ToastUtil.showMsgs(context, R.string.btTips2, 5 * 1000);
					BluetoothChat.this.finish();
				}
			}
		});
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter the screen shows a toast and finishes; AutoSmsService is started only
		// when an adapter exists.
		if (mBluetoothAdapter == null){
			ToastUtil.showMsgs(this, R.string.bt_no_fount, Toast.LENGTH_LONG);
			finish();
		}
		
		else{
			Intent i = new Intent(this, AutoSmsService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		}
		
	}
	
	public void onStart(){
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");
		
		// setupChat runs when the adapter is already on, else once the user has allowed the enable
		// request (onActivityResult, REQUEST_ENABLE_BT).
		if (!mBluetoothAdapter.isEnabled())
		{
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			if (mChatService == null)
				setupChat();
		}
	
	}
	@Override
	public synchronized void onResume(){
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");
		
	}

	private void setupChat(){
		if (mChatService == null)
			mChatService = BluetoothChatService.getInstance(this);
		// Publishes this activity to the service through a static field, which onStop sets back to
		// null.
		BluetoothChatService.bluetoothChat = BluetoothChat.this;
		
		// The default here is null, so the progress dialog and the reconnect command go out only
		// when a MAC has been saved.
		String macString = SharedPreferencesUtil.getString(context, "bluetooth_mac", null);
		if (macString != null) {
			DialogUtil.showProgressDialog2(context);
			CommonUtil.sendReconnectCmd(context);
		}
	}
	@Override
	public synchronized void onPause(){
		super.onPause();
		if (D)
			Log.e(TAG, "- ON PAUSE -");
	}
	@Override
	public void onStop(){
		super.onStop();
		if (D)
			Log.e(TAG, "-- ON STOP --");
		BluetoothChatService.bluetoothChat = null;
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}
	
	private void ensureDiscoverable(){
		if (D)
			Log.d(TAG, "ensure discoverable");
		// Asks the system for 300 seconds of discoverability unless the adapter is already
		// connectable and discoverable.
		if (mBluetoothAdapter.getScanMode() !=
			BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch(requestCode){
			case -1:DialogUtil.showOneBtnDialog1(context, R.string.dialog_progress_title, R.string.button_fail);
			break;
		case REQUEST_CONNECT_DEVICE:
			// A RESULT_OK from the device list carries the chosen address under
			// EXTRA_DEVICE_ADDRESS; the service connects to that device and a progress dialog is
			// shown.
			if (resultCode == Activity.RESULT_OK){
				String address = data.getExtras()
						.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				if (device == null){
					Log.i(TAG, "device is null");
					break;
				} else {
					mChatService.connect(device);	
					DialogUtil.showProgressDialog2(this);
				}
			}
			break;

		case REQUEST_ENABLE_BT:
			// If the user refuses to enable Bluetooth, the screen stays open with only a toast,
			// and setupChat is not run.
			if (resultCode == Activity.RESULT_OK){
				setupChat();
			} else {
				Log.d(TAG, "BT not enabled");
				ToastUtil.showMsgs(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT);
				
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		switch(item.getItemId()){
		// The scan menu item opens the same device list as the connect button, with the same
		// request code.
		case R.id.scan:
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		}
		return false;
	}
}
