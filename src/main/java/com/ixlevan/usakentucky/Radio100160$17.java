package com.ixlevan.usakentucky;

/**
 * Fills the same fields as the lookup callback without any lookup, so only title and description
 * carry values.
 */
final class Radio100160$17
  implements Runnable
{
  final Radio100160 this$0;
  final AudioItem item;

  Radio100160$17(Radio100160 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    // The pending task and item are both cleared before any field is set.
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
