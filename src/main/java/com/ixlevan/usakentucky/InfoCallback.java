package com.ixlevan.usakentucky;

final class InfoCallback implements TrackInfoCallback {
    final Radio100147 radio;
    final AudioItem item;

    InfoCallback(Radio100147 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        // Fields are filled before showDialog(2) so the dialog shows them. A null info blanks
        // artist, album and year instead of keeping the previous track's values.
        radio.removeDialog(3);
        Radio100147.access$5200(radio);
        radio.infoTitle = item.title;
        if (info != null) {
            this.radio.infoArtist = info.artist;
            this.radio.infoAlbum = info.album;
            this.radio.infoYear = info.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = item.description;
        Radio100147.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio100147.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
