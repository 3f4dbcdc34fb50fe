package com.lorrerel.med_ghayti;

/**
 * What a track info lookup found: a live stream's status line from its server's /7.html page, or
 * a file's tags. "No info" is the one instance empty() returns; callers compare with it by
 * reference.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, null, null, null, null);

    /** The stream's status: non-zero when the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    /** A file's tags, null where the file has none. */
    final String artist;
    final String album;
    final String year;

    private final String songTitle;

    /** A stream's status, in the order of the /7.html line. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this(currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate,
                songTitle, null, null, null);
    }

    /** A file's tags. */
    TrackInfo(String title, String artist, String album, String year) {
        this(0, 0, 0, 0, 0, 0, title, artist, album, year);
    }

    private TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle, String artist, String album,
            String year) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song the stream plays, or the file's title tag; "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
