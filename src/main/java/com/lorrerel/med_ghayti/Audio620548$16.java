/*
 * Receives track info or an error for one audio item, handing the info to the activity along with
 * that item and keeping some error strings.
 */
package com.lorrerel.med_ghayti;

final class Audio620548$16 implements StreamInfoTask.TrackInfoListener {
  final Audio620548 activity;
  final AudioItem item;

  Audio620548$16(Audio620548 paramAudio620548, AudioItem paramAudioItem) {
    this.activity = paramAudio620548;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 store the given string in lastBadHtml; any other code is ignored.
    if (paramInt == -3 || paramInt == -1)
      this.activity.lastBadHtml = paramString; 
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    Audio620548.access$3300(this.activity, this.item, paramTrackInfo);
  }
}
