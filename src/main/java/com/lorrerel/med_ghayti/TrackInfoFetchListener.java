/*
 * Passes fetched track info for one item to its Audio620554 owner, and records some error messages
 * on the owner.
 */
package com.lorrerel.med_ghayti;

final class TrackInfoFetchListener implements TrackInfoFetcher.Listener {
	private final Audio620554 owner;
	private final AudioItem item;

	TrackInfoFetchListener(Audio620554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.onTrackInfoFetched(item, trackInfo);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Only response codes -3 and -1 store the message; any other error is ignored here.
		if (responseCode == -3 || responseCode == -1) {
			owner.trackInfoError = message;
		}
	}
}
