/*
 * Checks two effects of AndromoApplication's startup under Robolectric. The rating preferences get
 * an install date that later launches keep, and a launch count that each onCreate raises by one.
 * The static foregroundListener that startup sets hears foreground changes as activities start and
 * stop.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void startStoresInstallDateOnceAndCountsLaunches() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // Robolectric ran onCreate once before the test, so the date is already set and the count
        // is 1.
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertNotEquals(0, installDate);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A second onCreate must leave the stored date alone and raise the count to 2.
        app.onCreate();

        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void foregroundChangesReachTheListenerThatStartupSets() {
        AndromoApplication.ForegroundListener joined = AndromoApplication.foregroundListener;
        assertNotNull(joined);
        List<Boolean> changes = new ArrayList<>();
        // Wraps the listener that startup installed, so the test records each change and still
        // passes it on to the app's own listener.
        AndromoApplication.foregroundListener = foreground -> {
            changes.add(foreground);
            joined.onForegroundChanged(foreground);
        };

        // The two activities overlap, so only the first start and the last stop change the
        // foreground state, which gives exactly [true, false].
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        second.pause().stop();

        assertEquals(Arrays.asList(true, false), changes);
    }
}
