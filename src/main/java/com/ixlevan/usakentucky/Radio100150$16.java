/*
 * Callback that copies one TrackInfo lookup for an AudioItem into the outer object's track-info
 * fields, then removes dialog 3 and shows dialog 2. A null result still opens the dialog, with
 * artist, album and year set to empty strings.
 */
package com.ixlevan.usakentucky;

final class Radio100150$16 implements TrackInfoCallback {
	final Radio100150 outer;
	final AudioItem item;

	Radio100150$16(Radio100150 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		// Title and description always come from the item, whether or not the lookup returned
		// anything.
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoItem = null;
		this.outer.showDialog(2);
	}
}
