/*
 * A launcher activity that migrates saved player preferences, starts one of two player activities
 * and closes itself. copyPlayerPrefs copies values from preference files named after the player
 * activity classes into the package-named file, but only while that file is empty. onCreate then
 * picks the native player on API 9 and above and passes the launch extras along.
 */
package biz.dalvetix.unity.bluetoothmediator.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

/**
 * Copies the player preferences and forwards to the matching player activity.
 */
public class BluetoothUnityPlayerProxyActivity extends Activity
{
	protected static void copyPlayerPrefs(Context context, String[] fromNames) {
		SharedPreferences to = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
		// If the target file already holds any entry, the whole copy is skipped, so saved values
		// are never overwritten.
		if(!to.getAll().isEmpty())
			return;
		
		SharedPreferences.Editor prefs = to.edit();
		for(String name : fromNames)
		{
			SharedPreferences from = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			Map<String, ?> fromPrefs = from.getAll();
			
			if(fromPrefs.isEmpty())
				continue;
			
			for (Map.Entry<String, ?> entry : fromPrefs.entrySet()) {
				Object value = entry.getValue();
				
				// Only Integer, Float and String values are copied; booleans, longs and string
				// sets are dropped.
				if(value.getClass() == Integer.class) {
					prefs.putInt(entry.getKey(), (Integer) value);
				} else if(value.getClass() == Float.class) {
					prefs.putFloat(entry.getKey(), (Float) value);
				} else if(value.getClass() == String.class) {
					prefs.putString(entry.getKey(), (String) value);
				}
			}
			
			// One editor is shared across all source files, so a key found in several files keeps
			// the value from the latest name in fromNames.
			prefs.commit();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String[] playerActivities = {
			"biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerActivity",
			"biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerNativeActivity"
		};
		
		copyPlayerPrefs(this, playerActivities);
		
		try
		{
			// Pick the native activity on API level 9 and up
			boolean useNative = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
			Class<?> playerActivity = Class.forName(playerActivities[useNative ? 1 : 0]);
			
			Intent intent = new Intent(this, playerActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
			
			startActivity(intent);
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// finish() sits in finally so the proxy closes even when the player class cannot be
			// loaded.
			finish();
		}
	}
}
