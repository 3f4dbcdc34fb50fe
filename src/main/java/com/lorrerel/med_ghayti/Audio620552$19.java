package com.lorrerel.med_ghayti;

import android.widget.Toast;

/**
 * Shows an error toast when the track info cannot be retrieved.
 */
final class TrackInfoErrorToast implements Runnable {

    final Audio620552 audio;

    TrackInfoErrorToast(final Audio620552 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
