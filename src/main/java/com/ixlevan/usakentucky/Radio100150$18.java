/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100150$18 implements Runnable {
	final Radio100150 outer;

	Radio100150$18(Radio100150 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
