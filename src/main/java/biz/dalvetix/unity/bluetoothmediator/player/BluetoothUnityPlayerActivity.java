/*
 * A Unity player activity that, after the base class has handled an activity result, passes the
 * same request code, result code and intent on to MediatorCore.
 */
package biz.dalvetix.unity.bluetoothmediator.player;

import android.content.Intent;

import biz.dalvetix.unity.bluetoothmediator.MediatorCore;

import com.unity3d.player.UnityPlayerActivity;

/** Extend this Activity instead of Unity's UnityPlayerActivity */
public class BluetoothUnityPlayerActivity extends UnityPlayerActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		MediatorCore.onActivityResult(requestCode, resultCode, data);
	}
}
