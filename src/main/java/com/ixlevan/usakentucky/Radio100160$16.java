/*
 * Handles track info for a stored item: closes dialog 3, clears the pending task and item, takes
 * title and description from the item and artist, album and year from the result, then shows
 * dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100160$16
  implements TrackInfoCallback
{
  final Radio100160 radio;
  final AudioItem item;

  Radio100160$16(Radio100160 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks the three fields, so no values from an earlier item stay behind.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingItem = null;
    this.radio.showDialog(2);
  }
}
