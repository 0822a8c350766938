/*
 * Ends a track-info lookup by closing the progress dialog, filling the activity's track-info
 * fields from the result and showing the track-info dialog. A null result leaves artist, album and
 * year blank.
 */
package com.ixlevan.usakentucky;

final class Radio100152$16 implements TrackInfoCallback {
	 final Radio100152 radio;
	 final AudioItem item;
		 Radio100152$16(final Radio100152 radio, AudioItem item) {
		     this.radio = radio;
		     this.item = item;
		 }	

         @Override
         public final void onTrackInfo(final TrackInfo info) {
              // 3 is the track info progress dialog
              radio.removeDialog(3);
              // Clearing the task and the pending item marks the lookup as finished.
              radio.trackInfoTask = null;
              radio.trackInfoTitle = item.title;
              if ( null != info ) {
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
              radio.pendingTrackItem = null;
              // 2 is the track info dialog
              radio.showDialog(2);
         }
    }
