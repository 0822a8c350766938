/*
 * When track info arrives, closes dialog 3 on the Radio100164 activity, clears its pending task
 * and item, copies the item's title and description and the info's artist, album and year into the
 * activity's fields, then opens dialog 2.
 */
package com.ixlevan.usakentucky;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio100164 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio100164 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, so no values are left over
        // from an earlier track.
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

        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
