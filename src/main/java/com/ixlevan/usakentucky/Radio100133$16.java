package com.ixlevan.usakentucky;

final class Radio100133$16
  implements TrackInfoCallback
{
  final Radio100133 this$0;
  final AudioItem val$item;

  Radio100133$16(Radio100133 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result blanks artist, album and year so values from an earlier track are not shown.
    // Title and description always come from the item.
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
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
