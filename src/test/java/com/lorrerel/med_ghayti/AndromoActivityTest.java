/*
 * Checks two things the Audio620546 screen gets from its base under Robolectric. The rating prompt
 * stays hidden on a fresh install and appears once the stored install date is two days old. The
 * notification preferences menu item puts an AndromoPreferencesFragment into the content view.
 * setUp clears the rating library's singleton and runs the application's onCreate again, and
 * open() builds a set-up screen and then runs the ServiceHost.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

/** What every screen gets from its base: the rating prompt when due, and the notification preferences. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    private AndromoApplication app;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // The rating library keeps one instance for the process: start it again on this test's application.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The null target works because the field is read and written as a static field.
        singleton.set(null, null);
        app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // Robolectric has already run onCreate before setUp, so this second run sets the rating
        // library up again after its singleton was cleared.
        app.onCreate();
        host = new ServiceHost();
    }

    /**
     * Each call builds a new activity through setup (create, start, resume) and runs the host
     * before handing the screen back.
     */
    private Audio620546 open() {
        Audio620546 screen = Robolectric.buildActivity(Audio620546.class).setup().get();
        host.run();
        return screen;
    }

    @Test
    public void ratingPromptShowsOnceTheInstallIsADayOld() {
        // This open comes right after onCreate has recorded the install date as now, so no prompt
        // is due yet.
        open();
        assertNull(ShadowDialog.getLatestDialog());

        // Moves the install date back 2 * 24 * 60 * 60 * 1000 = 172800000 ms; apply() updates the
        // in-memory preferences at once, so the next open reads the older date.
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L)
                .apply();
        open();

        // getLatestDialog gives the last dialog shown in this test, so a non-null value here comes
        // from the second open.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        // Matching the rate_popup_text string shows the dialog is the rating prompt and not some
        // other dialog.
        assertEquals(app.getString(R.string.rate_popup_text),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void optionsMenuShowsTheNotificationPreferences() {
        Audio620546 screen = open();

        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.notification_preferences));
        host.run();

        // The fragment is looked up by the android.R.id.content container id.
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof AndromoPreferencesFragment);
        // Finding notifications_enabled shows the fragment has loaded its preference screen, not
        // just that it exists.
        assertNotNull(((AndromoPreferencesFragment) shown).findPreference("notifications_enabled"));
    }
}
