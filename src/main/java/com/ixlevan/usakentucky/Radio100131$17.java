/*
 * Does the same dialog switch as the track-info callback, but with no lookup result: artist,
 * album, year and Shoutcast are always blank.
 */
package com.ixlevan.usakentucky;

final class Radio100131$17 implements Runnable {
    final Radio100131 radio;
    final AudioItem item;

    Radio100131$17(final Radio100131 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;

        this.radio.pendingItem = null;
        // Only the title and description come from the captured item.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;

        this.radio.showDialog(2);
    }
}
