/*
 * Fills the parent's track-info fields from the captured AudioItem and the TrackDetails result,
 * then shows dialog 2 after removing dialog 3.
 */
package com.lorrerel.med_ghayti;

final class Audio620555$17 implements TrackDetailsCallback 
{
  Audio620555$17( Audio620555 parent, final AudioItem item )
  {
    this.outer = parent;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details) 
  {
    this.outer.removeDialog(3);
    Audio620555.access$5300(this.outer);

    this.outer.trackInfoTitle = item.title;

    // Null details blank the artist, album and year, so values from an earlier track are not
    // shown.
    if (details != null)
    {
      this.outer.trackInfoArtist = details.artist; 
      this.outer.trackInfoAlbum = details.album; 
      this.outer.trackInfoYear = details.year;
    }
    else
    {
      this.outer.trackInfoArtist = ""; 
      this.outer.trackInfoAlbum = ""; 
      this.outer.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths.
    this.outer.trackInfoShoutcast = "";

    this.outer.trackInfoDescription = item.description;

    Audio620555.access$5100(this.outer);
    this.outer.showingTrackInfo = true;

    Audio620555.access$5500(this.outer);
    this.outer.showDialog(2);
  }
  final Audio620555 outer;
  final AudioItem item;
}
