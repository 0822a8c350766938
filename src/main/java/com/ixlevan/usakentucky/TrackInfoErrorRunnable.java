/*
 * Removes dialog 3 from the Radio100164 activity and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio100164 radio;

	TrackInfoErrorRunnable(Radio100164 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
