/*
 * Robolectric plumbing for the alarm host stand-in: a shadow of BluetoothDevice that gives each
 * socket the app opens a new one, as a real device does, so a closed link can be opened again.
 * A socket to the host's address is handed to AlarmHost, which then answers on its pipes; at any
 * other address no host is there and the connect fails.
 */
package com.sollelor.www.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowHostDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		AlarmHost host = AlarmHost.current();
		if (host != null && AlarmHost.ADDRESS.equals(device.getAddress())) {
			host.attach(socket);
		} else {
			// 没有主机在这个地址上：连接失败（Robolectric的套接字只在关闭后抛出设定的异常）
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			shadow.setConnectException(new IOException("no host at " + device.getAddress()));
			socket.close();
		}
		return socket;
	}
}
