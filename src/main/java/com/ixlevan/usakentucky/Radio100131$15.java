/*
 * Forwards resolved stream info for the captured item to the radio's showTrackInfo.
 */
package com.ixlevan.usakentucky;

final class Radio100131$15 implements StreamInfoTask.Listener {
    final Radio100131 radio;
    final AudioItem item;

    Radio100131$15(final Radio100131 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResolved(final TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public void onError(final String url, final int code) {
        // For error codes -3 or -1 it records the URL in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
