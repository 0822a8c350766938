package com.ixlevan.usakentucky;

/**
 * Copies the description of an AudioItem to the TrackInfo dialog on the UI thread.
 *
 */
final class TrackInfoFallbackRunnable implements Runnable {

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
     * @param item the AudioItem whose description we want to show
     */
    TrackInfoFallbackRunnable(Radio100135 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // no longer showing the "loading..." dialog
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A chained assignment gives all four fields the same empty string.
        radio.trackInfoArtist =
                radio.trackInfoAlbum =
                        radio.trackInfoYear =
                                radio.trackInfoShoutcast = "";

        // description is the only available field
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        // now the track info dialog will work
        radio.showDialog(2);
    }
}
