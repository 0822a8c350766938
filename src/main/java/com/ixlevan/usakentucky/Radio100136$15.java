/*
 * Passes a resolved track lookup with the stored item to Radio100136.showTrackInfo, and on some
 * failures remembers the failing url.
 */
package com.ixlevan.usakentucky;

/** Receives the result of a track lookup for an AudioItem. */
final class Radio100136$15 implements StreamInfoTask.Listener {
    final Radio100136 radio;
    final AudioItem item;

    Radio100136$15(Radio100136 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 titleLookup) {
        this.radio.showTrackInfo(this.item, titleLookup);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
