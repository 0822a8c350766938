package com.ixlevan.usakentucky;

/**
 * Holds the activity and the audio item for one resolve request.
 */
final class Radio100162$15 implements StreamInfoTask.Listener {
    final Radio100162 radio;

    Radio100162$15(Radio100162 this$0, AudioItem audioItem) {
        radio = this$0;
        val$a = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2) {
        radio.showTrackInfo(val$a, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message; other failures leave lastBadHtml unchanged.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final AudioItem val$a;
}
