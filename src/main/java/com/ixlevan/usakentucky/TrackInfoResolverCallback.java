/*
 * Listener that hands a resolved TrackInfo2 to Radio100134.showTrackInfo for its item. On an error
 * with errno -3 or -1, it only records the stream in lastBadHtml.
 */
package com.ixlevan.usakentucky;

final class TrackInfoResolverCallback implements StreamInfoTask.Listener {
	
	final Radio100134 radio;
	final AudioItem audioItem;
	
	TrackInfoResolverCallback(Radio100134 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		radio.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String stream, int errno) {
		if (errno == -3 || errno == -1) {
			radio.lastBadHtml = stream;
		}
	}
}
