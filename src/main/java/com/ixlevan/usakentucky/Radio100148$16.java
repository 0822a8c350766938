/*
 * Fills the radio's track-info fields when a lookup returns, then removes dialog 3 and shows
 * dialog 2. The title and description come from the item, while artist, album and year come from
 * the result, or are blank when the result is null. The task and the pending item are cleared once
 * the result is in.
 */
package com.ixlevan.usakentucky;

final class Radio100148$16 implements TrackInfoCallback {
    final Radio100148 radio;
    final AudioItem item;

    Radio100148$16(final Radio100148 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set, and the scroll offset reset, before dialog 2 opens.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
