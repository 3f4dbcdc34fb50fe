/*
 * Removes dialog 3 on the parent and shows the unable_to_get_track_info string as a toast.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620555$19 implements Runnable 
{
final Audio620555 outer;

  Audio620555$19( Audio620555 parent )
  {
    this.outer = parent;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
