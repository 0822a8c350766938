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
		Radio100134.resetTrackInfo(radio);
		Radio100134.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio100134.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
