/*
 * Listens for one item's track-info fetch. A result is passed, with the captured activity and
 * item, to Audio620551.access$3300. On an error, the html is kept in lastBadHtml only for codes -3
 * and -1.
 */
package com.lorrerel.med_ghayti;

final class Audio620551$16 implements com.lorrerel.med_ghayti.TrackInfoFetcher.TrackInfoListener {
	final com.lorrerel.med_ghayti.Audio620551 audio;
	final com.lorrerel.med_ghayti.AudioItem item;

	Audio620551$16(com.lorrerel.med_ghayti.Audio620551 audio, com.lorrerel.med_ghayti.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.lorrerel.med_ghayti.TrackInfo trackInfo) {
		Audio620551.access$3300(audio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
