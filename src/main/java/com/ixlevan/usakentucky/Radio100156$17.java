package com.ixlevan.usakentucky;

final class Radio100156$17 implements Runnable {
    final /* synthetic */ Radio100156 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio100156$17(Radio100156 radio100156, AudioItem audioItem) {
        this.this$0 = radio100156;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingTrack = null;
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
