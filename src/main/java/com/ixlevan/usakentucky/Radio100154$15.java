package com.ixlevan.usakentucky;

final class Radio100154$15 implements StreamInfoTask.Listener
{
  final Radio100154 outer;
  final AudioItem item;

  Radio100154$15(Radio100154 radio, AudioItem audioitem)
  {
    super();
    outer = radio;
    item = audioitem;
  }

  // Provides resolved track information
  @Override
  public final void onResolved(TrackInfo2 trackinfo)
  {
    outer.showTrackInfoDialog(item, trackinfo);
  }

  // Called when resolution fails; keeps the returned text for some codes
  @Override
  public final void onError(String url, int code)
  {
    // Only failure codes -3 and -1 keep the returned text. Any other code is ignored.
    if (code == -3 || code == -1)
    {
      // The text replaces whatever an earlier failure stored.
      outer.lastBadHtml = url;
    }
  }
}
