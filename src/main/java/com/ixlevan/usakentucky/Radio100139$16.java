/*
 * Track-info callback that closes dialog 3 and clears infoTask. It then copies the item's title
 * and description, plus the artist, album and year from the info, into the radio's track-info
 * fields, resets scrolling and opens dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100139$16 implements TrackInfoCallback {
    final Radio100139 radio;
    final AudioItem item;

    Radio100139$16(final Radio100139 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings so values from an earlier track do not remain.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
