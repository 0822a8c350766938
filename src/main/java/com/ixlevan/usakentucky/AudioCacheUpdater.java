/*
 * Records one finished download in a named cache file. Using the map AudioCacheService already
 * holds for that file means in-memory users and their listeners see the change as well. The entry
 * is updated in three separate calls, then the whole map is written back while its lock is held.
 * Both result broadcasts carry the key.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one (its one
 * action is SET_DOWNLOADED), as a foreground service: it takes the map registered under the file
 * name, or reads the file (a new map when there is none), marks the key downloaded at the path and
 * writes the file back. It then reports SAVED with the key, the path and the request's autoplay
 * flag and intent, or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "com.ixlevan.usakentucky.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlevan.usakentucky.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlevan.usakentucky.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlevan.usakentucky.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.ixlevan.usakentucky.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it goes to the foreground on every start. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promoted before super queues the intent, so each start enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        Intent result;
        try {
            // A registered map is used as it is, so its statusListener is told of each of the
            // three changes below.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = read(filename);
            }
            // Each call takes the map's lock on its own, so another thread may act between them;
            // the last change leaves the state DOWNLOADED.
            cacheMap.markDownloaded(key, true);
            cacheMap.putFilePath(key, path);
            cacheMap.updateState(key, CacheItem.CacheState.DOWNLOADED);
            // Held while the file is opened too, so two writers of one map take turns.
            synchronized (cacheMap) {
                // If opening or writing fails, the catch reports ERROR, but the in-memory map
                // keeps the three changes.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    cacheMap.write(out);
                } finally {
                    out.close();
                }
            }
            // Only SAVED carries the path and the autoplay data; the key is added to either result
            // after the try.
            result = new Intent(BROADCAST_SAVED);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay intent is passed on as the parcelable it arrived as, and only when the
            // request had one.
            Parcelable autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null) {
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
        } catch (IOException e) {
            result = new Intent(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The map in the cache file, or a new one when the file does not exist. */
    private AudioCacheMap read(String filename) throws IOException {
        InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            // A missing file is not an error: the new map has the default capacity and no
            // listeners, and writing it below creates the file.
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            // Closed in finally even when parsing throws; that IOException reaches onHandleIntent
            // and becomes ERROR.
            in.close();
        }
    }
}
