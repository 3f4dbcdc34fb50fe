/*
 * Closes dialog 3 on the owner and shows the unable-to-get-track-info message as a long toast; as
 * a Runnable, it can be posted to the owner's UI thread.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
	private final Audio620554 owner;

	UnableToGetTrackInfoToast(Audio620554 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
