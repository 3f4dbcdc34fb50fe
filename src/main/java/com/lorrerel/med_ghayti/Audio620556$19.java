/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast. Duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.lorrerel.med_ghayti;

import android.widget.Toast;

final class Audio620556$19 implements Runnable
{
    final Audio620556 this$0;
    
    Audio620556$19(final Audio620556 audio) {
        this$0 = audio;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
