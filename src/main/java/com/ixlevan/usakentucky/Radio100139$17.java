/*
 * Runnable that closes dialog 3, clears infoTask and trackInfoItem, and fills the radio's
 * track-info fields from the item alone, leaving artist, album, year and shoutcast empty, before
 * opening dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100139$17 implements Runnable {
    final Radio100139 radio;
    final AudioItem item;

    Radio100139$17(final Radio100139 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The stored scroll position is reset to 0 for each new item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
