/*
 * An immutable snapshot of a server status, built by StreamInfoTask from the status line, with one
 * shared empty instance for when no status is known.
 */
package com.ixlevan.usakentucky;

/**
 * The status of a stream's server, as its {@code /7.html} page gives it. A flag or count is 0
 * when unknown.
 */
public class TrackInfo2 {

    /**
     * Screens test for this object by identity, so a parsed status with all zeros and an empty
     * title still counts as a real status.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** Not 0 while the server has a source on the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The values in the order of the status page. */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one status that stands for none; screens compare with it by reference. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song on the air, or "" when none; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
