package com.lorrerel.med_ghayti;

/**
 * Receives track details for one item, fills the activity's track info fields from the details and
 * the item, then shows dialog 2.
 */
final class Audio620548$17 implements TrackDetailsCallback {
  final Audio620548 activity;
  final AudioItem item;

  Audio620548$17(Audio620548 paramAudio620548, AudioItem paramAudioItem) {
    this.activity = paramAudio620548;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails) {
    // Dialog 3 is removed first, whether or not details arrived.
    this.activity.removeDialog(3);
    Audio620548.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so
    // values from an earlier track are not kept.
    if (paramTrackDetails != null) {
      this.activity.trackInfoArtist = paramTrackDetails.artist;
      this.activity.trackInfoAlbum = paramTrackDetails.album;
      this.activity.trackInfoYear = paramTrackDetails.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio620548.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio620548.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
