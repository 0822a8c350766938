/*
 * Listens for a stream-info lookup on one AudioItem. A resolved result goes to the radio's
 * showTrackInfo. Error codes -3 and -1 store the URL in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100151$15 implements StreamInfoTask.Listener {
    final Radio100151 radio;
    final AudioItem item;

    Radio100151$15(Radio100151 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // All other error codes are ignored, leaving lastBadHtml unchanged.
        if (code == -3
                || code == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
