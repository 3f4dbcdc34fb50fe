/*
 * Does the same field update as the TrackDetails callback but always leaves artist, album, year
 * and shoutcast blank. Here access$5500 is called before the fields are set, whereas
 * Audio620555$17 calls it after access$5100.
 */
package com.lorrerel.med_ghayti;

final class Audio620555$18 implements Runnable 
{
  Audio620555$18( Audio620555 parent, final AudioItem item )
  {
    this.outer = parent;
    this.item = item;
  }

  @Override
  public final void run() 
  {
    this.outer.removeDialog(3);
    Audio620555.access$5300(this.outer);
    Audio620555.access$5500(this.outer);
    this.outer.trackInfoTitle = item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = ""; 
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    Audio620555.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
  final Audio620555 outer;
  final AudioItem item;
}
