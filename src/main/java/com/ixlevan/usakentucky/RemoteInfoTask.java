/*
 * Reads the title, artist, album and year tags of a remote audio file on the AsyncTask background
 * thread. It then hands the result to the callback on the main thread, or null when the file
 * cannot be read.
 */
package com.ixlevan.usakentucky;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file on a server. Executed with the file's URL. */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource fails this way on a file it cannot reach or read.
            return null;
        } finally {
            try {
                // The finally block frees the retriever on the success path and on the failure
                // path alike; an IOException from release is only printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
