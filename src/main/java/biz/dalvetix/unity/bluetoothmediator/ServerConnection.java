/*
 * Server-side ConnectionThread that, when cancelled, runs the base shutdown and then has its
 * ServerManager drop the device.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

final class ServerConnection extends ConnectionThread {
	private ServerManager owner;

	public ServerConnection(ServerManager manager, BluetoothSocket socket, BluetoothDevice device, String uuid, int serverChannel) {
		super(socket, device, uuid, serverChannel, 0);
		this.owner = manager;
	}

	@Override
	public final void cancel() {
		super.cancel();
		// An exception from the removal is printed rather than propagated out of cancel.
		try {
			owner.removeDevice(device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
