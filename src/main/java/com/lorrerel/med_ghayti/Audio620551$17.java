/*
 * Fills the activity's trackInfo fields from the item and the fetched details, then swaps dialog 3
 * for dialog 2. When details are null, artist, album and year are blanked instead. The shoutcast
 * field is always cleared.
 */
package com.lorrerel.med_ghayti;

final class Audio620551$17 implements com.lorrerel.med_ghayti.TrackDetailsCallback {
	final com.lorrerel.med_ghayti.Audio620551 audio;
	final com.lorrerel.med_ghayti.AudioItem item;

	Audio620551$17(com.lorrerel.med_ghayti.Audio620551 audio, com.lorrerel.med_ghayti.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(com.lorrerel.med_ghayti.TrackDetails trackDetails) {
		audio.removeDialog(3);
		Audio620551.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio620551.access$5100(audio);
		audio.showingTrackInfo = true;
		// Here access$5500 runs after showingTrackInfo is set, unlike in Audio620551$18.
		Audio620551.access$5500(audio);
		audio.showDialog(2);
	}
}
