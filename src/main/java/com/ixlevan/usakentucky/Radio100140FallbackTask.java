/*
 * Fills the track info fields from the audio item alone, with artist, album, year and shoutcast
 * blanked, clears the pending lookup and swaps dialog 3 for dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100140FallbackTask implements Runnable {

    Radio100140FallbackTask(
        final Radio100140 radio100140,
        final AudioItem audioItem
    ) {
        this.radio100140 = radio100140;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio100140.removeDialog(3);

        // Clearing both ends the outstanding lookup before the dialog is shown.
        radio100140.trackInfoTask = null;
        radio100140.pendingTrackInfoItem = null;

        radio100140.trackInfoTitle = audioItem.title;
        radio100140.trackInfoArtist = "";
        radio100140.trackInfoAlbum = "";
        radio100140.trackInfoYear = "";
        radio100140.trackInfoShoutcast = "";
        radio100140.trackInfoDescription = audioItem.description;
        radio100140.trackInfoScrollY = 0;

        radio100140.showingTrackInfo = true;

        radio100140.showDialog(2);
    }

    private final AudioItem audioItem;
    private final Radio100140 radio100140;
}
