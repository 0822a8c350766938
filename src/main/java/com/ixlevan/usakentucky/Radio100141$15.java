/*
 * Passes a resolved stream lookup for one AudioItem to the activity for display; for error codes
 * -1 or -3 it records the failing URL in lastBadUrl.
 */
package com.ixlevan.usakentucky;

final class Radio100141$15
  implements StreamInfoTask.Listener
{
  final Radio100141 radio;
  final AudioItem item;

  Radio100141$15(Radio100141 radio, AudioItem item)
  {
    this.radio = radio;

    this.item = item;
  }

  @Override
  public final void onResolved(TrackInfo2 info)
  {
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadUrl = url;
  }
}
