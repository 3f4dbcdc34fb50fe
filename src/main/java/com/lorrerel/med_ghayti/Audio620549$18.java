/*
 * Shows dialog 2 for one item without fetched details: it removes dialog 3, blanks the artist,
 * album, year and shoutcast fields, and takes the title and description from the item. Unlike the
 * details callback, it calls access$5500 before the fields are filled.
 */
package com.lorrerel.med_ghayti;

final class Audio620549$18
  implements Runnable
{
  final Audio620549 activity;
  final AudioItem item;
  
  Audio620549$18(Audio620549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio620549.access$5300(this.activity);
    Audio620549.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio620549.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
