/*
 * Callback that fills Radio100157's track-info fields for one AudioItem and swaps dialog 3 for
 * dialog 2; title and description always come from the item.
 */
package com.ixlevan.usakentucky;

final class Radio100157$16 implements TrackInfoCallback {

    Radio100157$16(final Radio100157 radio, final AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.loadTask = null;
        radio.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blanked.
        if (trackInfo == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // The info view starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final Radio100157 radio;

    final AudioItem audioItem;
}
