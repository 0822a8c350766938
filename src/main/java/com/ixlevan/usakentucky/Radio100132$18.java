/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100132$18 implements Runnable {

	final Radio100132 outer;
	
	Radio100132$18(Radio100132 radio) {
		outer = radio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, com.ixlevan.usakentucky.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
