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
  public final void onResolved(TrackInfo2 paramTrackInfo2)
  {
    this.radio.showTrackInfo(this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the URL in lastBadUrl. Other errors are ignored here.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadUrl = paramString;
  }
}
