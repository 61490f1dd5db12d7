package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.udp.Connection;
import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.udp.UdpThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Relays datagrams between a Bluetooth socket and the Unity side's UDP socket on loopback.
 * Over Bluetooth each datagram is its length followed by its bytes.
 */
public class ConnectionThread extends Thread {
	protected final BluetoothSocket socket;
	protected final BluetoothDevice device;
	protected final String uuid;
	protected final int serverChannel;
	protected final int clientChannel;

	public UdpThread udpThread;

	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Written by cancel on one thread and read by the reading and writing threads.
	 */
	private volatile boolean cancelled = false;

	public ConnectionThread(BluetoothSocket socket, BluetoothDevice device, String uuid, int serverChannel, int clientChannel) {
		this.socket = socket;
		this.device = device;
		this.uuid = uuid;
		this.serverChannel = serverChannel;
		this.clientChannel = clientChannel;

		try {
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			// The streams stay null, so isRunning is false and ServerManager never starts this
			// thread.
			LogUtil.log("Connection - no streams: " + e, this);
		}
	}

	public final boolean isRunning() {
		return input != null && output != null;
	}

	/**
	 * A client's UDP socket is bound to the port the Unity client sends to; a server's sends to the Unity server.
	 */
	public final boolean isClient() {
		return this instanceof ClientConnection;
	}

	/**
	 * Opens the UDP side on loopback and starts it.
	 */
	public final void prepare() {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Sends go to serverChannel until a client's Connection replaces the port with the
		// sender's port.
		udpThread = new UdpThread(new Connection(this), loopback.getHostAddress(), serverChannel, 0);
		try {
			// Port 0 gives each server-side relay a free port of its own, so the Unity server can
			// tell the Bluetooth clients apart by source port.
			udpThread.socket = new DatagramSocket(isClient() ? clientChannel : 0, loopback);
			udpThread.address = loopback;
			udpThread.start();
		} catch (IOException e) {
			LogUtil.log("Connection - no UDP socket: " + e, this);
			// The UDP socket stays null, so run's send loop gives up on each datagram instead of
			// spinning.
			cancel();
		}
	}

	/**
	 * Reads datagrams from Bluetooth and sends each on over UDP, until either side fails.
	 */
	@Override
	public void run() {
		try {
			while (true) {
				// Reads a 4-byte big-endian length, then readFully waits for that many bytes:
				// "hello" arrives as 4 + 5 = 9 bytes.
				byte[] buf = new byte[input.readInt()];
				input.readFully(buf);
				// A datagram that comes before the UDP receive loop runs would be dropped, so it waits
				// for the loop unless the UDP side has closed.
				while (!udpThread.send(buf, buf.length) && udpThread.socket != null)
					Thread.yield();
			}
		} catch (IOException e) {
			if (MediatorCore.isVerboseLog())
				LogUtil.log("Connection - Bluetooth read ended: " + e, this);
			// Skipped when cancel already ran, because that cancel caused this failure.
			if (!cancelled)
				cancel();
		}
	}

	/**
	 * Sends a datagram over Bluetooth.
	 */
	public final synchronized void write(byte[] buf, int len) {
		try {
			output.writeInt(len);
			output.write(buf, 0, len);
			output.flush();
		} catch (IOException e) {
			LogUtil.log("Connection - Bluetooth write failed: " + e, this);
			if (!cancelled)
				cancel();
		}
	}

	/**
	 * Closes both sides.
	 */
	public void cancel() {
		// Set first, so the read and write failures that the closes below cause do not cancel a
		// second time.
		cancelled = true;
		if (udpThread != null)
			udpThread.close(false);
		try {
			// Closing the socket makes run's blocked read throw, which ends that thread.
			socket.close();
		} catch (IOException e) {
			LogUtil.log("Connection - close failed: " + e, this);
		}
	}
}
