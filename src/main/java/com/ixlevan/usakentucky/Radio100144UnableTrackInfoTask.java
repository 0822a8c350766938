package com.ixlevan.usakentucky;

import android.widget.Toast;

/**
 * Shows a toast saying that the track info could not be retrieved.
 * 
 * Intended to run in the UI thread context of the specified activity.
 */
final class Radio100144_UnableTrackInfoTask implements Runnable {
	final Radio100144 activity;
	
	Radio100144_UnableTrackInfoTask(Radio100144 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Toast.makeText needs a thread with a Looper, so this runs on the UI thread.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
