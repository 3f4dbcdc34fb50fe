/*
 * Passes a loaded TrackInfo, with the AudioItem captured at construction, to
 * Audio620555.access$3300 on the parent. On error, only codes -3 and -1 store the html in the
 * parent's lastBadHtml.
 */
package com.lorrerel.med_ghayti;

final class Audio620555$16 implements TrackInfoLoader.TrackInfoListener 
{
  Audio620555$16( Audio620555 parent, final AudioItem item )
  {
    this.outer = parent;
    this.item = item;
  }


  @Override
  public final void onTrackInfoLoaded(TrackInfo info) 
  {
    Audio620555.access$3300(this.outer, this.item, info);
  }

  @Override
  public final void onError(String html, int errorCode) 
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastBadHtml = html;
  }
  
final Audio620555 outer;
final AudioItem item;
}
