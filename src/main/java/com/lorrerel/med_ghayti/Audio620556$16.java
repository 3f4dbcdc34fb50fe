/*
 * Passes the track info for one AudioItem to Audio620556.access$3300, and on error code -3 or -1
 * stores the failing file path in the activity's errorTrackPath.
 */
package com.lorrerel.med_ghayti;

final class Audio620556$16 implements TrackInfoReader.TrackInfoListener
{
    final Audio620556 this$0;
    final AudioItem val$item;
    
    Audio620556$16(final Audio620556 audio, final AudioItem val$item) {
        this$0 = audio;
        this.val$item = val$item;
    }
    
    @Override
	public final void onTrackInfo(final TrackInfo ti) {
        Audio620556.access$3300(this$0, val$item, ti);
    }
    
    @Override
	public final void onError(final String filePath, final int error) {
    // Any other error code is ignored.
    switch (error){
    case -3:case -1: 
    this$0.errorTrackPath = filePath; break;
    }
    }
}
