package com.ixlevan.usakentucky;

final class Radio100145$17 implements Runnable {
    final Radio100145 this$0;
    final AudioItem val$item;
    
    Radio100145$17(Radio100145 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    /**
     * Opens dialog 2 with only the item's title and description. Unlike the callback path,
     * the pending item is cleared here before the fields are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
