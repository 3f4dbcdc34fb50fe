/*
 * Listens for stream info results for one item on behalf of the Audio620549 activity: certain
 * error codes store the returned HTML on the activity, and track info is passed to the activity
 * together with the item.
 */
package com.lorrerel.med_ghayti;

final class Audio620549$16
  implements StreamInfoTask.TrackInfoListener
{
  final Audio620549 activity;
  final AudioItem item;
  
  Audio620549$16(Audio620549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the HTML; any other error code is ignored here.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.activity.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Audio620549.access$3300(this.activity, this.item, trackInfo);
  }
}
