/*
 * Receives the stream-info result for one AudioItem and hands it to its Audio620550 owner. On
 * error it keeps the HTML only for codes -3 and -1.
 */
package com.lorrerel.med_ghayti;

final class Audio620550$16 implements
		StreamInfoTask.TrackInfoListener {
	
	final Audio620550 owner;
	
	final AudioItem item;

	Audio620550$16(final Audio620550 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
