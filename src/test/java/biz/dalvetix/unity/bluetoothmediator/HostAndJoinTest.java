/*
 * Drives the mediator end to end under Robolectric, with shadow Bluetooth sockets as the other
 * phone and loopback UDP sockets as Unity's networking. The host test connects two clients to the
 * captured listening socket. It checks that each client's datagrams reach the Unity server from a
 * distinct port, that replies are routed back by port, and that hang-ups and stop produce
 * disconnect events. The client test joins a shadow host and relays both ways, and the last test
 * checks that a refused connection is reported.
 */
package biz.dalvetix.unity.bluetoothmediator;

import static biz.dalvetix.unity.bluetoothmediator.UnityEvents.device;
import static biz.dalvetix.unity.bluetoothmediator.UnityEvents.next;
import static biz.dalvetix.unity.bluetoothmediator.UnityEvents.receive;
import static biz.dalvetix.unity.bluetoothmediator.UnityEvents.remote;
import static biz.dalvetix.unity.bluetoothmediator.UnityEvents.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerNativeActivity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Robolectric's Bluetooth sockets stand for the other phone, plain UDP sockets on loopback for Unity's networking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityEvents.ListeningBluetoothAdapter.class)
public class HostAndJoinTest {
	private static final String SERVICE = "fa87c0d0-afac-11de-8a39-0800200c9a66";
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Before
	public void setUp() {
		// Emptied first so that next() sees only this test's events.
		UnityPlayer.messages.clear();
		BluetoothUnityPlayerNativeActivity activity = Robolectric.buildActivity(BluetoothUnityPlayerNativeActivity.class).setup().get();
		// Verbose logging is on, so ended Bluetooth reads are logged too.
		MediatorCore.initialize(activity, SERVICE, true);
	}

	private static DatagramSocket unitySocket() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
		// A five-second timeout makes a missing datagram fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static DatagramPacket receiveDatagram(DatagramSocket socket) throws Exception {
		// 1024 bytes is ample for the short ASCII texts here; a longer datagram would be
		// truncated.
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return packet;
	}

	private static String text(DatagramPacket packet) {
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
	}

	private static void sendDatagram(DatagramSocket socket, String text, InetAddress address, int port) throws Exception {
		// text.length() equals the byte count only because the texts are ASCII.
		socket.send(new DatagramPacket(text.getBytes(StandardCharsets.US_ASCII), text.length(), address, port));
	}

	@Test
	public void hostRelaysEachClientToTheUnityServerUntilItHangsUp() throws Exception {
		DatagramSocket unityServer = unitySocket();
		assertTrue(MediatorCore.startServer(unityServer.getLocalPort()));
		// The shadow adapter kept the socket that startServer listened on, so the test can connect
		// clients to it.
		ShadowBluetoothServerSocket listening = Shadow.extract(UnityEvents.ListeningBluetoothAdapter.serverSocket);

		BluetoothSocket ann = listening.deviceConnected(device("00:11:22:33:44:01", "Ann"));
		assertEquals("onBluetoothClientConnected 00:11:22:33:44:01|Ann", next());
		BluetoothSocket bob = listening.deviceConnected(device("00:11:22:33:44:02", "Bob"));
		assertEquals("onBluetoothClientConnected 00:11:22:33:44:02|Bob", next());

		send(ann, "ann 1");
		DatagramPacket fromAnn = receiveDatagram(unityServer);
		assertEquals("ann 1", text(fromAnn));
		send(bob, "bob 1");
		DatagramPacket fromBob = receiveDatagram(unityServer);
		assertEquals("bob 1", text(fromBob));
		// On the server side each connection binds its UDP socket to port 0, so each client gets
		// its own ephemeral port and the Unity server tells clients apart by source port.
		assertNotEquals(fromAnn.getPort(), fromBob.getPort());
		send(ann, "ann 2");
		assertEquals("ann 2", text(receiveDatagram(unityServer)));

		// The replies are sent in the opposite order from the arrivals, showing that routing
		// follows the destination port and not arrival order.
		sendDatagram(unityServer, "to bob", LOOPBACK, fromBob.getPort());
		sendDatagram(unityServer, "to ann", LOOPBACK, fromAnn.getPort());
		assertEquals("to bob", receive(bob));
		assertEquals("to ann", receive(ann));

		// Ending Ann's incoming stream makes the mediator's Bluetooth read fail; the connection is
		// cancelled and Ann is reported as disconnected.
		remote(ann).getInputStreamFeeder().close();
		assertEquals("onBluetoothClientDisconnected 00:11:22:33:44:01|Ann", next());

		// Ann has left the registry, so stopping cancels Bob alone
		MediatorCore.stop();
		assertEquals("onBluetoothClientDisconnected 00:11:22:33:44:02|Bob", next());
		// A short wait shows that no further event follows, such as a second report for Ann.
		assertNull(next(300));
		remote(bob).getInputStreamFeeder().close();
		unityServer.close();
	}

	@Test
	public void clientRelaysBetweenTheServerAndTheUnityClientUntilTheServerHangsUp() throws Exception {
		BluetoothDevice host = device("00:11:22:33:44:09", "Host");
		BluetoothSocket server = host.createRfcommSocketToServiceRecord(UUID.fromString(SERVICE));
		DatagramSocket unityClient = unitySocket();
		// Finds a free loopback port by binding and releasing a probe socket. A client's UDP
		// socket is bound to clientChannel, so the mediator takes this port.
		DatagramSocket probe = new DatagramSocket(0, LOOPBACK);
		int port = probe.getLocalPort();
		probe.close();

		MediatorCore.connectToServer(host.getAddress(), port);
		// The test then talks through the socket it created for this host and service, which the
		// mediator's connection is expected to share.
		assertEquals("onBluetoothConnectedToServer 00:11:22:33:44:09|Host", next());

		// Both datagrams go to the port the mediator bound for the Unity client and must reach the
		// host over Bluetooth in order.
		sendDatagram(unityClient, "join", LOOPBACK, port);
		sendDatagram(unityClient, "move", LOOPBACK, port);
		assertEquals("join", receive(server));
		assertEquals("move", receive(server));
		send(server, "welcome");
		send(server, "your turn");
		assertEquals("welcome", text(receiveDatagram(unityClient)));
		assertEquals("your turn", text(receiveDatagram(unityClient)));

		// Ending the host's stream makes the mediator's read fail, which is reported as a
		// disconnect from the server.
		remote(server).getInputStreamFeeder().close();
		assertEquals("onBluetoothDisconnectedFromServer 00:11:22:33:44:09|Host", next());
		assertNull(next(300));
		unityClient.close();
	}

	@Test
	public void refusedConnectionIsReported() throws Exception {
		BluetoothDevice host = device("00:11:22:33:44:09", "Host");
		// Robolectric's socket refuses to connect once it is closed
		host.createRfcommSocketToServiceRecord(UUID.fromString(SERVICE)).close();

		// Port 0 is fine because nothing is relayed; only the failed connect's event is checked.
		MediatorCore.connectToServer(host.getAddress(), 0);
		assertEquals("onBluetoothConnectToServerFailed 00:11:22:33:44:09|Host", next());
	}
}
