/*
 * Runnable that shows the same track-info dialog using only the AudioItem's title and description,
 * blanking artist, album, year and shoutcast fields and clearing the pending track and metadata
 * task.
 */
package com.ixlevan.usakentucky;

final class Radio100155$17 implements Runnable {
	final Radio100155 radio;
	final AudioItem audioItem;
	
	Radio100155$17(Radio100155 radio,
			AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingTrack = null;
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
