/*
 * Listens for a stream-info lookup on one audio item: a resolved result is shown on the activity,
 * and some errors record the URL that failed.
 */
package com.ixlevan.usakentucky;

final class Radio100146$15 implements StreamInfoTask.Listener {
   final Radio100146 radio;
   final AudioItem item;

   Radio100146$15(Radio100146 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResolved(TrackInfo2 trackInfo) {
      this.radio.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = url;
      }

   }
}
