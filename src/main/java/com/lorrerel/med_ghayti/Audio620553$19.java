/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620553$19 implements Runnable {
	final Audio620553 this$0;

	Audio620553$19(Audio620553 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
