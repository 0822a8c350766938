/*
 * Run on the owner, it closes dialog 3, clears the current task and pending item, and fills the
 * owner's track-info fields from the item's title and description only, leaving the other fields
 * blank and the scroll at the top. It then shows dialog 2.
 */
package com.ixlevan.usakentucky;

// Shows the Track Info popup with only the item's own title and description.
final class Radio100159$17 implements Runnable
{
    final Radio100159 owner;
    final AudioItem item;

    Radio100159$17(final Radio100159 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
