/*
 * Fills the activity's track info fields for one item once details arrive, then removes dialog 3
 * and shows dialog 2. A null result still shows the dialog, with empty artist, album and year. The
 * title and description always come from the item, not from the details.
 */
package com.lorrerel.med_ghayti;

final class Audio620549$17
  implements TrackDetailsCallback
{
  final Audio620549 activity;
  final AudioItem item;
  
  Audio620549$17(Audio620549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails trackDetails)
  {
    this.activity.removeDialog(3);
    Audio620549.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackDetails != null)
    {
      this.activity.trackInfoArtist = trackDetails.artist;
      this.activity.trackInfoAlbum = trackDetails.album;
      this.activity.trackInfoYear = trackDetails.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths, since the details do not supply it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio620549.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio620549.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
