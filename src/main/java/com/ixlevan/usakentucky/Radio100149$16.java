/*
 * Callback that removes dialog 3, fills Radio100149's track-info fields from the captured item and
 * the returned TrackInfo, refreshes the views, and shows dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100149$16 implements TrackInfoCallback {
	final Radio100149 radio;
	final AudioItem item;

	Radio100149$16(Radio100149 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
