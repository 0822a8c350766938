/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100155$18 implements Runnable {
	final Radio100155 radio;
	
	Radio100155$18(Radio100155 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
