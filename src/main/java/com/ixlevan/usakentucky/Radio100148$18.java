/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100148$18 implements Runnable {
    final Radio100148 radio;

    Radio100148$18(Radio100148 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
