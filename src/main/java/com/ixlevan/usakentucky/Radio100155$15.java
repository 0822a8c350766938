/*
 * Listener that hands a resolved stream's track info to Radio100155.showTrackInfo for the captured
 * item; on error codes -3 or -1 it stores the url in lastTrackHtml, other codes are ignored.
 */
package com.ixlevan.usakentucky;

final class Radio100155$15 implements StreamInfoTask.Listener {
	final Radio100155 radio;
	final AudioItem audioItem;
	
	Radio100155$15(Radio100155 radio,
			AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) { radio.showTrackInfo(audioItem, trackInfo); }
	
	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			radio.lastTrackHtml = url;
		}
	}
}
