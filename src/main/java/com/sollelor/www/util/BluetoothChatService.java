/*
 * Keeps one shared connection to the host. connect cancels any earlier threads and starts a
 * ConnectThread; on success that thread passes its socket to connected, which starts a
 * ConnectedThread to read. Incoming bytes are buffered until takeFrame finds a complete frame with
 * a matching checksum. Each frame becomes a hex string posted to the main thread for whichever
 * ReciverDataDao screen is registered. The instance monitor guards the state, the threads and the
 * registered screen, and user feedback runs on the main looper through mHandler.
 */
package com.sollelor.www.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sollelor.www.dao.ReciverDataDao;
import com.sollelor.www.sandismart.BluetoothChat;
import com.sollelor.www.sandismart.R;
import com.sollelor.www.sandismart.UpdateCheckActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 与报警主机的蓝牙串口连接：连接、发送命令帧、把收到的完整帧交给当前界面
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	/**
	 * 串口服务的UUID
	 */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * false：用户在BluetoothChat界面连接；true：亮屏后自动重连
	 */
	public static boolean BT_CONNECT_STYLE = false;
	/**
	 * BluetoothChat界面显示期间不为空
	 */
	public static BluetoothChat bluetoothChat;

	private static BluetoothChatService uniqueInstance;

	private Context context;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;
	/**
	 * 当前接收数据的界面
	 */
	private ReciverDataDao memberActivity;

	private BluetoothChatService() {
	}

	public static synchronized BluetoothChatService getInstance(Context context) {
		// The first caller's application context is kept for the life of the singleton and later
		// contexts are ignored; the application context avoids holding on to an Activity.
		BluetoothChatService service = getUniqueInstance();
		if (service.context == null) {
			service.context = context.getApplicationContext();
		}
		return service;
	}

	public static synchronized BluetoothChatService getUniqueInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new BluetoothChatService();
		}
		return uniqueInstance;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		Log.i(TAG, "setState " + mState + " -> " + state);
		mState = state;
	}

	public synchronized void setMemberActivity(ReciverDataDao activity) {
		memberActivity = activity;
	}

	/**
	 * 只有当前登记的界面类名与name相同时才清空，下一个界面可能已经先登记了
	 */
	public synchronized void unbindSetNull(String name) {
		if (memberActivity != null
				&& memberActivity.getClass().getSimpleName().equals(name)) {
			memberActivity = null;
		}
	}

	/**
	 * 在后台线程中连接主机
	 */
	public synchronized void connect(BluetoothDevice device) {
		Log.i(TAG, "connect to: " + device.getAddress());
		// Cancelling first leaves at most one connect or read thread alive; the old
		// ConnectedThread is marked canceled, so its closing socket is not reported as a lost
		// connection.
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// The monitor is held until this method returns, so the new thread's synchronized checks
		// and state changes can only happen after STATE_CONNECTING is set.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
		SharedPreferencesUtil.putString(context,
				SharedPreferencesUtil.BLUETOOTH_MAC, device.getAddress());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DialogUtil.hideProgressDialog();
				BluetoothChat chat = bluetoothChat;
				// An automatic reconnect (BT_CONNECT_STYLE true) only hides the dialog; the chat
				// screen is replaced only when the user connected from it and it is still showing.
				if (!BT_CONNECT_STYLE && chat != null) {
					// 用户连接成功后检查主机数据版本
					chat.startActivity(new Intent(chat, UpdateCheckActivity.class));
					chat.finish();
				}
			}
		});
	}

	public synchronized void stop() {
		Log.i(TAG, "stop");
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * 发送一条命令帧，如 "7E 20 00 01 21 0D"
	 */
	public void sendMessage(String frame) {
		ConnectedThread r;
		// The thread is read under the lock but written to outside it, so a slow write does not
		// block state checks or frame delivery.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				Log.i(TAG, "not connected, drop: " + frame);
				return;
			}
			r = mConnectedThread;
		}
		r.write(DataFormatFactory.splitStringToByte(frame));
	}

	private void connectionFailed() {
		setState(STATE_NONE);
		// The message differs between an automatic reconnect and a connection the user started.
		notifyUser(BT_CONNECT_STYLE ? R.string.btReconnectContent
				: R.string.title_not_connected);
	}

	private void connectionLost() {
		setState(STATE_NONE);
		notifyUser(R.string.title_not_lost);
	}

	private void notifyUser(final int stringId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DialogUtil.hideProgressDialog();
				ToastUtil.showMsgs(context, stringId, Toast.LENGTH_LONG);
			}
		});
	}

	private void deliver(final String frame) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ReciverDataDao activity;
				// memberActivity is read when the Runnable runs, not when the frame arrived, so a
				// screen that unbound in between receives nothing.
				synchronized (BluetoothChatService.this) {
					activity = memberActivity;
				}
				Log.i(TAG, "receive: " + frame);
				if (activity != null) {
					activity.reciverDataFromRemote(frame);
				}
			}
		});
	}

	/**
	 * 从缓存中取出完整的一帧（7E ... 校验和 0D），没有则返回null
	 */
	static byte[] takeFrame(ByteArrayOutputStream pending) {
		// Worked example: for pending bytes 7E 20 00 01 21 0D, start is 0; the scan reaches the 0D
		// at index 5 and sums bytes 1 to 3 as 0x20+0x00+0x01 = 0x21. That matches byte 4, so those
		// six bytes are returned and any bytes after them stay in pending.
		byte[] buf = pending.toByteArray();
		int start = 0;
		// Bytes before the first 7E are dropped when no frame is found; with no 7E at all, start
		// equals the length and pending is emptied.
		while (start < buf.length && buf[start] != 0x7E) {
			start++;
		}
		// end starts at start+3 because the shortest frame is 7E, one data byte, the checksum and
		// 0D; a 0D whose checksum fails is treated as data and the scan moves on.
		for (int end = start + 3; end < buf.length; end++) {
			if (buf[end] != 0x0D) {
				continue;
			}
			int sum = 0;
			for (int i = start + 1; i < end - 1; i++) {
				sum += buf[i] & 0xFF;
			}
			// The checksum is the sum, modulo 256, of the bytes between 7E and the checksum byte;
			// & 0xFF reads Java's signed bytes as 0 to 255.
			if ((sum % 256) == (buf[end - 1] & 0xFF)) {
				byte[] frame = new byte[end - start + 1];
				System.arraycopy(buf, start, frame, 0, frame.length);
				pending.reset();
				// Bytes after the frame stay buffered, so the caller's loop can pull several
				// frames out of one read.
				pending.write(buf, end + 1, buf.length - end - 1);
				return frame;
			}
		}
		pending.reset();
		pending.write(buf, start, buf.length - start);
		return null;
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				cancel();
				synchronized (BluetoothChatService.this) {
					// A newer connect or stop has replaced this thread, so its failure is not
					// reported.
					if (mConnectThread != this) {
						return;
					}
					mConnectThread = null;
				}
				connectionFailed();
				return;
			}
			synchronized (BluetoothChatService.this) {
				if (mConnectThread != this) {
					// A newer connect or stop took over while this socket was connecting, so the
					// socket is closed.
					cancel();
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private volatile boolean canceled = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not created", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			while (true) {
				try {
					// read blocks until data arrives or cancel closes the socket; closing ends the
					// loop through IOException.
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					pending.write(buffer, 0, bytes);
					byte[] frame;
					while ((frame = takeFrame(pending)) != null) {
						deliver(DataFormatFactory.splitbytes2HexString(frame,
								frame.length).trim());
					}
				} catch (IOException e) {
					Log.i(TAG, "disconnected: " + e.getMessage());
					// cancel sets canceled before closing the socket, so a deliberate stop is not
					// reported as a lost link.
					if (!canceled) {
						connectionLost();
					}
					break;
				}
			}
		}

		void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
				mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			canceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
