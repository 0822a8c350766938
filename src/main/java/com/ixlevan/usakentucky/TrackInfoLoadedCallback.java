/*
 * Callback that copies a TrackInfo's artist, album and year onto Radio100134, along with the
 * item's title and description, then clears request state and swaps dialog 3 for dialog 2.
 */
package com.ixlevan.usakentucky;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio100134 radio;
	final AudioItem audioItem;
	
	TrackInfoLoadedCallback(Radio100134 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = audioItem.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (null == trackInfo) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} 
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
