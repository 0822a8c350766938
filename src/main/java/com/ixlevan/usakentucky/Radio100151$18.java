/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100151$18 implements Runnable {
    final Radio100151 radio;

    Radio100151$18(Radio100151 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        // No track info fields change.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
