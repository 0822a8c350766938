/*
 * Handles a StreamInfoTask result for one AudioItem: a resolved TrackInfo2 goes to
 * Radio100157.showTrackInfo, and error codes -3 or -1 record the playlist URL in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100157$15 implements StreamInfoTask.Listener {

    Radio100157$15(final Radio100157 radio, final AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(final String playlistUrl, final int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = playlistUrl;
        }
    }

    final Radio100157 radio;

    final AudioItem audioItem;
}
