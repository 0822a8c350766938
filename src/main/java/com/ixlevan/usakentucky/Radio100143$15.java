/*
 * Passes a resolved stream result to the radio to show for its item; error codes -3 and -1 record
 * the failing url in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100143$15 implements StreamInfoTask.Listener {
    final Radio100143 radio;
    final AudioItem item;

    Radio100143$15(Radio100143 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3)
                || (code == -1)) {
            radio.lastBadHtml = url;
        }
    }
}
