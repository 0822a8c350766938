package com.ixlevan.usakentucky;

final class Radio100137$16 implements TrackInfoCallback {
	final Radio100137 radio;
	final AudioItem item;

	Radio100137$16(Radio100137 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio100137.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio100137.applyTrackInfoText(radio);
		radio.showingTrackInfo = true;
		// Fields are filled before the dialog is prepared and shown.
		Radio100137.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
