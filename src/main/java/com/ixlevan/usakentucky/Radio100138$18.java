package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100138$18 implements Runnable {
    final /* synthetic */ Radio100138 activity;

    Radio100138$18(Radio100138 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed, then a long toast reports the failure.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
