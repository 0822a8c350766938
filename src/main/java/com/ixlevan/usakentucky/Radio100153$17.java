/*
 * Shows the track info panel without any lookup result. It removes dialog 3, clears the task and
 * pending track, and blanks the artist, album, year and shoutcast fields. Title and description
 * come from the captured item, then dialog 2 is shown.
 */
package com.ixlevan.usakentucky;

final class Radio100153$17 implements Runnable {
	private final AudioItem item;

	Radio100153$17(Radio100153 radio, AudioItem audioitem) {
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Radio100153 owner;
}
