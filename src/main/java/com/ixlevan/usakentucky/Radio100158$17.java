package com.ixlevan.usakentucky;

final class Radio100158$17 implements Runnable {

	final Radio100158 radio;
	final AudioItem item;
	
	Radio100158$17(final Radio100158 radio,final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio100158.resetTrackInfoFields(radio);
		Radio100158.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio100158.refreshTrackInfoViews(radio);

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
