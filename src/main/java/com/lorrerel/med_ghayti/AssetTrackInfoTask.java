/*
 * Reads tags with a MediaMetadataRetriever bound to the asset's byte range, returning
 * TrackInfo.empty() when the retriever throws a runtime exception.
 */
package com.lorrerel.med_ghayti;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags from its asset file descriptor, which it closes when done. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // The task must be started with at least one descriptor; only the first is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep the read to this asset within the file the descriptor
            // opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            // Runs after both the return and the catch, and a failed close is only printed, so the
            // result stands.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
