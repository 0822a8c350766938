/*
 * Closes dialog 3, clears the pending lookup task and item, fills the activity's track-info fields
 * for one item, then shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the TrackInfo, or are empty strings when it is null. The Shoutcast
 * field is always cleared and the scroll position reset to 0.
 */
package com.ixlevan.usakentucky;

final class Radio100141$16
  implements TrackInfoCallback
{
  final Radio100141 radio;
  final AudioItem item;

  Radio100141$16(Radio100141 radio, AudioItem item)
  {
    this.radio = radio;

    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.pendingTrackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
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
    this.radio.pendingTrackInfoItem = null;
    this.radio.showDialog(2);
  }
}
