package com.ixlevan.usakentucky;

/**
 * Displays resulting TrackInfo.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    /**
     * the Radio100135.
     */
    final Radio100135 radio;

    /**
     * the AudioItem whose TrackInfo we are loading.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param radio the Radio100135
     * @param item the AudioItem whose TrackInfo we are loading
     */
    TrackInfoLoadCallback(Radio100135 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // no longer showing the "loading..." dialog
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // A null result leaves artist, album and year as empty strings rather than null for
            // the views.
            radio.trackInfoArtist =
                    radio.trackInfoAlbum =
                            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";

        // The title and description always come from the item, whatever the loaded info holds.
        radio.trackInfoDescription = item.description;

        // the dialog opens scrolled to the top
        radio.trackInfoScrollY = 0;

        // now the track info dialog will work
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
