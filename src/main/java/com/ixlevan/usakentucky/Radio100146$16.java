/*
 * Receives looked-up track info for one audio item, copies it into the activity's track-info
 * fields, and then replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100146$16 implements TrackInfoCallback {
   final Radio100146 radio;
   final AudioItem item;

   Radio100146$16(Radio100146 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with a blank artist, album and year, while the title
      // and description always come from the item.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The scroll position is reset to the top for each newly shown item.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackInfoItem = null;
      this.radio.showDialog(2);
   }
}
