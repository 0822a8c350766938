/*
 * Forwards a resolved stream lookup to showTrackInfo for the audio item it was created with.
 */
package com.ixlevan.usakentucky;

final class Radio100140TrackResolveCallback implements StreamInfoTask.Listener {

    Radio100140TrackResolveCallback(
        final Radio100140 radio100140,
        final AudioItem audioItem
    ) {
        this.radio100140 = radio100140;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(final TrackInfo2 track_info2) {
        radio100140.showTrackInfo(audioItem,track_info2);
    }

    @Override
    public final void onError(
        final String html,
        final int error_code
    ) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored.
        if ((error_code==-3)
            ||(error_code==-1)) {
            radio100140.lastBadHtml = html;
        }
    }

    private final AudioItem audioItem;
    private final Radio100140 radio100140;
}
