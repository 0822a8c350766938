/*
 * Carries a snapshot of one audio-cache entry: a download flag, the file path, a CacheState and a
 * byte position, all public fields that a holder reads and sets directly.
 */
package com.ixlevan.usakentucky;

/**
 * One entry of the audio cache as AudioCacheService hands it out: whether the track is downloaded,
 * the file it is kept in, its state and its progress.
 */
public class CacheItem {

    /** The states a cached track goes through, from queued for download to played. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    /** Whether the track's file has been downloaded. */
    public boolean downloaded;
    /** The cached file's path, or "" before one is chosen. */
    public String fileName = "";
    /**
     * Starts at NONE, which is also what empty() leaves, so NONE tells a blank item apart.
     */
    public CacheState state = CacheState.NONE;
    /** The position reached in the track, in bytes. */
    public int progress;

    /** A blank item: not downloaded, no file, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
