/*
 * Passes a StreamInfoTask result to the radio: a resolved track is shown with the stored item, and
 * error codes -3 and -1 record the URL in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100148$15 implements StreamInfoTask.Listener {
    final Radio100148 radio;
    final AudioItem item;

    Radio100148$15(Radio100148 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3) || (code == -1)) {
            radio.lastBadHtml = url;
        }
    }
}
