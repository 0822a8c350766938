/*
 * Loads a saved audio cache map on the IntentService worker thread, one request at a time. The map
 * is parsed with the default cache size as its capacity and registered with AudioCacheService. The
 * outcome goes out as a local broadcast, so the listener can use the echoed MERGE_AND_DELETE flag
 * to decide what to do next.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into an AudioCacheMap and registers it with
 * AudioCacheService under the file's name, then reports LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.ixlevan.usakentucky.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ixlevan.usakentucky.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlevan.usakentucky.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // FileNotFoundException is caught before the general IOException, so a missing file is
            // reported apart from a read failure; AudioCacheMap.read rethrows bad JSON as
            // IOException, which ends up as ERROR.
            InputStream in = openFileInput(filename);
            try {
                AudioCacheService.registerCacheMap(filename,
                        AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
            } finally {
                // Closed in finally, so the stream is released even when parsing throws.
                in.close();
            }
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // Every result carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is copied from the request unchanged, false when the request had none; this
        // service never acts on it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
