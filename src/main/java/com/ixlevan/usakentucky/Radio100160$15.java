/*
 * Passes a stream lookup result to the activity: a resolved track is shown for the stored item,
 * and error codes -3 or -1 store the failing URL.
 */
package com.ixlevan.usakentucky;

final class Radio100160$15
  implements StreamInfoTask.Listener
{
  final Radio100160 radio;
  final AudioItem item;

  Radio100160$15(Radio100160 radio, AudioItem item)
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
  public final void onError(String url, int errorCode)
  {
    // Other error codes leave lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = url;
  }
}
