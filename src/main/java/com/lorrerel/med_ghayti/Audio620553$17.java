/*
 * Callback for one AudioItem's details: it removes dialog 3, calls access$5300, fills the
 * activity's trackInfo fields from the item and the details, then calls access$5100, sets
 * showingTrackInfo and calls access$5500 before showing dialog 2.
 */
package com.lorrerel.med_ghayti;

final class Audio620553$17 implements TrackDetailsCallback {
	final Audio620553 this$0;
	final AudioItem item;

	Audio620553$17(Audio620553 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		this.this$0.removeDialog(3);
		com.lorrerel.med_ghayti.Audio620553.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings rather than keeping an
		// earlier track's values.
		if (details != null) {
			this.this$0.trackInfoArtist = details.artist;
			this.this$0.trackInfoAlbum = details.album;
			this.this$0.trackInfoYear = details.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		com.lorrerel.med_ghayti.Audio620553.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		com.lorrerel.med_ghayti.Audio620553.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
