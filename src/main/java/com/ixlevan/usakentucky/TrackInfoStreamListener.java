package com.ixlevan.usakentucky;

/**
 * Listens for track info.
 */
final class TrackInfoStreamListener implements StreamInfoTask.Listener {

    /**
     * the Radio100135 that uses this TrackInfoStreamListener.
     */
    final Radio100135 radio;

    /**
     * the AudioItem whose TrackInfo we are loading.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param radio    the Radio100135 that uses this TrackInfoStreamListener
     * @param item the AudioItem whose TrackInfo we are loading
     */
    TrackInfoStreamListener(Radio100135 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Notifies this ResultListener that the TrackInfo2 was loaded.
     *
     * @param info describes currently playing track
     */
    @Override
    public final void onResolved(TrackInfo2 info) {
        // Display is delegated entirely to Radio100135, together with the item this listener was
        // created for.
        radio.showTrackInfo(item, info);
    }

    /**
     * Notifies this ResultListener that the specified task has failed.
     *
     * @param text text received by the task, if any
     * @param responseCode code describing the failure
     */
    @Override
    public final void onError(String text, int responseCode) {
        // keep the received text only for these failure codes
        if ((responseCode == -3) ||
                (responseCode == -1)) {
            // Other failure codes leave the previously kept text unchanged. The text may be null.
            radio.lastBadHtml = text;
        }
    }
}
