/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100149$18 implements Runnable {
	final Radio100149 radio;

	Radio100149$18(Radio100149 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
