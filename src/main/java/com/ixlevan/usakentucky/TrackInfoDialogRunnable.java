/*
 * Opens dialog 2 for an item without any fetched info. It removes dialog 3, clears the pending
 * task and item, takes the title and description from the item, and blanks the other track-info
 * fields on the Radio100164 activity.
 */
package com.ixlevan.usakentucky;

final class TrackInfoDialogRunnable implements Runnable {
    final Radio100164 radio;
    final AudioItem item;

    TrackInfoDialogRunnable(Radio100164 radio, AudioItem item) {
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
