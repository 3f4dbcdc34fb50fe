/*
 * Listener for one AudioItem's stream info: track info is passed to Audio620553 through
 * access$3300, and an error with code -3 or -1 keeps its HTML in lastBadHtml, while any other
 * error is ignored.
 */
package com.lorrerel.med_ghayti;

final class Audio620553$16 implements StreamInfoTask.TrackInfoListener {
	final Audio620553 this$0;
	final AudioItem item;

	Audio620553$16(Audio620553 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		com.lorrerel.med_ghayti.Audio620553.access$3300(this.this$0, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
