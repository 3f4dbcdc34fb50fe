/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast; unlike the details callback, it calls access$5500 before
 * filling the fields.
 */
package com.lorrerel.med_ghayti;

final class Audio620553$18 implements Runnable {
	final Audio620553 this$0;
	final AudioItem item;

	Audio620553$18(Audio620553 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		com.lorrerel.med_ghayti.Audio620553.access$5300(this.this$0);
		com.lorrerel.med_ghayti.Audio620553.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		com.lorrerel.med_ghayti.Audio620553.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
