/*
 * Sends named events with a string payload to the Unity engine. A one-time probe first checks
 * whether the Unity player classes can be loaded, and when they cannot, every call does nothing.
 */
package biz.dalvetix.unity.bluetoothmediator.BluetoothMediator.interop;

import biz.dalvetix.unity.bluetoothmediator.MediatorCore;
import biz.dalvetix.unity.bluetoothmediator.LogUtil;

import com.unity3d.player.UnityPlayer;

public class Interop
{
	private static boolean unityPresent = false;
	private static boolean presenceChecked = false;
	
	public static void callEvent(String eventName, String data)
	{
		if(!presenceChecked)
		{
			try
			{
				// The flag is set before the probe so that it stays true if the empty-target
				// message returns normally. A missing Unity class throws NoClassDefFoundError
				// instead and resets it.
				unityPresent = true;
				UnityPlayer.UnitySendMessage("", "", "");
			}
			catch(NoClassDefFoundError e)
			{
				unityPresent = false;
			}
			
			if(MediatorCore.isVerboseLog())
				LogUtil.log("Unity presence: " + (unityPresent ? "True" : "False"), Interop.class);
			
			presenceChecked = true;
		}
		
		if(unityPresent)
		{
			if(MediatorCore.isVerboseLog())
				LogUtil.log("Interop - Call event '" + eventName + "'", Interop.class);
			
			UnityPlayer.UnitySendMessage("BluetoothMultiplayerAndroidManager", eventName, data);
		}
	}
}
