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
		
		radio.clearTrackInfoState();
		// Here the view is reset before the fields are filled, and artist, album and year are
		// always blank.
		radio.resetTrackInfoView();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoDisplay();
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
	
}
