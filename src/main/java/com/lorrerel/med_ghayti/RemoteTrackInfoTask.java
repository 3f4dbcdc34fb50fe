package com.lorrerel.med_ghayti;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by its uri: a remote file's URL or a local file's path. */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that opens http URLs as well as file paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
