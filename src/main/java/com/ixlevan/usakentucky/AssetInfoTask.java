/*
 * Reads one asset's tags on the task's worker thread and passes the TrackInfo, or null when
 * reading fails, to the callback on the main thread.
 */
package com.ixlevan.usakentucky;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file. Executed with the file's descriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; try-with-resources closes it whether reading succeeds
        // or not, and the finally block then releases the retriever.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            // setDataSource fails with a RuntimeException on a file it cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Null reaches the callback too, so the callback has to treat null as a failed read.
        callback.onTrackInfo(info);
    }
}
