/*
 * Takes the track details fetched for an AudioItem and uses them to start playback on the owner
 * and show dialog 2.
 */
package com.lorrerel.med_ghayti;

final class Audio620550$17 implements
		TrackDetailsCallback {
	
	final Audio620550 owner;
	
	final AudioItem item;

	
	Audio620550$17(final Audio620550 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onTrackDetails(
			TrackDetails trackInfo) {
		owner.removeDialog(3);
		owner.
			applyTimeOffset();
		owner.trackInfoTitle = 
				item.title;
		// With no details, artist, album and year are set to empty strings, so earlier values are
		// not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = 
					trackInfo.artist;
			owner.trackInfoAlbum = 
					trackInfo.album;
			owner.trackInfoYear = 
					trackInfo.year;
			
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = 
			item.description;
		
		owner.
			play();
		owner.
			trackInfoLoaded = true;
		owner.
			scheduleAutoStop();
		owner.
			showDialog(2);
	}
}
