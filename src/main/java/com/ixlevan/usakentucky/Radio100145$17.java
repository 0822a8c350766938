package com.ixlevan.usakentucky;

final class Radio100145$17 implements Runnable {
    final Radio100145 radio;
    final AudioItem item;
    
    Radio100145$17(Radio100145 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Opens dialog 2 with only the item's title and description. Unlike the callback path,
     * the pending item is cleared here before the fields are filled.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
