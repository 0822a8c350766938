/*
 * Opens the track-info dialog for an AudioItem with only its title and description. Artist, album,
 * year and the Shoutcast field are cleared first, the loader and pending item are dropped, and
 * dialog 3 is removed.
 */
package com.ixlevan.usakentucky;

final class Radio100151$17 implements Runnable {
    final Radio100151 radio;
    final AudioItem item;

    Radio100151$17(Radio100151 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.metadataLoader = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.trackInfoScrollY = 0;
        // The flag is set before showDialog, so the radio knows the dialog shows track info.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
