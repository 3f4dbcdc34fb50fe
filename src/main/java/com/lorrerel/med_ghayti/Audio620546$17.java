/*
 * Handles fetched track details by removing dialog 3 and filling the activity's track-info fields
 * from the item and the details. It then refreshes the views and shows dialog 2.
 */
package com.lorrerel.med_ghayti;

final class Audio620546$17 implements TrackDetailsCallback {
	final Audio620546 activity;

	final AudioItem val$item;
	
	Audio620546$17(Audio620546 this$0, AudioItem paramAudioItem) {
		activity = this$0;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = val$item.title;
		// Null details blank the artist, album and year rather than leaving values from a previous
		// track.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		}
		else {
			activity.trackInfoArtist = (activity.trackInfoAlbum = (activity.trackInfoYear = ""));
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
