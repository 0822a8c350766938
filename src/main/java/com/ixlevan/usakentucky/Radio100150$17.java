/*
 * Fallback that opens dialog 2 for one AudioItem without a lookup result. It removes dialog 3,
 * clears the pending task and item, and fills the title and description from the item, with every
 * other field empty.
 */
package com.ixlevan.usakentucky;

final class Radio100150$17 implements Runnable {
	final Radio100150 outer;
	final AudioItem item;

	Radio100150$17(Radio100150 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
