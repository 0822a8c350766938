package com.ixlevan.usakentucky;

/**
 * Shows the track info dialog from the item alone, with artist, album and year blank.
 */
final class Radio100136$17 implements Runnable {
    final Radio100136 radio;
    final AudioItem item;

    Radio100136$17(Radio100136 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Follows the same sequence as Radio100136$16, except that the pending item is cleared
        // before the fields are set.
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription =
                item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
