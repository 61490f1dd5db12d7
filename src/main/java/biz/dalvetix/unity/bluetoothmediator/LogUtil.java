package biz.dalvetix.unity.bluetoothmediator;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Writes the mediator's log lines and describes devices for the events sent to Unity.
 */
public final class LogUtil {
	private static final String TAG = "BluetoothMediator";

	/**
	 * Logs the message with the class name of its source in front; a Class is its own source.
	 */
	public static void log(String message, Object source) {
		// A static caller passes its Class and is logged under that class's own name.
		Class<?> sourceClass = source instanceof Class ? (Class<?>) source : source.getClass();
		Log.d(TAG, sourceClass.getSimpleName() + ": " + message);
	}

	/**
	 * The text that a device event carries: the address, '|' and the name (empty when unknown).
	 */
	public static String describe(BluetoothDevice device) {
		String name = device.getName();
		// A device with no name gives "00:11:22:33:44:02|", with nothing after the bar.
		return device.getAddress() + "|" + (name == null ? "" : name);
	}
}
