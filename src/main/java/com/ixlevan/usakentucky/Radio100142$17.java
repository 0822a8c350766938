/*
 * Runnable that shows dialog 2 with only the item's title and description and blanks every
 * metadata field, after removing dialog 3 and clearing the metadata task and pending item. It
 * leaves the same state as Radio100142$16 given null metadata, but clears pendingItem before
 * setting the fields.
 */
package com.ixlevan.usakentucky;

    final class Radio100142$17 implements Runnable {
        final Radio100142 radio;
        final AudioItem item;

        Radio100142$17(Radio100142 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.metadataTask = null;
            this.radio.pendingItem = null;
            this.radio.trackTitle = this.item.title;
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
            this.radio.trackShoutcast = "";
            this.radio.trackDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }
