package com.ixlevan.usakentucky;

/**
 * Listener for a StreamInfoTask request about the one AudioItem captured at creation.
 */
final class Radio100156$15 implements StreamInfoTask.Listener {
    final /* synthetic */ Radio100156 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio100156$15(Radio100156 radio100156, AudioItem audioItem) {
        this.this$0 = radio100156;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String message, int status) {
        // Only these two status codes record the message as lastFailedUrl; other errors are
        // ignored.
        if (status == -3 || status == -1) {
            this.this$0.lastFailedUrl = message;
        }
    }
}
