/*
 * Drops dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track info field as it was.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100140ToastTask implements Runnable {

    Radio100140ToastTask(final Radio100140 radio100140) {
        this.radio100140 = radio100140;
    }

    @Override
    public final void run() {
        radio100140.removeDialog(3);
        Toast.makeText(
            radio100140,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }

    private final Radio100140 radio100140;
}
