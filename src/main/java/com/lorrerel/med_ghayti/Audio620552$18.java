/*
 * Shows the same info dialog as the details callback but without details: artist, album, year and
 * shoutcast are cleared, and title and description come from the item. Here loadRepeatMode runs
 * before the fields are set.
 */
package com.lorrerel.med_ghayti;

final class TrackInfoFallback implements Runnable {

    final Audio620552 audio;
    final AudioItem item;

    TrackInfoFallback(final Audio620552 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.startRefreshProgress();
        audio.loadRepeatMode();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
