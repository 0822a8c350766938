/*
 * Runnable that shows dialog 2 with only the captured item's title and description. It first
 * closes dialog 3 and drops the pending task and track, and it blanks the artist, album, year and
 * shoutcast fields and resets the scroll position.
 */
package com.ixlevan.usakentucky;

final class Radio100156$17 implements Runnable {
    final /* synthetic */ Radio100156 radio;
    final /* synthetic */ AudioItem item;

    Radio100156$17(Radio100156 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingTrack = null;
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
