/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100136$18 implements Runnable {
    final Radio100136 radio;

    Radio100136$18(Radio100136 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
