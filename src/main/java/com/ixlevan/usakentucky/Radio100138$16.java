/*
 * Receives the track-info lookup result for an item and fills the activity's track-info fields
 * before showing dialog 2. Dialog 3 is removed and trackInfoTask and pendingTrackItem are cleared;
 * title and description always come from the item, while artist, album and year come from
 * trackInfo, or are empty strings when it is null.
 */
package com.ixlevan.usakentucky;

final class Radio100138$16 implements TrackInfoCallback {
    final /* synthetic */ Radio100138 activity;
    final /* synthetic */ AudioItem item;

    Radio100138$16(Radio100138 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
