/*
 * Writes one registered audio cache map back to its private file. Each start is promoted to the
 * foreground with the shared saving notification. The worker then looks up the map by file name,
 * writes it as JSON and broadcasts the result locally.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that file of the app's
 * files, as a foreground service, then reports SAVED, or ERROR when there is no such map or the
 * write fails, with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.ixlevan.usakentucky.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes to the foreground on every start. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, which only queues the intent for the worker, so every start is
        // promoted at once even while earlier requests are still being handled.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of a worker that writes a cache file. */
    static Notification savingNotification(Context context) {
        // Shared with AudioCacheUpdater; it posts on the "audio_cache" channel with a stock sync
        // icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so an unknown file name and a failed write both fall through to the
        // same report.
        String action = BROADCAST_ERROR;
        if (cacheMap != null) {
            try {
                // Held while the file is opened too, so two writers of one map take turns.
                synchronized (cacheMap) {
                    // MODE_PRIVATE replaces the file's old contents, so the file holds one whole
                    // snapshot; holding the map's lock also blocks its synchronized mutators for
                    // the whole write.
                    OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                    try {
                        cacheMap.write(out);
                    } finally {
                        out.close();
                    }
                }
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
