package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100145$18 implements Runnable {
    final Radio100145 this$0;
    
    Radio100145$18(Radio100145 this$0) {
        this.this$0 = this$0;
    }
    
    /**
     * Gives up on track info by closing dialog 3 and showing a long toast.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
