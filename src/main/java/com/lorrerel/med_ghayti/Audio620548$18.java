package com.lorrerel.med_ghayti;

/**
 * Removes dialog 3 and shows dialog 2 with only the item's title and description as track info.
 */
final class Audio620548$18 implements Runnable {
  final Audio620548 activity;
  final AudioItem item;

  Audio620548$18(Audio620548 paramAudio620548, AudioItem paramAudioItem) {
    this.activity = paramAudio620548;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio620548.access$5300(this.activity);
    Audio620548.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Unlike the details callback, nothing is looked up here, so artist, album, year and shoutcast
    // are always blank.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio620548.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
