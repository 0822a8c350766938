/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking the other
 * track-info fields, after removing dialog 3 and clearing loadTask and pendingItem.
 */
package com.ixlevan.usakentucky;

final class Radio100157$17 implements Runnable {

    Radio100157$17(final Radio100157 radio, final AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.loadTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio100157 radio;
    final AudioItem audioItem;
}
