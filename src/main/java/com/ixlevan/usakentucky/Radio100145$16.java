/*
 * Callback for one AudioItem's track info: it removes dialog 3, clears the pending task and item,
 * and copies the title and description from the item and the artist, album and year from the
 * TrackInfo. It then shows dialog 2 scrolled to the top.
 */
package com.ixlevan.usakentucky;

final class Radio100145$16 implements TrackInfoCallback {
    final Radio100145 radio;
    final AudioItem item;
    
    Radio100145$16(Radio100145 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
