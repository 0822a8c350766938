/*
 * Holds four text tags copied once from a MediaMetadataRetriever; the fields are public and
 * mutable, and only the constructor fills them here.
 */
package com.ixlevan.usakentucky;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file lacks is null. */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever that has its data source set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the raw tag text and is never parsed as a number.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
