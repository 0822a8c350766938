/*
 * Listener that a StreamInfoTask calls back for one AudioItem. A resolved result is shown as track
 * info for that item, and errors with codes -3 or -1 store the URL in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100150$15 implements StreamInfoTask.Listener {
	final Radio100150 outer;
	final AudioItem item;

	Radio100150$15(Radio100150 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;		
	}

	@Override
	public final void onResolved(TrackInfo2 result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = url;
		}
	}
}
