package com.lorrerel.med_ghayti;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads and shows no ad, and the
 * screens' ad layouts stay empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
