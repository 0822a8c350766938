/*
 * Relays a stream-info resolver's outcome for one audio item to the radio activity: a resolved
 * result goes to showTrackInfo, and for error codes -3 and -1 the url argument is stored in
 * lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class ResolverCallback implements StreamInfoTask.Listener {
    final Radio100147 radio;
    final AudioItem item;

    ResolverCallback(Radio100147 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errCode) {
        // only these two error codes keep the returned text
        if ((errCode == -3) || (errCode == -1)) {
            this.radio.lastBadHtml = url;
        }
    }
}
