/*
 * Tests that the asset and remote track-info tasks read title, artist, album and year through
 * Robolectric's shadow metadata retriever, and that they deliver TrackInfo.empty() when a source
 * has no tags or fails. Each task gets delivered::add as its callback. deliveredBy waits for the
 * background work, runs the main looper so the callback fires, and then takes the single result.
 * Tags are registered on shadow data sources before the tasks run.
 */
package com.lorrerel.med_ghayti;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTagsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects the results handed to the callbacks; deliveredBy removes each one, so the next task
     * starts from an empty list.
     */
    private final List<TrackInfo> delivered = new ArrayList<>();

    private TrackInfo deliveredBy(AsyncTask<?, ?, TrackInfo> task) throws Exception {
        // Waiting on the task alone is not enough: its result reaches delivered only after the
        // main looper idles.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        // Each task must deliver exactly one result; a missing or repeated delivery fails here.
        assertEquals(1, delivered.size());
        return delivered.remove(0);
    }

    /**
     * Album and year are the same for every source, so only the asset case checks them.
     */
    private static void addTags(DataSource source, String title, String artist) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileComeBack() throws Exception {
        // An asset is a stretch of the APK file: the retriever is keyed by descriptor and offset.
        File file = folder.newFile("app.apk");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 4, 10);
        // Offset 4 and length 10 match the descriptor built above, so this entry is the one the
        // asset lookup finds.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 4, 10), "Asset song", "Asset artist");
        addTags(DataSource.toDataSource("http://localhost/b.mp3"), "Remote song", "Remote artist");

        TrackInfo info = deliveredBy(new AssetTrackInfoTask(delivered::add).execute(asset));
        assertEquals("Asset song", info.getSongTitle());
        assertEquals("Asset artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        info = deliveredBy(new RemoteTrackInfoTask(delivered::add).execute("http://localhost/b.mp3"));
        assertEquals("Remote song", info.getSongTitle());
        assertEquals("Remote artist", info.artist);
    }

    @Test
    public void fileWithoutTagsOrThatCannotBeReadGivesEmptyInfo() throws Exception {
        // The broken source throws when it is set; the untagged source has nothing registered at
        // all.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://localhost/broken.mp3"), new IllegalArgumentException());

        // assertSame requires the shared empty instance, not merely an equal TrackInfo.
        assertSame(TrackInfo.empty(),
                deliveredBy(new RemoteTrackInfoTask(delivered::add).execute("http://localhost/untagged.mp3")));
        assertSame(TrackInfo.empty(),
                deliveredBy(new RemoteTrackInfoTask(delivered::add).execute("http://localhost/broken.mp3")));
    }
}
