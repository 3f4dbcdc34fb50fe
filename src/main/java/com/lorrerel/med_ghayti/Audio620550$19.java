/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620550$19 implements Runnable {

	final Audio620550 owner;


	Audio620550$19(final Audio620550 owner) 
	{
		this.owner = owner;
	}

	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
