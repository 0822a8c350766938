/*
 * Shows dialog 2 for an item without fetched details: removes dialog 3, clears the pending task
 * and item, and fills the track-info fields from the item's title and description, leaving artist,
 * album, year and Shoutcast text empty and the scroll at the top.
 */
package com.ixlevan.usakentucky;

final class Radio100138$17 implements Runnable {
    final /* synthetic */ Radio100138 activity;
    final /* synthetic */ AudioItem item;

    Radio100138$17(Radio100138 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
