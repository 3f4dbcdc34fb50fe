/*
 * Sets up the app process: installs MultiDex, keeps the application's resources and context in
 * static fields, and counts started activities to tell a static listener when the app enters or
 * leaves the foreground. On create it runs the startup and component initializers, configures the
 * AppRate prompt, records the install date on first run and bumps a launch counter in the rate
 * preferences, then starts services.
 */
package com.lorrerel.med_ghayti;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;

	public interface ForegroundListener {
		void onForegroundChanged(boolean foreground);
	}

	/**
	 * The callbacks below skip notification while this is null, so foreground changes before it is
	 * assigned are lost.
	 */
	public static ForegroundListener foregroundListener;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

    public static Context getAppContext() {
        return appContext;
    }

    private static Context appContext;
	/**
	 * Counts activities between onStart and onStop; the app is in the foreground while this is
	 * above zero.
	 */
	public int startedActivityCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();


		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedActivityCount++;
				// Only the 0 to 1 step fires, so moving between activities does not toggle,
				// because the new activity starts before the old one stops.
				if (startedActivityCount == 1) {
					if (foregroundListener != null) {
						foregroundListener.onForegroundChanged(true);
					}
					// Application moved to foreground.
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivityCount--;
				// Only the step back to zero reports background.
				if (startedActivityCount == 0) {
					// Application moved to background.
					if (foregroundListener != null) {
						foregroundListener.onForegroundChanged(false);
					}
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});

        // Both static fields are assigned before the init calls below run.
        resources = getResources();
        appContext = getApplicationContext();

		AppStartup.init();
		AppComponents.init(this);

		AppRate.with(this)
				.setInstallDays(1)
				.setLaunchTimes(0)
				.setRemindInterval(1)
				.setMessage(R.string.rate_popup_text);
		Context rateContext = getApplicationContext();

		// A stored install date of 0 means the key is absent, so the current time is written once
		// and kept on later launches.
		boolean firstTime = rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0) == 0;

		if (firstTime) {
			SharedPreferences.Editor editor2 = rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
			editor2.putLong("android_rate_install_date", new Date().getTime());
			editor2.apply();
		}

		Context context = rateContext;
		int launch_times;
		// Read, add one and write back on every process creation, so the first launch stores 1.
		launch_times = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
		{
			SharedPreferences.Editor editor_2 = context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
			editor_2.putInt("android_rate_launch_times", launch_times);
			editor_2.apply();
		}

		AppServices.start(this);
	}

    /**
     * True runs the foreground hook; false passes the stored application context to the background
     * hook.
     */
    static void notifyForegroundChanged(boolean isForeground) {
		if (isForeground) {
			BackgroundTasks.onForeground();
		}
		else {
			BackgroundTasks.onBackground(appContext);
		}
    }
}
