/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast left empty. It then clears the pending task and item, removes dialog 3 and shows
 * dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100133$17
  implements Runnable
{
  final Radio100133 radio;
  final AudioItem item;

  Radio100133$17(Radio100133 activity, AudioItem item)
  {
    this.radio = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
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
