package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100156$18 implements Runnable {
    final /* synthetic */ Radio100156 radio;

    Radio100156$18(Radio100156 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first, so it never stays up over the message.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
