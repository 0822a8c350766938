package com.ixlevan.usakentucky;

final class Radio100158$16 implements TrackInfoCallback {

	final Radio100158 radio;
	final AudioItem item;
	
	Radio100158$16(final Radio100158 radio,final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Clears old fields before assigning the new ones, and assigns them before
	 * refreshTrackInfoViews so the views show this item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		Radio100158.resetTrackInfoFields(radio);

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

		Radio100158.refreshTrackInfoViews(radio);

		radio.showingTrackInfo = true;

		Radio100158.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
