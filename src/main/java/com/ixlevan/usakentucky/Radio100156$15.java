package com.ixlevan.usakentucky;

/**
 * Listener for a StreamInfoTask request about the one AudioItem captured at creation.
 */
final class Radio100156$15 implements StreamInfoTask.Listener {
    final /* synthetic */ Radio100156 radio;
    final /* synthetic */ AudioItem item;

    Radio100156$15(Radio100156 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two status codes record the message as lastFailedUrl; other errors are
        // ignored.
        if (code == -3 || code == -1) {
            this.radio.lastFailedUrl = url;
        }
    }
}
