/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast with
 * unable_to_get_track_info.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620551$19 implements Runnable {
	final com.lorrerel.med_ghayti.Audio620551 audio;

	Audio620551$19(com.lorrerel.med_ghayti.Audio620551 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
