/*
 * Shows the track-info dialog with only the item's title and description. It removes dialog 3,
 * blanks artist, album, year and shoutcast, sets showingTrackInfo, and shows dialog 2.
 */
package com.lorrerel.med_ghayti;

final class Audio620551$18 implements Runnable {
	final com.lorrerel.med_ghayti.Audio620551 audio;
	final com.lorrerel.med_ghayti.AudioItem item;

	Audio620551$18(com.lorrerel.med_ghayti.Audio620551 audio, com.lorrerel.med_ghayti.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio620551.access$5300(audio);
		Audio620551.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio620551.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
