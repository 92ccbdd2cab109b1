/*
 * Reconnects Bluetooth to the saved device on any broadcast it receives. It reads the address
 * stored under "bluetooth_mac", falling back to a fixed default when none is saved, then resolves
 * it through the default adapter and asks the shared BluetoothChatService instance to connect.
 */
package com.sollelor.www.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollelor.www.util.BluetoothChatService;
import com.sollelor.www.util.SharedPreferencesUtil;

/**
 * 自动重连蓝牙广播
 * 
 */
public class ReconnectReceiver extends BroadcastReceiver {
	private final String TAG = "ReconnectReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String address = SharedPreferencesUtil.getString(context,
				"bluetooth_mac", "1C:BA:8C:25:22:EB");
		Log.i(TAG, "onReceive mac:" + address);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException if the stored text is not a valid
		// colon-separated hardware address.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		BluetoothChatService.getInstance(context).connect(device);
	}

}
