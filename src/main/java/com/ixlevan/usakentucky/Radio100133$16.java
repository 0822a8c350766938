/*
 * Turns the result of a track-info lookup for one AudioItem into the activity's track-info fields,
 * then removes dialog 3 and shows dialog 2. The title and description always come from the item.
 * Artist, album and year come from the result, or become empty strings when the result is null.
 */
package com.ixlevan.usakentucky;

final class Radio100133$16
  implements TrackInfoCallback
{
  final Radio100133 radio;
  final AudioItem item;

  Radio100133$16(Radio100133 activity, AudioItem item)
  {
    this.radio = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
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
    // The shoutcast field is cleared in both cases.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoItem = null;
    this.radio.showDialog(2);
  }
}
