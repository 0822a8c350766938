/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the Radio100145 instance.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100145$18 implements Runnable {
    final Radio100145 radio;
    
    Radio100145$18(Radio100145 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
