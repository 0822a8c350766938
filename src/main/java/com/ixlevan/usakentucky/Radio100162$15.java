/*
 * Passes a stream-info lookup for one audio item back to the Radio100162 instance: a result is
 * shown for that item, and some errors record the URL.
 */
package com.ixlevan.usakentucky;

final class Radio100162$15 implements StreamInfoTask.Listener {
    final Radio100162 radio;

    Radio100162$15(Radio100162 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
        if (code == -3 || code == -1)
            radio.lastBadHtml = url;
    }

    final AudioItem item;
}
