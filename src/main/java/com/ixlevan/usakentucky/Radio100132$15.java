/*
 * Receives the stream-info lookup result for one audio item: resolved info goes to the outer
 * showTrackInfo, and error codes -3 or -1 record the failing url in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100132$15 implements com.ixlevan.usakentucky.StreamInfoTask.Listener {
	
	final Radio100132 outer;
	final AudioItem item;

	Radio100132$15(Radio100132 radio, AudioItem audioitem) {
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onResolved(TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			outer.lastBadHtml = url;
		}
	}
}
