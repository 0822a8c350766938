package com.ixlevan.usakentucky;

final class Radio100161$17 implements Runnable
{
	final Radio100161 radio;
	final AudioItem item;
	
	Radio100161$17( Radio100161 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same result as the TrackInfoCallback path, but without lookup data.
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled, and artist, album and
		// year are always blank.
		radio.pendingTrackItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
	
}
