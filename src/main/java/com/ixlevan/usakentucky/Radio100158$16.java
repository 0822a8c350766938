package com.ixlevan.usakentucky;

final class Radio100158$16 implements TrackInfoCallback {

	final Radio100158 radio;
	final AudioItem item;
	
	Radio100158$16(final Radio100158 radio,final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Clears the pending task before assigning the new fields, and resets the scroll position
	 * after them so the dialog shows this item from the top.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.infoTask = null;

		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}
