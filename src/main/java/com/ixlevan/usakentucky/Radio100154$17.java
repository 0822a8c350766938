package com.ixlevan.usakentucky;

// Shows the track info dialog without additional track info
final class Radio100154$17 implements Runnable
{

  /**
   * Used when no track info lookup is made.
   */
  Radio100154$17(Radio100154 radio100154, AudioItem audioitem)
  {
    super();
    outer = radio100154;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Radio100154.access$5200(outer);
    // Unlike the track-info callback, access$5400 is called here before the fields are set.
    Radio100154.access$5400(outer);
    outer.trackInfoTitle = item.title;
    // All info fields except title and description are blank on this path.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio100154.access$5000(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Radio100154 outer;
  final AudioItem item;
}
