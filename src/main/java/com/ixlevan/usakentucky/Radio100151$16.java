/*
 * Callback that copies a TrackInfo result for an AudioItem into the radio's track-info fields. It
 * removes dialog 3, clears the metadata loader and opens dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100151$16 implements TrackInfoCallback {
    final Radio100151 radio;
    final AudioItem item;

    Radio100151$16 (Radio100151 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.metadataLoader = null;
        this.radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank, while title and
        // description come from the item.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;

        // The scroll is reset to the top and pendingItem is cleared, so the dialog starts fresh
        // for this item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
