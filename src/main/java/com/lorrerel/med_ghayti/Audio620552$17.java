/*
 * Handles the result of a track-details request for one item. It dismisses dialog 3 and fills the
 * activity's info fields from the details, or blanks them when the details are null. It then
 * refreshes the playlist view, marks track info as showing, and opens dialog 2.
 */
package com.lorrerel.med_ghayti;

final class TrackDetailsRequestCallback implements TrackDetailsCallback {

    final Audio620552 audio;
    final AudioItem item;

    TrackDetailsRequestCallback(final Audio620552 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails details) {

        audio.removeDialog(3);
        audio.startRefreshProgress();
        audio.infoTitle = item.title;
        if (details != null) {
            audio.infoArtist = details.artist;
            audio.infoAlbum = details.album;
            audio.infoYear = details.year;
        } else {
            // no details available, clear the fields
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Shoutcast is cleared in both cases, and the description comes from the item, never from
        // the details.
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.loadRepeatMode();
        audio.showDialog(2);
    }
}
