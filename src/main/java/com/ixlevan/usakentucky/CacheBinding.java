/*
 * Declares the queries a bound client makes on the audio cache, all by the track's uri except
 * getCacheFilePath, which maps a bare file name into the cache directory.
 */
package com.ixlevan.usakentucky;

/**
 * What a client bound to AudioCacheService may ask of the audio cache. Entries are keyed by the
 * track's uri.
 */
public interface CacheBinding {

    /** Told of every change to a cache entry. */
    interface StatusListener {
        /**
         * Gets the key of the changed entry and its new state.
         */
        void onStatusChanged(String from, CacheItem.CacheState status);
    }

    boolean hasEntry(String from);

    boolean isDownloaded(String from);

    /** The cached file of an entry, or of a file name, as a path; never null. */
    String getCachedFilePath(String from);

    /** The path a file of the given name has in the cache directory. */
    String getCacheFilePath(String filename);

    /** A copy of the entry, or a blank item when there is none. */
    CacheItem getCacheItem(String from);
}
