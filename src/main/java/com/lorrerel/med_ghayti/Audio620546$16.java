package com.lorrerel.med_ghayti;

final class Audio620546$16 implements TrackInfoFetcher.TrackInfoListener {
	
	final Audio620546 activity;
	final AudioItem val$item;
	
	Audio620546$16(Audio620546 this$0, AudioItem audioItem) {
		this.activity = this$0;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml; the html from any other
		// code is dropped.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}
}
