package com.ixlevan.usakentucky;

// Passes loaded track info on to the activity and keeps the response of
// failed loads.
final class Radio100159$15 implements StreamInfoTask.Listener
{
    final Radio100159 owner;
    final AudioItem item;

    Radio100159$15(final Radio100159 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(final TrackInfo2 info)
    {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int code)
    {
        // Only these two codes keep the page. Any other failure leaves lastBadHtml as it was.
        if (code == -3 || code == -1)
        {
            this.owner.lastBadHtml = url;
        }
    }
}
