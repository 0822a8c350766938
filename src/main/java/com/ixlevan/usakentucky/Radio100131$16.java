/*
 * Fills the radio's track-info fields for the captured item, then shows dialog 2 after removing
 * dialog 3.
 */
package com.ixlevan.usakentucky;

final class Radio100131$16 implements TrackInfoCallback {
    final Radio100131 radio;
    final AudioItem item;

    Radio100131$16(final Radio100131 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // The pending task and item are cleared, and the dialog opens scrolled to the top.
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;

        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;

        this.radio.showDialog(2);
    }
}
