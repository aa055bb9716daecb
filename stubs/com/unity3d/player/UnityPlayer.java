// A plain stand-in for the Unity engine's player view: the engine is not part of this plug-in.
// It writes each message that the plug-in sends to the game to the log, under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(\"" + message + "\")");
	}

	public void quit()
	{
		Log.i("Unity", "quit");
	}
}
