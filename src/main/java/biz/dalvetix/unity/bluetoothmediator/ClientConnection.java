/*
 * Client-side ConnectionThread whose cancel first runs the base shutdown, then sends
 * onBluetoothDisconnectedFromServer to Unity and marks the manager's mediator as stopped.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.interop.Interop;

final class ClientConnection extends ConnectionThread {
	private ClientManager manager;

	public ClientConnection(ClientManager manager, BluetoothSocket socket, BluetoothDevice device, String uuid, int clientChannel) {
		super(socket, device, uuid, 0, clientChannel);
		this.manager = manager;
	}

	@Override
	public final void cancel() {
		super.cancel();
		// Failures in the event or stop callback are printed rather than thrown, so cancel does
		// not throw from these calls.
		try {
			Interop.callEvent("onBluetoothDisconnectedFromServer", LogUtil.describe(device));
			manager.mediator.onMediatorStopped();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
