package com.ixlevan.usakentucky;

// Shows the track info dialog without additional track info
final class Radio100154$17 implements Runnable
{

  /**
   * Used when no track info lookup is made.
   */
  Radio100154$17(Radio100154 radio, AudioItem audioitem)
  {
    super();
    outer = radio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    // Unlike the track-info callback, the pending item is cleared here before the fields are set.
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // All info fields except title and description are blank on this path.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Radio100154 outer;
  final AudioItem item;
}
