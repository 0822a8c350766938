/*
 * Stream-info listener for one AudioItem: when info resolves it hands it to
 * Radio100149.showTrackInfo, and on error codes -3 or -1 it records the failing url in
 * lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100149$15 implements StreamInfoTask.Listener {
	final Radio100149 radio;
	final AudioItem item;

	Radio100149$15(Radio100149 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
	}
}
