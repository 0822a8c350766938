/*
 * Callback that closes dialog 3, clears the pending task and item, fills the outer track-info
 * fields from the item and the received info, resets the scroll position and opens dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100132$16 implements com.ixlevan.usakentucky.TrackInfoCallback {

	final Radio100132 outer;
	final AudioItem item;
	
	Radio100132$16(Radio100132 radio, AudioItem audioitem) {
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		
		// Null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
