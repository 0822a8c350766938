package com.ixlevan.usakentucky;

import android.widget.Toast;

/**
 * Tells the user on the UI thread that no track info could be fetched.
 *
 */
final class TrackInfoFailureRunnable implements Runnable {

    /**
     * the Radio100135.
     */
    final Radio100135 radio;

    /**
     * Constructor.
     *
     * @param radio the Radio100135
     */
    TrackInfoFailureRunnable(Radio100135 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // no longer showing the "loading..." dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
