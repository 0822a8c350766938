/*
 * Dismisses dialog 3 on the radio activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Radio100147 radio;

    UnableToGetInfoRunnable(Radio100147 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
