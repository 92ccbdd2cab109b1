/*
 * Robolectric plumbing for the alarm host stand-in: a shadow of BluetoothDevice that hands the
 * socket the app opens to the host's address over to AlarmHost, which then answers on its pipes.
 */
package com.sollelor.www.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowHostDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		AlarmHost host = AlarmHost.current();
		if (host != null && AlarmHost.ADDRESS.equals(device.getAddress())) {
			host.attach(socket);
		} else {
			// 没有主机在这个地址上：连接失败
			((org.robolectric.shadows.ShadowBluetoothSocket) org.robolectric.shadow.api.Shadow
					.extract(socket)).setConnectException(new IOException("no host at " + device.getAddress()));
		}
		return socket;
	}
}
