/*
 * Callback for a track-info lookup on the captured AudioItem. It closes dialog 3, clears the
 * pending task and track, fills the activity's track fields from the item and the returned info,
 * and then shows dialog 2 starting at the top.
 */
package com.ixlevan.usakentucky;

final class Radio100156$16 implements TrackInfoCallback {
    final /* synthetic */ Radio100156 radio;
    final /* synthetic */ AudioItem item;

    Radio100156$16(Radio100156 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackTitle = this.item.title;
        // When info is null, artist, album and year become empty strings, so the dialog still
        // shows the item's title and description.
        if (info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrack = null;
        this.radio.showDialog(2);
    }
}
