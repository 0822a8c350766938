package com.ixlevan.usakentucky;

// Passes loaded track info on to the activity and keeps the response of
// failed loads.
final class Radio100159$15 implements MediaResolver.Callback
{
    final Radio100159 owner;
    final AudioItem item;

    Radio100159$15(final Radio100159 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackInfo2 info)
    {
        Radio100159.access$3100(this.owner, this.item, info);
    }

    @Override
    public final void onLoadError(final String html, final int status)
    {
        // Only these two codes keep the page. Any other failure leaves lastBadHtml as it was.
        if (status == -3 || status == -1)
        {
            this.owner.lastBadHtml = html;
        }
    }
}
