/*
 * Removes dialog 3, copies the item's title and description plus the result's artist, album and
 * year into the activity's track-info fields, using empty strings when the result is null, resets
 * the scroll, then shows dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100137$16 implements TrackInfoCallback {
	final Radio100137 radio;
	final AudioItem item;

	Radio100137$16(Radio100137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Fields are filled before the dialog is shown.
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
