/*
 * Used when no details are available: sets up the same editing state as TrackDetailsFetchCallback,
 * with only the title and path filled and every other text field blank, then opens dialog 2.
 */
package com.lorrerel.med_ghayti;

final class TrackInfoFallback implements Runnable {
	private final Audio620554 owner;
	private final AudioItem item;

	TrackInfoFallback(Audio620554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.showTrackDetails();
		owner.initializeContentResolver();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		owner.updateCategoryFromBranch();
		owner.editingTrackDetails = true;
		owner.showDialog(2);
	}
}
