package com.ixlevan.usakentucky;

/**
 * Fills the track info fields from the lookup result and item, then shows dialog 2.
 */
final class Radio100160$16
  implements TrackInfoCallback
{
  final Radio100160 this$0;
  final AudioItem item;

  Radio100160$16(Radio100160 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.trackInfoTitle = this.item.title;
    // Without a result, the fields are blanked so values from an earlier track never show.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared here. Title and description always come from the item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog(2) so the flag is already true while the dialog is built.
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
