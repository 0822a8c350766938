package com.ixlevan.usakentucky;

final class Radio100145$15 implements StreamInfoTask.Listener {
    final Radio100145 this$0;
    final AudioItem val$item;
    
    Radio100145$15(Radio100145 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.this$0.fetchTrackInfo(this.val$item, trackInfo);
    }
    
    @Override
    public final void onError(String text, int code) {
        // Errors with any other code are dropped. Only -3 and -1 keep the returned text in
        // lastBadHtml.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = text;
        }
    }
}
