/*
 * Shows track info for the item with only its title and description filled in, closing dialog 3,
 * clearing the pending task and item, and opening dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100143$17 implements Runnable {
    final Radio100143 radio;
    final AudioItem item;

    Radio100143$17(Radio100143 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingInfoItem = null;
        radio.trackInfoTitle = item.title;
        // These leave the same field values that Radio100143$16 sets for a null result.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
