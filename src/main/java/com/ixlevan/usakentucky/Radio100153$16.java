/*
 * Handles a completed track-info lookup. It removes dialog 3, clears the owner's task and pending
 * track, and fills the artist, album and year fields from the result, or blanks them when the
 * result is null. Title and description come from the captured item; then the scroll is reset and
 * dialog 2 is shown.
 */
package com.ixlevan.usakentucky;

final class Radio100153$16 implements TrackInfoCallback {
	private final AudioItem item;

	Radio100153$16(Radio100153 radio, AudioItem audioitem) {
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}

	private final Radio100153 owner;
}
