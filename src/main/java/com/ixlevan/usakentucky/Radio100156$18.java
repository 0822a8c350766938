package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100156$18 implements Runnable {
    final /* synthetic */ Radio100156 this$0;

    Radio100156$18(Radio100156 radio100156) {
        this.this$0 = radio100156;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it never stays up over
        // the message.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
