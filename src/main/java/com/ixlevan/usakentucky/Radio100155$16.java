/*
 * Callback that removes dialog 3, fills the activity's track-info fields and shows dialog 2; a
 * null result leaves artist, album and year empty, while title and description always come from
 * the captured AudioItem. It also clears metadataTask and pendingTrack and resets the scroll to
 * the top.
 */
package com.ixlevan.usakentucky;

final class Radio100155$16 implements TrackInfoCallback {
	final Radio100155 radio;
	final AudioItem audioItem;
	
	Radio100155$16(Radio100155 radio,
			AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = audioItem.title;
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
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}
