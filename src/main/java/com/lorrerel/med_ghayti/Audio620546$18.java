/*
 * Shows dialog 2 with only the item's title and description, leaving the artist, album, year and
 * shoutcast fields empty.
 */
package com.lorrerel.med_ghayti;

final class Audio620546$18 implements Runnable {
	final Audio620546 activity;

	final AudioItem val$item;

	Audio620546$18(Audio620546 this$0, AudioItem item) {
		activity = this$0;
		val$item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoDialog();
		// Unlike the details callback, this prepares the dialog before its fields are filled.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = (activity.trackInfoAlbum = (activity.trackInfoYear = ""));
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
