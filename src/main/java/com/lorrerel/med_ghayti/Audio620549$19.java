/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620549$19
  implements Runnable
{
  final Audio620549 activity;
  
  Audio620549$19(Audio620549 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
