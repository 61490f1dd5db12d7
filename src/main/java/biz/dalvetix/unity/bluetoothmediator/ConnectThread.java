/*
 * Opens an RFCOMM connection on its own thread to the device whose address is in the mediator
 * settings, using the settings' service UUID, and hands either the connected socket or the failure
 * to the ClientManager. Discovery is cancelled before connecting.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Joins the server named in the settings and hands the result to the ClientManager.
 */
final class ConnectThread extends Thread {
	private final ClientManager manager;
	private BluetoothSocket socket;

	ConnectThread(ClientManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		MediatorSettings settings = manager.mediator.getSettings();
		// Discovery slows a connection down
		MediatorCore.bluetoothAdapter.cancelDiscovery();
		BluetoothDevice device = MediatorCore.bluetoothAdapter.getRemoteDevice(settings.serverAddress);
		try {
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString(settings.uuid));
			socket.connect();
		} catch (IOException e) {
			LogUtil.log("Client - connect failed: " + e, this);
			// The socket is still null when creating it threw, which cancel allows for; otherwise
			// the unconnected socket is closed before the manager hears of the failure.
			cancel();
			manager.connectFailed(device);
			return;
		}
		manager.connected(socket, device);
	}

	public final void cancel() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			LogUtil.log("Client - close failed: " + e, this);
		}
	}
}
