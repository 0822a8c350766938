/*
 * Removes dialog 3 on Radio100157 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100157$18 implements Runnable {

    Radio100157$18(final Radio100157 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Radio100157 radio;
}
