package com.ixlevan.usakentucky;

final class Radio100131$15 implements StreamInfoTask.Listener {
    final Radio100131 radio;
    final AudioItem val$item;

    Radio100131$15(final Radio100131 radio100131, final AudioItem val$item) {
        this.radio = radio100131;
        this.val$item = val$item;
    }

    @Override
    public void onResolved(final TrackInfo2 trackInfo2) {
        this.radio.showTrackInfo(this.val$item, trackInfo2);
    }

    @Override
    public void onError(final String cacheResponse, final int statusCode) {
        // Only status codes -3 and -1 keep the response in lastBadHtml. Other failures are
        // dropped.
        if (statusCode == -3 || statusCode == -1) {
            this.radio.lastBadHtml = cacheResponse;
        }
    }
}
