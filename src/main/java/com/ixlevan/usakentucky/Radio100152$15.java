/*
 * Listener for a StreamInfoTask on one AudioItem: it forwards a resolved result with that item to
 * the activity and records the URL on some errors.
 */
package com.ixlevan.usakentucky;

final class Radio100152$15 implements StreamInfoTask.Listener {
final Radio100152 radio;
final AudioItem item;
	 Radio100152$15(final Radio100152 radio, AudioItem item) {
	     this.radio = radio;
	     this.item = item;
	 }	

    @Override
    public final void onResolved(TrackInfo2 info) {
    	radio.onTrackInfoResult(item, info);
    }

    @Override
    public final void onError(java.lang.String url, int code) {
        // Only codes -3 and -1 store the URL in lastBadHtml; other codes are dropped.
        if (code == -3 || code == -1) {
       		radio.lastBadHtml = url;
        }
    }
}
