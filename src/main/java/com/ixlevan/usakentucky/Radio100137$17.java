package com.ixlevan.usakentucky;

final class Radio100137$17 implements Runnable {
	final Radio100137 radio;
	final AudioItem item;

	Radio100137$17(Radio100137 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio100137.resetTrackInfoState(radio);
		// Prepared before the fields are set, unlike the TrackInfo callback.
		Radio100137.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio100137.applyTrackInfoText(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
