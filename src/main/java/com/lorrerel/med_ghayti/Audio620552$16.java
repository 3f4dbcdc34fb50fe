package com.lorrerel.med_ghayti;

/**
 * Receives track info for an audio item; on error codes -3 and -1 the requested URL is remembered.
 */
final class TrackInfoRequestListener implements TrackInfoRequest.TrackInfoListener {

    final Audio620552 audio;
    final AudioItem item;

    TrackInfoRequestListener(final Audio620552 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int errorcode) {
        // Only these two codes store the URL; any other error is ignored.
        if (errorcode == -3 || errorcode == -1)
            audio.lastBadHtml = url;
    }
}
