/*
 * Stream-info listener bound to one radio and item that passes a resolved track to
 * prepareTrackInfo for that item, and on error code -3 or -1 records the URL in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100139$15 implements StreamInfoTask.Listener {
    final Radio100139 radio;
    final AudioItem item;

    Radio100139$15(final Radio100139 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 track) {
        this.radio.prepareTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = url;
        }

    }
}
