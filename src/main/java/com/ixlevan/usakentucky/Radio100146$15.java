package com.ixlevan.usakentucky;

final class Radio100146$15 implements TrackInfo2Lookup.ResultListener {
   final Radio100146 radio;
   final AudioItem item;

   Radio100146$15(Radio100146 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      // A successful result is forwarded to the activity together with the item it belongs to.
      Radio100146.access$3100(this.radio, this.item, trackInfo);
   }

   @Override
   public final void onError(String text, int code) {
      // Only codes -3 and -1 keep the text. Every other error is dropped.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = text;
      }

   }
}
