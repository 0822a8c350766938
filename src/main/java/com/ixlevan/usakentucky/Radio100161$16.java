/*
 * Handles a finished track-info lookup: it removes dialog 3, clears the task, fills the activity's
 * track-info fields from the item and the result, with blank artist, album and year when the
 * result is null, and then shows dialog 2.
 */
package com.ixlevan.usakentucky;

final class Radio100161$16 implements TrackInfoCallback
{
	final Radio100161 radio;
	final AudioItem item;
	
	Radio100161$16( Radio100161 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if ( trackInfo != null )
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset before showingTrackInfo is set and the pending item cleared.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;

		radio.showDialog(2);
	}
}
