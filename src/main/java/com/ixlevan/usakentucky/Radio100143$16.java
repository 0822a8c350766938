/*
 * Handles the track-info result for one item: it closes dialog 3, clears the pending task and
 * item, fills the radio's track-info fields and opens dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100143$16 implements TrackInfoCallback {
    final Radio100143 radio;
    final AudioItem item;

    Radio100143$16(Radio100143 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingInfoItem = null;
        radio.showDialog(2);
    }
}
