/*
 * Receives a track info lookup result, copies artist, album and year into the fields of
 * radio100140 with title and description taken from the audio item, then swaps dialog 3 for dialog
 * 2.
 */
package com.ixlevan.usakentucky;

final class Radio100140TrackInfoCallback
    implements TrackInfoCallback {

    Radio100140TrackInfoCallback(
        final Radio100140 radio100140,
        final AudioItem audioItem
    ) {
        this.radio100140 = radio100140;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track_info) {
        radio100140.removeDialog(3);

        radio100140.trackInfoTask = null;
        radio100140.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blanked just as
        // Radio100140FallbackTask does.
        if (track_info!=null) {
            radio100140.trackInfoArtist = track_info.artist;
            radio100140.trackInfoAlbum = track_info.album;
            radio100140.trackInfoYear = track_info.year;
        }
        else {
            radio100140.trackInfoArtist = "";
            radio100140.trackInfoAlbum = "";
            radio100140.trackInfoYear = "";
        }
        radio100140.trackInfoShoutcast = "";
        radio100140.trackInfoDescription = audioItem.description;
        radio100140.trackInfoScrollY = 0;

        radio100140.showingTrackInfo = true;
        radio100140.pendingTrackInfoItem = null;

        radio100140.showDialog(2);
    }

    private final AudioItem audioItem;
    private final Radio100140 radio100140;
}
