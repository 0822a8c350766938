/*
 * Opens the track-info view for an item without any looked-up details. It dismisses dialog 3,
 * clears the active task and pending item, fills title and description from the item with the
 * other fields blank, resets scrolling and shows dialog 2.
 */
package com.ixlevan.usakentucky;

final class ShowInfoRunnable implements Runnable {
    final Radio100147 radio;
    final AudioItem item;

    ShowInfoRunnable(Radio100147 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.activeTask = null;
        radio.pendingTrackItem = null;
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
