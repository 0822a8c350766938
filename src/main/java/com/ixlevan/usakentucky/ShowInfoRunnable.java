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
        Radio100147.access$5200(radio);
        Radio100147.access$5400(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio100147.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
