/*
 * Shows the track-info dialog for one audio item without any looked-up data: the title and
 * description come from the item and every other field is blank.
 */
package com.ixlevan.usakentucky;

final class Radio100146$17 implements Runnable {
   final Radio100146 radio;
   final AudioItem item;

   Radio100146$17(Radio100146 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      // Follows the same steps as the callback given a null result, except that the pending item
      // is cleared before the fields are set.
      this.radio.pendingTrackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
