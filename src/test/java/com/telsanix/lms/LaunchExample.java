package com.telsanix.lms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of a game run. Android's launcher finds the plug-in's launcher
 * activity, the game makes its first calls, and the log shows what reached the game.
 * Run with: mvn test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample
{
	/** Resolves the intent through the package manager, as Android does, and starts that activity. */
	static ActivityController<? extends Activity> start(Intent intent) throws Exception
	{
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		Class<? extends Activity> activity = Class.forName(info.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent.setClassName(info.packageName, info.name)).setup();
	}

	static ActivityController<? extends Activity> launch() throws Exception
	{
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** What reached the game: the Unity stand-in's log. */
	static List<String> unity()
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	@Test public void run() throws Exception
	{
		ActivityController<? extends Activity> game = launch();
		MainActivity.SetUnityContext(game.get());
		MainActivity.StartHandler();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		game.pause().stop().destroy();
		unity().forEach(System.out::println);
	}
}
