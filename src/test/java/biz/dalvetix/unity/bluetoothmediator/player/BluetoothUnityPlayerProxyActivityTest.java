/*
 * Checks the launcher proxy activity. On launch it copies saved values from the preference files
 * named after the two player activity classes into the file named after the package, starts the
 * native player activity with the launch extras and finishes. When the package file already holds
 * values, nothing is copied.
 */
package biz.dalvetix.unity.bluetoothmediator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUnityPlayerProxyActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs(String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private BluetoothUnityPlayerProxyActivity launch(Intent intent) {
		return Robolectric.buildActivity(BluetoothUnityPlayerProxyActivity.class, intent).setup().get();
	}

	@Test
	public void launchCopiesPlayerPrefsAndStartsTheNativePlayerWithTheExtras() {
		prefs(BluetoothUnityPlayerActivity.class.getName()).edit().putInt("level", 3).putString("player", "Ann").commit();
		// The native player's file supplies a float and a boolean, but only the float is expected
		// in the copy.
		prefs(BluetoothUnityPlayerNativeActivity.class.getName()).edit().putFloat("volume", 0.5f).putBoolean("muted", true).commit();

		BluetoothUnityPlayerProxyActivity proxy = launch(new Intent(Intent.ACTION_MAIN).putExtra("board", "8x8"));

		SharedPreferences copied = prefs(context.getPackageName());
		assertEquals(3, copied.getInt("level", 0));
		assertEquals("Ann", copied.getString("player", null));
		assertEquals(0.5f, copied.getFloat("volume", 0), 0);
		// The boolean from the native player's file is expected to be absent from the copy.
		assertFalse(copied.contains("muted"));

		Intent started = shadowOf(proxy).getNextStartedActivity();
		assertEquals(BluetoothUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("8x8", started.getStringExtra("board"));
		// The proxy finishes right after starting the native player, leaving only the player on
		// screen.
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void packagePrefsThatHoldValuesAreLeftAlone() {
		// The package file already holds a value, so no copying is expected at all: level keeps 7,
		// and player never appears.
		prefs(context.getPackageName()).edit().putInt("level", 7).commit();
		prefs(BluetoothUnityPlayerActivity.class.getName()).edit().putInt("level", 3).putString("player", "Ann").commit();

		launch(new Intent(Intent.ACTION_MAIN));

		assertEquals(7, prefs(context.getPackageName()).getInt("level", 0));
		assertFalse(prefs(context.getPackageName()).contains("player"));
	}
}
