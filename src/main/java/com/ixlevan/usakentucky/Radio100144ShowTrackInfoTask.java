package com.ixlevan.usakentucky;

/**
 * Shows the track info dialog with only the item's title and description. 
 * 
 * Intended to run in the UI thread context of the specified activity.
 */
final class Radio100144_ShowTrackInfoTask implements Runnable { 
	final Radio100144 activity;
	final AudioItem item;  
	
	Radio100144_ShowTrackInfoTask(Radio100144 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, so it is not left open under dialog 2.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true; 
		activity.showDialog(2);
	}
}
