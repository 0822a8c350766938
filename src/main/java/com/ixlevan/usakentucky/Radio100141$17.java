package com.ixlevan.usakentucky;

final class Radio100141$17
  implements Runnable
{
  final Radio100141 radio;
  final AudioItem item;

  Radio100141$17(Radio100141 radio, AudioItem item)
  {
    this.radio = radio;

    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description; every other field is cleared. Here
   * the pending item is cleared before the fields are set.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.pendingTrackInfoTask = null;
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
