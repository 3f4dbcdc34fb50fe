package com.lorrerel.med_ghayti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens. It sets the screen's content and its action bar (the theme's
 * toolbar), shows the rating prompt when it is due, lets the toolbar's colour reach the screen,
 * and offers the notification preferences in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent activity exists in this app, so Up can lead to it. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Every navigation style reaches a parent the same way: through Up.
            return getParentIntent(activity) != null;
        }

        /** An intent for the first of the screen's parent classes that this app declares. */
        static Intent getParentIntent(Activity activity) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen always shows Up; other screens only when their parent is reachable. */
    protected abstract boolean isDetailActivity();

    /** True when the screen colours its window itself; the base leaves the window's colours to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Class names of the screen's parent activities. */
    public abstract String[] getParentClassNamesArray();

    /** The screen's title and type as analytics would name them; the app sends no analytics. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gets the toolbar's colour: background is the toolbar's background and primary its text
     * colour, each -1 when it has none.
     */
    protected abstract void onToolbarSwatchReady(int background, int primary);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // A recreated screen has shown the prompt already, if it was due.
        if (savedInstanceState == null) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so they take the toolbar's colour,
     * and the ad is loaded once the screen is up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Loads the screen's ad some time after it is created; the screens add their own ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Adds the base's items, the notification preferences among them when showPreferences is set. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences) {
            inflater.inflate(R.menu.preferences_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.notification_preferences) {
            // Shown over the screen's content; Back takes it away again.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AndromoPreferencesFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        if (id == android.R.id.home) {
            Intent parent = ParentChecker.getParentIntent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
