/*
 * Forwards resolved track info for the captured item to the activity; on error codes -1 or -3 it
 * stores the failing URL in lastBadHtml, and other codes are ignored.
 */
package com.ixlevan.usakentucky;

final class Radio100137$15 implements StreamInfoTask.Listener {
	final Radio100137 radio;
	final AudioItem item;

	Radio100137$15(Radio100137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
	}
}
