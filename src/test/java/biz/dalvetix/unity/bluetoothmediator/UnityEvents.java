package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.unity3d.player.UnityPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * What reached the Unity stand-in, and the Bluetooth devices and server socket that tests play with.
 */
public final class UnityEvents {
	/**
	 * The next event sent to the game as "method data", or null when none comes within the time;
	 * Interop's presence probe is passed over.
	 */
	public static String next(long millis) throws InterruptedException {
		String[] message;
		do {
			// Each poll waits the full time, so a skipped probe can lengthen the total wait.
			message = UnityPlayer.messages.poll(millis, TimeUnit.MILLISECONDS);
		} while (message != null && message[0].isEmpty());
		// For example "onBluetoothClientConnected 00:11:22:33:44:01|Ann".
		return message == null ? null : message[1] + " " + message[2];
	}

	public static String next() throws InterruptedException {
		// Five seconds for events that are expected to come.
		return next(5000);
	}

	public static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = MediatorCore.bluetoothAdapter.getRemoteDevice(address);
		((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
		return device;
	}

	public static ShadowBluetoothSocket remote(BluetoothSocket socket) {
		return Shadow.extract(socket);
	}

	/** The other phone sends a datagram over Bluetooth. */
	public static void send(BluetoothSocket socket, String text) throws IOException {
		// The feeder is what the mediator's socket reads from.
		DataOutputStream out = new DataOutputStream(remote(socket).getInputStreamFeeder());
		// The big-endian length that ConnectionThread.run reads back; for ASCII, the character
		// count equals the byte count.
		out.writeInt(text.length());
		out.writeBytes(text);
		out.flush();
	}

	/** The other phone reads a datagram from Bluetooth. */
	public static String receive(BluetoothSocket socket) throws IOException {
		// The sink holds what the mediator wrote to the socket.
		DataInputStream in = new DataInputStream(remote(socket).getOutputStreamSink());
		byte[] buf = new byte[in.readInt()];
		in.readFully(buf);
		return new String(buf, StandardCharsets.US_ASCII);
	}

	/**
	 * Keeps the server socket that the mediator listens on, so that a test can connect clients to it.
	 */
	@Implements(BluetoothAdapter.class)
	public static class ListeningBluetoothAdapter extends ShadowBluetoothAdapter {
		/**
		 * Volatile because the test thread reads a socket stored by whichever thread called
		 * listen.
		 */
		public static volatile BluetoothServerSocket serverSocket;

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Each listen replaces it, so a test sees the socket of the latest startServer.
			return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}
}
