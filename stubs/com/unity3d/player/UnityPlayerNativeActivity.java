// Stand-in for the Unity engine's UnityPlayerNativeActivity, which the game brings; a plain Activity here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity
{
}
