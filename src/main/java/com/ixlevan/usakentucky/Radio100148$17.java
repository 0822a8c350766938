/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank, after removing dialog 3 and clearing the pending task and item.
 */
package com.ixlevan.usakentucky;

final class Radio100148$17 implements Runnable {
    final Radio100148 radio;
    final AudioItem item;

    Radio100148$17(Radio100148 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
