/*
 * Receives the result of a StreamInfoTask for one item: resolved info goes to radio.showTrackInfo,
 * and an error with code -3 or -1 records the URL in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100163$15 implements StreamInfoTask.Listener {
    final Radio100163 radio;
    final AudioItem item;

    Radio100163$15(final Radio100163 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = url;
        }
    }
}
