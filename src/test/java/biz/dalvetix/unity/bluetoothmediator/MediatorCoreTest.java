/*
 * Exercises MediatorCore's static entry points under Robolectric, with Bluetooth enabled on the
 * shadow adapter. It covers initialization without an adapter, the routing of the enable request's
 * activity results to game events, and discovery, whose broadcasts are delivered by idling the
 * main looper. Events are read back from the UnityPlayer message queue through UnityEvents.next,
 * which waits a few seconds by default and returns null on timeout.
 */
package biz.dalvetix.unity.bluetoothmediator;

import static biz.dalvetix.unity.bluetoothmediator.UnityEvents.device;
import static biz.dalvetix.unity.bluetoothmediator.UnityEvents.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerNativeActivity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MediatorCoreTest {
	private BluetoothUnityPlayerNativeActivity activity;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(BluetoothUnityPlayerNativeActivity.class).setup().get();
		assertTrue(MediatorCore.initialize(activity, "fa87c0d0-afac-11de-8a39-0800200c9a66", true));
		// Enabled here because discovery events are expected only while the adapter is on, as the
		// last test shows.
		shadowOf(MediatorCore.bluetoothAdapter).setEnabled(true);
	}

	@Test
	public void initializeFailsWithoutAnAdapter() {
		// With support switched off, the default adapter is null, which is the one case where
		// initialize returns false.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(MediatorCore.initialize(activity, "fa87c0d0-afac-11de-8a39-0800200c9a66", false));
	}

	@Test
	public void enableRequestAnswersReachTheGame() throws Exception {
		ShadowActivity player = shadowOf(activity);
		MediatorCore.requestEnableBluetooth();
		Intent request = player.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// The player activity passes the result on to MediatorCore, where the request code matches
		// the enable request; RESULT_OK becomes the enabled event.
		player.receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("onBluetoothAdapterEnabled 1", next());

		MediatorCore.requestEnableBluetooth();
		player.receiveResult(player.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("onBluetoothAdapterEnableFailed 1", next());

		// A result of the game's own request is left to the game
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
		// Request code 7 differs from the enable request's code, so onActivityResult returns
		// before sending anything.
		player.receiveResult(player.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// A short wait that ends in null means no event was sent.
		assertNull(next(300));
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		// Broadcasts are queued on the main looper; idling it runs the receiver before the test
		// checks for events.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void found(BluetoothDevice device) {
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void discoveryReportsEachDeviceOnceAndUnregistersWhenFinished() throws Exception {
		assertTrue(MediatorCore.startDiscovery());
		assertTrue(MediatorCore.bluetoothAdapter.isDiscovering());

		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		assertEquals("onBluetoothDiscoveryStarted 1", next());
		found(device("00:11:22:33:44:01", "Ann"));
		// The same device found twice yields one event. A null name leaves the text ending in a
		// bare '|', as describe builds it.
		found(device("00:11:22:33:44:01", "Ann"));
		found(device("00:11:22:33:44:02", null));
		assertEquals("onBluetoothDiscoveryDeviceFound 00:11:22:33:44:01|Ann", next());
		assertEquals("onBluetoothDiscoveryDeviceFound 00:11:22:33:44:02|", next());
		// Finishing unregisters the receiver and sends the finished event, so the later
		// ACTION_FOUND reaches nothing.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("onBluetoothDiscoveryFinished 1", next());

		found(device("00:11:22:33:44:03", "Cid"));
		assertNull(next(300));
	}

	@Test
	public void discoveryBroadcastsAreIgnoredWhileBluetoothIsOff() throws Exception {
		MediatorCore.startDiscovery();
		// Turned off after the receiver is registered, so the receiver is in place yet every
		// broadcast below is expected to be ignored.
		shadowOf(MediatorCore.bluetoothAdapter).setEnabled(false);

		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		found(device("00:11:22:33:44:01", "Ann"));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertNull(next(300));
	}
}
