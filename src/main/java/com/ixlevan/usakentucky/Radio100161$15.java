/*
 * Passes a resolved stream-info result for one item to the activity for display; on error codes -3
 * or -1 it stores the failing URL in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class Radio100161$15 implements StreamInfoTask.Listener
{
	final Radio100161 radio;
	final AudioItem item;
	
	Radio100161$15( Radio100161 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved( final TrackInfo2 trackInfo )
	{
		radio.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError( String url, int code )
	{
		if ( code == -3 || code == -1 ) radio.lastBadHtml = url;
	}

}
