/*
 * Keeps one SocketHolder per remote device, keyed by its Bluetooth address; getConnections returns
 * the live map itself, not a copy, so callers see later registrations.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionRegistry {
	private final ConcurrentHashMap<String, SocketHolder> connections = new ConcurrentHashMap<String, SocketHolder>();

	public final synchronized SocketHolder register(BluetoothSocket socket, BluetoothDevice device, ConnectionThread con) {
		// Wrap the connection in a holder stored under the device address

		SocketHolder sh;

		synchronized (connections) {
			sh = new SocketHolder();
			sh.setConnection(con);
			// If the same address is registered twice, the newer holder replaces the older one.
			connections.put(device.getAddress(), sh);
		}
		return sh;
	}

	public final synchronized ConcurrentHashMap<String, SocketHolder> getConnections() {
		return connections;
	}

}
