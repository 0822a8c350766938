/*
 * Forwards a resolved TrackInfo2 for one AudioItem to the activity's showTrackInfo.
 */
package com.ixlevan.usakentucky;

final class Radio100133$15
  implements StreamInfoTask.Listener
{
  final Radio100133 radio;
  final AudioItem item;

  Radio100133$15(Radio100133 activity, AudioItem item)
  {
    this.radio = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 store the url in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = url;
  }
}
