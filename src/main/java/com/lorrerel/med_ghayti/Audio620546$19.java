/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620546$19 implements Runnable {
	
	final Audio620546 activity;

	Audio620546$19(Audio620546 this$0) {
		activity = this$0;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
