package com.lorrerel.med_ghayti;

import android.content.Context;

/** The app's name, which the screens share when nothing is playing. */
final class AppNameHelper {
    private AppNameHelper() {
    }

    /** The resource id of the app's label. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
