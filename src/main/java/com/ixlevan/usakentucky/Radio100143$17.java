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
        radio.resetTrackInfoStrings();
        radio.clearDuration();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.removeTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
