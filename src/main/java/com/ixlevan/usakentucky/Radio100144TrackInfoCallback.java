package com.ixlevan.usakentucky;

/**
 * Implements the {@link TrackInfoCallback} specification, filling in the track 
 * info of a {@link Radio100144} and showing its track info dialog.
 */
final class Radio100144_TrackInfoCallback implements TrackInfoCallback {
	final Radio100144 activity; 
	final AudioItem item;

	Radio100144_TrackInfoCallback(Radio100144 activity, AudioItem item) { 
		this.activity = activity;  
		this.item = item;
	} 

	@Override
	public final void onTrackInfo(TrackInfo info) { 
		// Dialog 3 is removed first, so it is never left showing under dialog 2.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year blank, not showing stale values.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else { 
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(2);
	}
}
