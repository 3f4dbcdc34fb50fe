/*
 * Handles fetched track details for an Audio620554 by closing dialog 3, filling the owner's
 * editing fields from the item and the details, and opening dialog 2.
 */
package com.lorrerel.med_ghayti;

final class TrackDetailsFetchCallback implements TrackDetailsCallback {
	private final Audio620554 owner;
	private final AudioItem item;

	TrackDetailsFetchCallback(Audio620554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.showTrackDetails();
		owner.trackTitle = item.title;
		// With null details, artist, album and genre become empty strings, not null; the comment
		// is always cleared.
		if (trackDetails != null) {
			owner.trackArtist = trackDetails.artist;
			owner.trackAlbum = trackDetails.album;
			owner.trackGenre = trackDetails.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackPath = item.path;
		owner.updateCategoryFromBranch();
		owner.editingTrackDetails = true;
		owner.initializeContentResolver();
		owner.showDialog(2);
	}
}
