package com.ixlevan.usakentucky;

final class Radio100132$15 implements com.ixlevan.usakentucky.StreamInfoTask.Listener {
	
	final Radio100132 outer;
	final AudioItem val$item;

	Radio100132$15(Radio100132 radio100132, AudioItem audioitem) {
		outer = radio100132;
		val$item = audioitem;
	}

	@Override
	public final void onResolved(TrackInfo2 info) {
		outer.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the string in lastBadHtml; other error codes are dropped.
		if (i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
	}
}
