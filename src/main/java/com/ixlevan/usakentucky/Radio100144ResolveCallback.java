package com.ixlevan.usakentucky;

/**
 * Receives the result of resolving the track info of an {@link AudioItem} 
 * for a {@link Radio100144}.
 */
final class Radio100144_ResolveCallback implements StreamInfoTask.Listener {
	final Radio100144 activity; 
	final AudioItem item;

	Radio100144_ResolveCallback(Radio100144 activity, AudioItem item) { 
		this.activity = activity;  
		this.item = item;
	} 

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int badCode) {
		// Only codes -3 and -1 keep the HTML on the activity. Other codes are ignored.
		if (badCode == -3 || badCode == -1) {
			activity.lastBadHtml = badHtml;
		}
	}
}
