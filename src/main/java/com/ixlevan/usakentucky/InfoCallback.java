/*
 * Receives the result of a track-info lookup for one audio item and copies it into the radio
 * activity's info fields before replacing dialog 3 with dialog 2.
 */
package com.ixlevan.usakentucky;

final class InfoCallback implements TrackInfoCallback {
    final Radio100147 radio;
    final AudioItem item;

    InfoCallback(Radio100147 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.activeTask = null;
        radio.infoTitle = item.title;
        // A null result still opens the info view, with artist, album and year left blank, while
        // title and description come from the item.
        if (info != null) {
            this.radio.infoArtist = info.artist;
            this.radio.infoAlbum = info.album;
            this.radio.infoYear = info.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
