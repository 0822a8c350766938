/*
 * Listener for one item's stream lookup that passes resolved track info to its Radio100142 to
 * show, and keeps the URL for two specific error codes.
 */
package com.ixlevan.usakentucky;

    final class Radio100142$15 implements StreamInfoTask.Listener {
        final Radio100142 radio;
        final AudioItem item;

        Radio100142$15(Radio100142 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 trackInfo) {
            this.radio.showTrackInfo(this.item, trackInfo);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only codes -3 and -1 record the URL in lastBadHtml; all other codes are ignored.
            if (errorCode == -3 || errorCode == -1) {
                this.radio.lastBadHtml = url;
            }
        }
    }
