package com.ixlevan.usakentucky;

final class Radio100132$17 implements Runnable {
	
	final Radio100132 outer;
	final AudioItem val$item;

	Radio100132$17(Radio100132 radio100132, AudioItem audioitem) {
		outer = radio100132;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
