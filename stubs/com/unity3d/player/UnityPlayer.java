// Stand-in for the Unity engine's UnityPlayer, which the game brings; not Unity itself.
// It prints each message sent to the game and keeps it in a queue that tests and the example read.
package com.unity3d.player;

import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer
{
	/** Each message as { gameObject, method, message }, in the order sent. */
	public static final LinkedBlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();

	/**
	 * Nothing reaches a game object here, unlike Unity.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		System.out.println("Unity <- " + gameObject + "." + method + "(\"" + message + "\")");
		messages.add(new String[] { gameObject, method, message });
	}
}
