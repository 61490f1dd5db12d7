/*
 * The same result forwarding for the native Unity player activity: super runs first, then
 * MediatorCore.onActivityResult receives the unchanged request code, result code and intent.
 */
package biz.dalvetix.unity.bluetoothmediator.player;

import android.content.Intent;

import biz.dalvetix.unity.bluetoothmediator.MediatorCore;

import com.unity3d.player.UnityPlayerNativeActivity;

/** Extend this Activity instead of Unity's UnityPlayerNativeActivity (if used) */
public class BluetoothUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		MediatorCore.onActivityResult(requestCode, resultCode, data);
	}
}
