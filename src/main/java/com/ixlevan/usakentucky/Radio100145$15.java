/*
 * Listener tied to one AudioItem: a resolved stream passes its TrackInfo2 to the Radio100145
 * instance's fetchTrackInfo for that item, while error codes -3 or -1 record the URL in
 * lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100145$15 implements StreamInfoTask.Listener {
    final Radio100145 radio;
    final AudioItem item;
    
    Radio100145$15(Radio100145 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this.radio.fetchTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
