package com.ixlevan.usakentucky;

/**
 * Callback for a StreamInfoTask lookup of one item, which shows its track info dialog once
 * resolved.
 */
final class Radio100158$15 implements StreamInfoTask.Listener {

	final Radio100158 radio;
	final AudioItem item;
	
	Radio100158$15(final Radio100158 radio,
			       final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 info) {
		radio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the returned HTML. Other error codes are ignored.
		if (code == -3
				|| code == -1)
			radio.lastBadHtml = url;
	}
}
