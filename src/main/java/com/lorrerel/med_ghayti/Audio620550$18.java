/*
 * Starts playback for an AudioItem without track details: it clears dialog 3, fills the owner's
 * track fields with the item's title and description and empty strings, then plays and shows
 * dialog 2.
 */
package com.lorrerel.med_ghayti;

final class Audio620550$18 implements Runnable {
	
	final Audio620550 owner;
	
	final AudioItem item;


	Audio620550$18(final Audio620550 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.
			applyTimeOffset();
		owner.
			scheduleAutoStop();
		owner.trackInfoTitle = 
				item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = 
				item.description;
		
		owner.
			play();
		owner.
			trackInfoLoaded = true;
		owner.
			showDialog(2);
	}
	
}
