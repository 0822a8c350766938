/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the radio
 * as the Context.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100143$18 implements Runnable {
    final Radio100143 radio;

    Radio100143$18(Radio100143 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
