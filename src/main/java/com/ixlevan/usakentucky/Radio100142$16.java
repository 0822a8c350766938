/*
 * Callback that fills the owning Radio100142's track fields from the item and the optional
 * metadata, clears the metadata task and pending item, and then shows dialog 2 after removing
 * dialog 3.
 */
package com.ixlevan.usakentucky;

    final class Radio100142$16 implements TrackInfoCallback {
        final Radio100142 radio;
        final AudioItem item;

        Radio100142$16(Radio100142 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            this.radio.metadataTask = null;
            this.radio.trackTitle = this.item.title;
            // Null metadata blanks artist, album and year, so values from an earlier track are not
            // shown.
            if (trackInfo != null) {
                this.radio.trackArtist = trackInfo.artist;
                this.radio.trackAlbum = trackInfo.album;
                this.radio.trackYear = trackInfo.year;
            } else {
                this.radio.trackArtist = "";
                this.radio.trackAlbum = "";
                this.radio.trackYear = "";
            }
            // The shoutcast field is always blanked and the scroll offset reset to 0, so the
            // dialog opens at the top with no stream data.
            this.radio.trackShoutcast = "";
            this.radio.trackDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.pendingItem = null;
            this.radio.showDialog(2);
        }
    }
