package com.ixlevan.usakentucky;

// Fills in the track info and shows it in the Track Info popup once it has loaded.
final class Radio100159$16 implements TrackInfoCallback
{
    final Radio100159 owner;
    final AudioItem item;

    Radio100159$16(final Radio100159 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.trackInfoTitle = this.item.title;

        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        // (Show just the track description instead)
        {
            // Blanked so that values from a track shown earlier don't carry over into this popup.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared here, whether or not info arrived, while the description always comes
        // from the item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
