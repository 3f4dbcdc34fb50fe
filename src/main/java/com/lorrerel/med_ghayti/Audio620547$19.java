/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620547$19 implements Runnable
{
	final Audio620547 activity;
	
	Audio620547$19(Audio620547 audio620547)
	{
		this.activity = audio620547;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
