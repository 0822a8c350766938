package com.ixlevan.usakentucky;

final class Radio100145$16 implements TrackInfoCallback {
    final Radio100145 this$0;
    final AudioItem val$item;
    
    Radio100145$16(Radio100145 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    /**
     * Dialog 3 is closed before dialog 2 opens. A null result still opens dialog 2, with the
     * item's title and description and blank artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
