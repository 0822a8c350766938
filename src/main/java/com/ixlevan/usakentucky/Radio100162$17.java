/*
 * Opens dialog 2 for one audio item using only its title and description, with artist, album, year
 * and shoutcast set to empty strings, like the null branch of Radio100162$16.
 */
package com.ixlevan.usakentucky;

final class Radio100162$17 implements Runnable {
    final Radio100162 radio;

    Radio100162$17(Radio100162 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the task and pending item are cleared before the fields are
        // filled.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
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

    final AudioItem item;
}
