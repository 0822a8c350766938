/*
 * Runnable that closes dialog 3, clears pending state and opens dialog 2 showing only the item's
 * title and description, with artist, album, year and shoutcast fields blank.
 */
package com.ixlevan.usakentucky;

final class Radio100132$17 implements Runnable {
	
	final Radio100132 outer;
	final AudioItem item;

	Radio100132$17(Radio100132 radio, AudioItem audioitem) {
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
