/*
 * Listens for RFCOMM clients under the settings' service UUID. Each accepted socket becomes a
 * ServerConnection that relays to the Unity server's loopback port from the settings; it is
 * recorded in a registry, and the game is told. stop expects a successful start, since it uses
 * serverSocket and acceptThread unguarded. It closes the listening socket, which ends the accept
 * loop, cancels each registered connection and tells the host it has stopped. removeDevice drops a
 * client by address and sends the disconnect event.
 */
package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.interop.Interop;

import java.io.IOException;
import java.util.UUID;

/**
 * Hosts a game: accepts Bluetooth clients and relays each one to the Unity server.
 */
final class ServerManager {
	private final MediatorHost mediator;
	private final ConnectionRegistry registry = new ConnectionRegistry();
	private BluetoothServerSocket serverSocket;
	private Thread acceptThread;

	ServerManager(MediatorHost mediator) {
		this.mediator = mediator;
	}

	/**
	 * Listens for clients on a thread of its own; false when the service cannot be offered.
	 */
	public synchronized final boolean start() {
		if (MediatorCore.isVerboseLog())
			LogUtil.log("Server - Starting", this);

		try {
			serverSocket = MediatorCore.bluetoothAdapter.listenUsingRfcommWithServiceRecord("BluetoothMediator", UUID.fromString(mediator.getSettings().uuid));
		} catch (IOException e) {
			LogUtil.log("Server - listen failed: " + e, this);
			return false;
		}
		// The accept loop keeps this reference, so it goes on using the socket that this start
		// opened.
		final BluetoothServerSocket listening = serverSocket;
		acceptThread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						BluetoothSocket socket = listening.accept();
						connected(socket, socket.getRemoteDevice());
					}
				} catch (IOException e) {
					if (MediatorCore.isVerboseLog())
						LogUtil.log("Server - accept ended: " + e, ServerManager.this);
				}
			}
		};
		acceptThread.start();
		return true;
	}

	/**
	 * Synchronized with stop, so a connection is not registered while stop walks the registry.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		MediatorSettings settings = mediator.getSettings();
		ServerConnection connection = new ServerConnection(this, socket, device, settings.uuid, settings.serverChannel);
		registry.register(socket, device, connection);
		// When the streams could not be opened, the connection is registered but never started;
		// the connected event is still sent.
		if (connection.isRunning()) {
			connection.prepare();
			connection.start();
		}
		Interop.callEvent("onBluetoothClientConnected", LogUtil.describe(device));
	}

	/**
	 * Called when a client's connection is cancelled.
	 */
	public final void removeDevice(BluetoothDevice device) {
		// The registry is keyed by address, so once a device is removed here, stop no longer
		// cancels it, as the host test relies on.
		registry.getConnections().remove(device.getAddress());
		Interop.callEvent("onBluetoothClientDisconnected", LogUtil.describe(device));
	}

	/**
	 * Stops listening and cancels every connection.
	 */
	public synchronized final void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			LogUtil.log("Server - close failed: " + e, this);
		}
		acceptThread.interrupt();
		for (SocketHolder holder : registry.getConnections().values())
			holder.getConnection().cancel();
		mediator.onMediatorStopped();
	}
}
