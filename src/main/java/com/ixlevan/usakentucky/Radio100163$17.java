/*
 * Does the same as Radio100163$16 given null track info: it removes dialog 3, clears pendingTask
 * and pendingItem, resets trackInfoScrollY to 0 and sets showingTrackInfo before the dialog opens.
 */
package com.ixlevan.usakentucky;

/**
 * This shows dialog 2 with only the item's title and description. All other track fields are
 * cleared.
 */
final class Radio100163$17
implements Runnable {
    final Radio100163 radio;
    final AudioItem item;

    Radio100163$17(Radio100163 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackName = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackTitle = "";
        this.radio.trackAlbum = "";
        this.radio.trackComment = "";
        this.radio.trackUrl = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
