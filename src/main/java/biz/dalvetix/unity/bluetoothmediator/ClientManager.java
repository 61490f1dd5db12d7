package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.interop.Interop;

final class ClientManager {

	private ConnectionThread connection;
	private ConnectThread connectThread;
	public final MediatorHost mediator;

	ClientManager(MediatorHost mediator) {
		this.mediator = mediator;
	}

	/**
	 * Start the ConnectThread to initiate a Connection to a remote device.
	 */
	public synchronized final void start() {
		if (MediatorCore.isVerboseLog())
			LogUtil.log("Client - Starting", this);

		// Cancel any connectThread attempting to make a connection
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		// Start the thread to connect with any given device
		if (connectThread == null) {
			// The old attempt is cancelled first so that only one ConnectThread runs per manager.
			connectThread = new ConnectThread(this);
			connectThread.start();
		}
	}

	/**
	 * Stop all threads
	 */
	public synchronized final void stop() {
		if (connectThread != null) {
			connectThread.interrupt();
		}
		// connectThread is only cleared when a connection exists; otherwise the interrupted thread
		// stays referenced until the next start.
		if (connection != null) {
			connection.cancel();
			connectThread = null;
		}
	}

	/**
	 * Reports a failed connection attempt and marks the mediator as stopped.
	 */
	public final synchronized void connectFailed(BluetoothDevice device) {
		Interop.callEvent("onBluetoothConnectToServerFailed", LogUtil.describe(device));
		// A failed attempt ends the mediator session, the same way a client disconnect does.
		mediator.onMediatorStopped();
	}

	/**
	 * Starts the ClientConnection with a connected device and sends an event to the Unity program.
	 *
	 * @param socket	The BluetoothSocket on which the connection was made
	 * @param device	The BluetoothDevice that has been connected
	 */
	public synchronized final void connected(BluetoothSocket socket, BluetoothDevice device) {
		connection = new ClientConnection(this, socket, device, mediator.getSettings().uuid, mediator.getSettings().clientChannel);
		// Only a running connection is prepared and started, but the connected event is sent
		// either way.
		if (connection.isRunning()) {
			connection.prepare();
			connection.start();
		}
		Interop.callEvent("onBluetoothConnectedToServer", LogUtil.describe(device));
	}

}
