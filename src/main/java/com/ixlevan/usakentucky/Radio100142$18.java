/*
 * Runnable that removes dialog 3 from the owning Radio100142 and shows the
 * unable_to_get_track_info string as a long toast; it sets no track fields.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

    final class Radio100142$18 implements Runnable {
        final Radio100142 radio;

        Radio100142$18(Radio100142 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
