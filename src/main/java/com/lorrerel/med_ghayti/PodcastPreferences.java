package com.lorrerel.med_ghayti;

import android.content.Context;

/** The player settings of the audio screens. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player type: tracks are streamed, or played from the offline cache. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
