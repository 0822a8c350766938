package com.ixlevan.usakentucky;

/** Shows the track info dialog once a track info lookup has finished. */
final class Radio100136$16 implements TrackInfoCallback {
    final Radio100136 radio;
    final AudioItem item;

    Radio100136$16(Radio100136 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Any earlier dialog is cleared first. The fields must be set before showDialog so that
        // the dialog shows this track.
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoTask = null;
        this.radio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked rather than left over from the previous
        // track.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared, whether or not info was found.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription =
                item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
