package com.ixlevan.usakentucky;

final class Radio100133$15
  implements StreamInfoTask.Listener
{
  final Radio100133 this$0;
  final AudioItem val$item;

  Radio100133$15(Radio100133 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code leaves it
    // unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }
}
