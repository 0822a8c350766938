/*
 * Passes resolved TrackInfo2 to the activity's showTrackInfoDialog for the stored item.
 */
package com.ixlevan.usakentucky;

final class TrackInfoResolveCallback implements StreamInfoTask.Listener {
    final Radio100164 radio;
    final AudioItem item;

    TrackInfoResolveCallback(Radio100164 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        radio.showTrackInfoDialog(item, info);
    }

    // Keeps the returned HTML for the error codes -3 and -1
    @Override
    public final void onError(String url, int err) {
        // Any other error code is dropped without effect, and no dialog opens on any error.
        if ((err == -3) || (err == -1)) {
            radio.lastBadHtml = url;
        }
    }
}
