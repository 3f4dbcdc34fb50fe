package com.lorrerel.med_ghayti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app's services under Robolectric, which records
 * startService and bindService without running any service. Host set-up, not app code: each
 * started intent goes to the real service class (one instance per plain Service, kept as the
 * system keeps it; an IntentService handles its intent and ends), and the screens' binds are
 * answered with the real services' binders. AsyncTasks' background work runs when the main looper
 * is idle, and every media source gets a length, as a real player would find.
 */
final class ServiceHost
{
	static final int TRACK_MS = 30000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	// The intents the screens bind with: recorded among the started ones, but no start.
	private final Set<Intent.FilterComparison> binds = new HashSet<>();
	// AsyncTasks' background work, run by run() once the main looper is idle, as a worker would.
	private final PausedExecutorService background = new PausedExecutorService();
	private int startId;

	ServiceHost()
	{
		// A new process: no receiver of an earlier run is left on the local broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(background);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));

		// The cache first: the player binds it as it is created.
		answerBind(new Intent(app, AudioCacheService.class));
		Intent player = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, app, AudioService.class);
		answerBind(player);
		// The player answers any other bind too: a play intent binds when the screen isn't bound.
		shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
			service(AudioService.class).onBind(player));
	}

	private void answerBind(Intent intent)
	{
		binds.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
			service(serviceClass(intent)).onBind(intent));
	}

	/** The running instance of a plain service, created on first use. */
	<T extends Service> T service(Class<T> serviceClass)
	{
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null)
		{
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return serviceClass.cast(controller.get());
	}

	/**
	 * Hands every started intent to its service and runs the AsyncTasks' background work, idling
	 * the main looper between steps, until nothing is left. Work already handed to a worker runs
	 * before the starts, as on a device, where a start waits its turn on the main thread.
	 */
	void run()
	{
		do
		{
			idle();
			background.runAll();
			idle();
			deliverStarts();
		}
		while (background.runAll() > 0);
	}

	@SuppressWarnings("unchecked")
	private void deliverStarts()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if ((intent.getComponent() != null) && ! binds.contains(new Intent.FilterComparison(intent)))
			{
				Class<? extends Service> serviceClass = serviceClass(intent);
				if (IntentService.class.isAssignableFrom(serviceClass))
				{
					Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent)
						.create().handleIntent().destroy();
				}
				else
				{
					service(serviceClass);
					services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
				}
			}
			idle();
		}
	}

	/**
	 * Runs as above until the condition holds, giving the services' own threads (downloads) time
	 * to finish; false when it still fails after 10 s.
	 */
	boolean runUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			run();
			if (condition.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try
		{
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
