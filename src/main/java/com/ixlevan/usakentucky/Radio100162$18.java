/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100162$18 implements Runnable {
    final Radio100162 radio;

    Radio100162$18(Radio100162 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
