package com.ixlevan.usakentucky;

final class Radio100137$15 implements StreamInfoTask.Listener {
	final Radio100137 radio;
	final AudioItem item;

	Radio100137$15(Radio100137 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onResolved(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int warning) {
		// Only warning codes -3 and -1 keep the page text. Any other failure is dropped without a
		// change.
		if (warning == -3 || warning == -1) {
			radio.lastBadHtml = html;
		}
	}
}
