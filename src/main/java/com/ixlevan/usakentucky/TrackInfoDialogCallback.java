package com.ixlevan.usakentucky;

/**
 * Fills radio's track info fields from the result, then shows dialog 2 once dialog 3 is removed.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio100164 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio100164 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        radio.removeDialog(3);
        Radio100164.access$5200(radio);

        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // A null result blanks these fields instead of leaving a previous track's values.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        Radio100164.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio100164.access$5400(radio);
        radio.showDialog(2);
    }
}
