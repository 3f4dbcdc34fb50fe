package com.lorrerel.med_ghayti;

import android.content.Context;

/** Work done when the app comes to the foreground or goes to the background. */
final class BackgroundTasks {
    private BackgroundTasks() {
    }

    static void onForeground() {
        // Nothing to resume: the services keep running in the background on their own.
    }

    static void onBackground(Context appContext) {
        // Nothing to stop: playback and downloads go on in their services.
    }
}
