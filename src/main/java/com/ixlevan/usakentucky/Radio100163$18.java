/*
 * Removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100163$18 implements Runnable {
    final Radio100163 radio;

    Radio100163$18(final Radio100163 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
