/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.ixlevan.usakentucky;

import android.widget.Toast;

final class Radio100153$18 implements Runnable {
	Radio100153$18(Radio100153 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	private final Radio100153 owner;
}
