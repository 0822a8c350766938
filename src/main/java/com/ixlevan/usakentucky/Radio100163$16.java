/*
 * When track info arrives, this removes dialog 3, clears pendingTask and pendingItem, and fills
 * the radio's track fields before showing dialog 2. The name and URL come from the item. Artist,
 * title and album come from trackInfo, or become empty strings when it is null, and the comment is
 * always cleared.
 */
package com.ixlevan.usakentucky;

final class Radio100163$16
implements TrackInfoCallback {
    final Radio100163 radio;
    final AudioItem item;

    Radio100163$16(Radio100163 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackName = this.item.title;
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackTitle = trackInfo.title;
            this.radio.trackAlbum = trackInfo.album;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackTitle = "";
            this.radio.trackAlbum = "";
        }
        this.radio.trackComment = "";
        this.radio.trackUrl = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
