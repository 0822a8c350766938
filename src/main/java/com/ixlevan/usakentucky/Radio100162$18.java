package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100162$18 implements Runnable {
    final Radio100162 radio;

    Radio100162$18(Radio100162 this$0) {
        radio = this$0;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
