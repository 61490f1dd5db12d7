package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.interop.Interop;

import java.util.LinkedHashSet;

/**
 * Listens to Android Broadcasts related to Discovery and sends related events.
 */
final class DiscoveryReceiver extends BroadcastReceiver {
	private MediatorCore mediator;

	/**
	 * Constructor based on the calling MediatorCore.
	 */
	DiscoveryReceiver(MediatorCore m) {
		this.mediator = m;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Every broadcast is ignored while Bluetooth is unavailable, including discovery finished,
		// so onDiscoveryFinished is not called then.
		if (!mediator.isBluetoothAvailable()) {
			return;
		}
		String action = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Found a device

			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			boolean firstAddition = mediator.foundDevices.add(device);
			boolean newAddition = mediator.newDevices.add(device);
			// A device is reported once per discovery session; repeated found broadcasts for the
			// same device send nothing, since both sets already hold it.
			if (firstAddition || newAddition) {
				// the device was not yet in one of the sets
				Interop.callEvent("onBluetoothDiscoveryDeviceFound", LogUtil.describe(device));
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			// Save the bonded devices as the first foundDevices
			mediator.bondedDevices = new LinkedHashSet<BluetoothDevice>(MediatorCore.bluetoothAdapter.getBondedDevices());
			// Bonded devices seed foundDevices, so a bonded device found again is still reported
			// once because it is new to newDevices.
			mediator.foundDevices = new LinkedHashSet<BluetoothDevice>(mediator.bondedDevices);
			// The sets are replaced rather than cleared at each discovery start, so devices from
			// the previous session can be reported again.
			mediator.newDevices = new LinkedHashSet<BluetoothDevice>();
			Interop.callEvent("onBluetoothDiscoveryStarted", "1");
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			mediator.onDiscoveryFinished();
		}
	}

}
