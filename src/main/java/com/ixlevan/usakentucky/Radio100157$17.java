package com.ixlevan.usakentucky;

final class Radio100157$17 implements Runnable {

    Radio100157$17(final Radio100157 radio, final AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void run() {
        // The same outcome as the track-info callback given no info. Only the title and
        // description come from the item, and the other fields are emptied.
        radio.removeDialog(3);
        Radio100157.access$5200(this.radio);
        Radio100157.access$5400(this.radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio100157.access$5000(radio);
        radio.showingTrackInfo = true;
        // Shown last, after every field has been set.
        radio.showDialog(2);
    }

    final Radio100157 radio;
    final AudioItem audioItem;
}
