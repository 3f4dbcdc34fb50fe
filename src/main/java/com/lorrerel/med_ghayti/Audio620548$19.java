package com.lorrerel.med_ghayti;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user, in a long toast, that track info could not be fetched.
 */
final class Audio620548$19 implements Runnable {
  final Audio620548 activity;

  Audio620548$19(Audio620548 paramAudio620548) {
    this.activity = paramAudio620548;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
