/*
 * Shows the track info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast blanked. It first removes dialog 3 and clears the pending info task
 * and track.
 */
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

		radio.infoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Resetting the scroll position makes dialog 2 open at the top for this item.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
