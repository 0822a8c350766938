package com.ixlevan.usakentucky;

/**
 * StreamInfoTask listener that passes the resolved track for the captured item back to the owner.
 */
final class Radio100153$15 implements StreamInfoTask.Listener {
	private final AudioItem item;

	Radio100153$15(Radio100153 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only status codes -3 and -1 store the string as lastInfoUrl. All other codes are
		// ignored.
		if (code != -3 && code != -1) {
			return;
		} else {
			owner.lastInfoUrl = url;
			return;
		}
	}
	
	private final Radio100153 owner;
}
