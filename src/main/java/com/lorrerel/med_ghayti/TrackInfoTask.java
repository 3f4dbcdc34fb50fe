package com.lorrerel.med_ghayti;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The result reaches the listener in onPostExecute, on the UI
 * thread; AsyncTask skips it once the task is cancelled, so a cancelled lookup calls no listener.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    interface Listener {
        /** info is TrackInfo.empty() when nothing could be read. */
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /** Title, artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if ((title == null) && (artist == null) && (album == null) && (year == null)) {
            return TrackInfo.empty();
        }
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
