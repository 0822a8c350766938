/*
 * Runnable that swaps dialog 3 for dialog 2, filling in only the captured item's title and
 * description and blanking the other track-info fields.
 */
package com.ixlevan.usakentucky;

final class Radio100149$17 implements Runnable {
	final Radio100149 radio;
	final AudioItem item;

	Radio100149$17(Radio100149 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields
		// are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
