package biz.dalvetix.unity.bluetoothmediator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerNativeActivity;
import biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Plays the Unity game's part once: the app starts, the game turns Bluetooth on, hosts a game for one
 * Bluetooth client and passes one datagram each way. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityEvents.ListeningBluetoothAdapter.class)
public class UnityHostExample {
	/**
	 * Prints what each side received, then checks it.
	 */
	@Test
	public void hostOneClient() throws Exception {
		// Android launches the app
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity proxy = Robolectric.buildActivity(BluetoothUnityPlayerProxyActivity.class, launch).setup().get();
		// The proxy starts the player activity, and the test builds the player from the intent it
		// started.
		Intent playerIntent = shadowOf(proxy).getNextStartedActivity();
		Activity player = Robolectric.buildActivity(BluetoothUnityPlayerNativeActivity.class, playerIntent).setup().get();

		// The game sets up the mediator and turns Bluetooth on; the user says yes
		MediatorCore.initialize(player, "fa87c0d0-afac-11de-8a39-0800200c9a66", false);
		MediatorCore.requestEnableBluetooth();
		ShadowActivity shadowPlayer = shadowOf(player);
		// The adapter is switched on before the answer arrives, as it would be once the user says
		// yes.
		shadowOf(MediatorCore.bluetoothAdapter).setEnabled(true);
		shadowPlayer.receiveResult(shadowPlayer.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("onBluetoothAdapterEnabled 1", UnityEvents.next());

		// The Unity server listens on a loopback port, and the game hosts on it
		DatagramSocket unityServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		unityServer.setSoTimeout(5000);
		// The result is not checked here; HostAndJoinTest asserts it.
		MediatorCore.startServer(unityServer.getLocalPort());

		// A phone joins over Bluetooth and sends a datagram, framed as its length and its bytes
		ShadowBluetoothServerSocket listening = Shadow.extract(UnityEvents.ListeningBluetoothAdapter.serverSocket);
		// The name, apostrophe included, is passed into the event unchanged.
		BluetoothSocket phone = listening.deviceConnected(UnityEvents.device("00:11:22:33:44:01", "Ann's phone"));
		assertEquals("onBluetoothClientConnected 00:11:22:33:44:01|Ann's phone", UnityEvents.next());
		UnityEvents.send(phone, "hello");

		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		// Waits at most the 5 seconds set above.
		unityServer.receive(packet);
		String atServer = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
		System.out.println("Unity server received: " + atServer);

		// Replies to the sender's address, which is this phone's own relay port; 7 is the length
		// of "welcome".
		unityServer.send(new DatagramPacket("welcome".getBytes("US-ASCII"), 7, packet.getSocketAddress()));
		String atPhone = UnityEvents.receive(phone);
		System.out.println("Bluetooth client received: " + atPhone);

		// Stopping cancels the one connection, and that reports its disconnect.
		MediatorCore.stop();
		assertEquals("onBluetoothClientDisconnected 00:11:22:33:44:01|Ann's phone", UnityEvents.next());
		// Checked last, so both lines are printed even when one of them is wrong.
		assertEquals("hello", atServer);
		assertEquals("welcome", atPhone);
		// Ends the relay's read thread for this phone.
		UnityEvents.remote(phone).getInputStreamFeeder().close();
		unityServer.close();
	}
}
