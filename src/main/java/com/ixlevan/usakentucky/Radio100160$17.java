/*
 * Shows an item's details without any track lookup: closes dialog 3, clears the pending task and
 * item, fills title and description from the item, blanks the other fields and shows dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100160$17
  implements Runnable
{
  final Radio100160 radio;
  final AudioItem item;

  Radio100160$17(Radio100160 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    // The pending task and item are both cleared before any field is set.
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // Empty strings replace any values left from an earlier item.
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
