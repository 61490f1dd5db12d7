package biz.dalvetix.unity.bluetoothmediator;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.interop.Interop;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The plug-in's entry point: Unity calls the static methods, and the results come back as events.
 */
public final class MediatorCore implements MediatorHost {
	/**
	 * The request code of the enable request; any other code belongs to the game.
	 */
	private static final int REQUEST_ENABLE_BLUETOOTH = 0x4254;

	/**
	 * Static so the connection threads can reach it; it is null when initialize found no adapter.
	 */
	public static BluetoothAdapter bluetoothAdapter;

	private static boolean verboseLog = false;
	/**
	 * Set only when initialize succeeds, and every static method below needs it set.
	 */
	private static MediatorCore instance;

	private final Activity activity;
	private final MediatorSettings settings = new MediatorSettings();
	private DiscoveryReceiver discoveryReceiver;
	private volatile ServerManager serverManager;
	private volatile ClientManager clientManager;

	/**
	 * Insertion-ordered sets, so a device that is added again keeps its first place.
	 */
	Set<BluetoothDevice> foundDevices = new LinkedHashSet<BluetoothDevice>();
	Set<BluetoothDevice> newDevices = new LinkedHashSet<BluetoothDevice>();
	Set<BluetoothDevice> bondedDevices = new LinkedHashSet<BluetoothDevice>();

	private MediatorCore(Activity activity, String uuid) {
		this.activity = activity;
		settings.uuid = uuid;
	}

	/**
	 * Takes the default adapter; false when the phone has none.
	 */
	public static boolean initialize(Activity activity, String uuid, boolean verbose) {
		verboseLog = verbose;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
			return false;

		// Each successful call makes a fresh instance, so the settings start empty apart from the
		// uuid.
		instance = new MediatorCore(activity, uuid);
		return true;
	}

	public static boolean isVerboseLog() {
		return verboseLog;
	}

	/**
	 * Asks the user to turn Bluetooth on; the answer arrives in onActivityResult.
	 */
	public static void requestEnableBluetooth() {
		instance.activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
	}

	/**
	 * Called by the player activities with every result; only the enable request's is ours.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_ENABLE_BLUETOOTH)
			return;

		Interop.callEvent(resultCode == Activity.RESULT_OK ? "onBluetoothAdapterEnabled" : "onBluetoothAdapterEnableFailed", "1");
	}

	public static boolean startDiscovery() {
		// Registered once and unregistered in onDiscoveryFinished, so a second call while
		// discovery runs does not register twice.
		if (instance.discoveryReceiver == null) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			instance.discoveryReceiver = new DiscoveryReceiver(instance);
			instance.activity.registerReceiver(instance.discoveryReceiver, filter);
		}
		// False when the adapter refuses, for example while it is off; the receiver then stays
		// registered.
		return bluetoothAdapter.startDiscovery();
	}

	final void onDiscoveryFinished() {
		if (discoveryReceiver != null) {
			// Unregistered before the event, so broadcasts after it are not reported.
			activity.unregisterReceiver(discoveryReceiver);
			discoveryReceiver = null;
		}
		Interop.callEvent("onBluetoothDiscoveryFinished", "1");
	}

	/**
	 * Hosts a game: Bluetooth clients are relayed to the Unity server on the given loopback port.
	 */
	public static boolean startServer(int port) {
		// Must be written before the manager starts, because connected reads it for every client.
		instance.settings.serverChannel = port;
		ServerManager manager = new ServerManager(instance);
		if (!manager.start())
			return false;

		// Kept only once listening has begun, so stop never sees a manager that failed to start.
		instance.serverManager = manager;
		return true;
	}

	/**
	 * Joins the game hosted on the device with this address; the Unity client sends to the given loopback port.
	 */
	public static void connectToServer(String address, int port) {
		instance.settings.serverAddress = address;
		instance.settings.clientChannel = port;
		ClientManager manager = new ClientManager(instance);
		// Stored before start, so stop can reach a connect that is still in progress.
		instance.clientManager = manager;
		manager.start();
	}

	public static void stop() {
		// Read into locals because onMediatorStopped may clear the fields meanwhile.
		ServerManager server = instance.serverManager;
		if (server != null)
			server.stop();

		ClientManager client = instance.clientManager;
		if (client != null)
			client.stop();
	}

	@Override
	public final void onMediatorStopped() {
		serverManager = null;
		clientManager = null;
	}

	@Override
	public final MediatorSettings getSettings() {
		return settings;
	}

	final boolean isBluetoothAvailable() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}
}
