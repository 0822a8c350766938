package com.ixlevan.usakentucky;

final class Radio100138$15 implements StreamInfoTask.Listener {
    final /* synthetic */ Radio100138 activity;
    final /* synthetic */ AudioItem item;

    Radio100138$15(Radio100138 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the resolver's message. Other codes leave lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
