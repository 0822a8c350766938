/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100131$18 implements Runnable {
    final Radio100131 radio;

    Radio100131$18(final Radio100131 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
