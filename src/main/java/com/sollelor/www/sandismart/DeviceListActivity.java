/*
 * Fills two lists: bonded devices at once, and unbonded ones as discovery broadcasts arrive. A
 * tapped row in either list is turned back into a device address. A receiver registered in
 * onCreate and removed in onDestroy feeds the second list. The same click listener serves both
 * lists, so every row must keep the "name\naddress" format.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * 选择要连接的蓝牙设备：列出已配对的设备，点扫描后再列出搜索到的设备。
 * 点一个设备后把它的地址（行内最后17个字符）以RESULT_OK返回给BluetoothChat。
 */
public class DeviceListActivity extends Activity {

	private final String TAG = "DeviceListActivity";
	/**
	 * Key under which the chosen address is put in the result Intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private TextView titleNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);
		// 没有选设备就返回时，结果为取消
		setResult(Activity.RESULT_CANCELED);

		final Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
				// The button hides itself after one tap, so only one scan is started from it.
				scanButton.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		TextView titlePairedDevices = (TextView) findViewById(R.id.title_paired_devices);
		titleNewDevices = (TextView) findViewById(R.id.title_new_devices);

		// 搜索到设备和搜索结束的广播
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before any scan can start, so no found-device broadcast is
		// missed; onDestroy unregisters it.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// 已配对的设备，每行"名称\n地址"；没有时标题处显示没有已配对的设备
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			titlePairedDevices.setText(R.string.none_paired);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A scan keeps running at the adapter level until it is cancelled, so it is stopped here
		// along with the receiver.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	/**
	 * 开始搜索设备
	 */
	private void doDiscovery() {
		Log.i(TAG, "doDiscovery()");
		titleNewDevices.setVisibility(View.VISIBLE);
		// A running scan is cancelled first so that startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	/**
	 * 点一个设备：停止搜索，返回它的地址
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The scan is stopped before returning because a running scan slows the connection
			// that follows.
			mBtAdapter.cancelDiscovery();
			String info = ((TextView) v).getText().toString();
			// getAddress gives six two-digit hex pairs joined by colons, 6*2+5 = 17 characters, so
			// the last 17 characters of "name\naddress" are the address whatever the name is, even
			// the text "null" when a device has no name.
			String address = info.substring(info.length() - 17);
			Log.i(TAG, "选择设备:" + address);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * 搜索到的设备（已配对的不重复列出）加到列表；搜索结束时一个都没有则显示没有找到设备
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are already in the first list, so only unbonded ones are added
				// here.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.i(TAG, "搜索结束:" + mNewDevicesArrayAdapter.getCount());
				// Only an empty result changes the title; when devices were found, the title stays
				// as it was set when the scan started.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					titleNewDevices.setText(R.string.none_found);
				}
			}
		}
	};
}
