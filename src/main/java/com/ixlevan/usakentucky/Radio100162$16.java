/*
 * Receives track info for one audio item, copies it into the radio's track-info fields, then
 * removes dialog 3, clears the current task and pending item, and opens dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100162$16 implements TrackInfoCallback {
    final Radio100162 radio;

    Radio100162$16(Radio100162 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of keeping an earlier item's values.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        // Called last, after every field above has been set.
        radio.showDialog(2);
    }

    final AudioItem item;
}
