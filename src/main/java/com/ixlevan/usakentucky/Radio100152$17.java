/*
 * Ends a track-info lookup without a result: it closes the progress dialog, clears the task and
 * pending item, and shows the track-info dialog with only the item's title and description.
 */
package com.ixlevan.usakentucky;

final class Radio100152$17 implements Runnable {
	 final Radio100152 radio;
	 final AudioItem item;
		 Radio100152$17(final Radio100152 radio, AudioItem item) {
		     this.radio = radio;
		     this.item = item;
		 }	

    @Override
    public final void run() {
 		radio.removeDialog(3);
 		radio.trackInfoTask = null;
 		radio.pendingTrackItem = null;
 		radio.trackInfoTitle = item.title;
 		radio.trackInfoArtist = "";
 		radio.trackInfoAlbum = "";
 		radio.trackInfoYear = "";
 		radio.trackInfoShoutcast = "";
 		radio.trackInfoDescription = item.description;
 		radio.trackInfoScrollY = 0;
 		radio.showingTrackInfo = true;
 		radio.showDialog(2);
 	}
}
