/*
 * Runnable that sets Radio100134's track-info fields to the item's title and description, empties
 * every other field, clears the pending request state and resets the scroll, then removes dialog 3
 * and shows dialog 2.
 */
package com.ixlevan.usakentucky;

final class ClearTrackInfoTask implements Runnable {
	
	final Radio100134 radio;
	final AudioItem audioItem;
	
	ClearTrackInfoTask(Radio100134 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
