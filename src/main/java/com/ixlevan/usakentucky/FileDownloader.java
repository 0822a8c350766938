/*
 * Works through download and cancel requests one at a time on IntentService's worker thread, while
 * onStartCommand sees each request first on the main thread. A cancel puts its uri into a shared
 * concurrent set at once; the worker checks that set before starting and after every read, and
 * takes the uri out when it reaches the queued cancel itself. Every outcome is sent through result
 * or its two helpers, so listeners always get the request's uri, path and cache file name.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url to a file, one request at a time, and reports through local broadcasts:
 * DOWNLOADING when it starts, PROGRESS as bytes arrive, then DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries the request's uri, path and cache file name. The bytes go to a ".part" file
 * beside the path, which is renamed to the path once complete, so a file at the path is always
 * whole; one that is already there is kept unless the request says to overwrite it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixlevan.usakentucky.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.ixlevan.usakentucky.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.ixlevan.usakentucky.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.ixlevan.usakentucky.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.ixlevan.usakentucky.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.ixlevan.usakentucky.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlevan.usakentucky.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlevan.usakentucky.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.ixlevan.usakentucky.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlevan.usakentucky.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = "com.ixlevan.usakentucky.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlevan.usakentucky.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlevan.usakentucky.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlevan.usakentucky.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usakentucky.extra.ERROR_MESSAGE";

    /** The least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Uris whose downloads are cancelled, until their CANCEL request is reached in the queue. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL marks its uri here, on the main thread, so that it stops the running download and
     * the queued ones before it. It is queued too, and clears the mark when it is reached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the request is queued, so the mark reaches a download already in
        // progress, which a queued action alone could not.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            // Only requests for the uri queued before this cancel see the mark; two cancels for
            // one uri share one mark, so the first reached clears it for both.
            cancelled.remove(request.getStringExtra(EXTRA_FROM_URI));
        } else {
            download(request);
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // A cancelled request ends before any network use and without a DOWNLOADING broadcast.
        if (cancelled.contains(fromUri)) {
            broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, request));
            return;
        }
        // An existing file counts as complete, since only whole files are renamed to the path, so
        // no request is made and DOWNLOADED goes out at once.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(request);
            return;
        }
        broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADING, request));

        // A .part file left by an earlier attempt is overwritten, since FileOutputStream truncates
        // it.
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Allows 15 s to connect and 30 s between reads; an expired timeout throws an
            // IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other status, 206 or 304 included, becomes an ERROR such
            // as "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The type is cut at its first ';', trimmed and lower-cased, so "Text/HTML;
            // charset=utf-8" is checked as "text/html"; list entries must be lower-case types
            // without parameters to match, and no check is made when either side is missing.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, "unacceptable content type " + type);
                return;
            }
            // getContentLength is -1 when the length is unknown; clamping to 0 both reports 0 as
            // the total and turns off the length check below.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                // The clock starts here, so the first PROGRESS comes only after 500 ms of
                // downloading; a download that ends sooner sends none.
                long lastReport = SystemClock.elapsedRealtime();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk just read is
                    // dropped and at most one more blocking read passes before a cancel takes
                    // effect.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        broadcastManager.sendBroadcast(result(BROADCAST_PROGRESS, request)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                partial.delete();
                broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, request));
            } else if (total > 0 && done != total) {
                partial.delete();
                broadcastError(request, "got " + done + " of " + total + " bytes");
            } else if (!partial.renameTo(target)) {
                partial.delete();
                broadcastError(request, "cannot write " + target);
            } else {
                broadcastDownloaded(request);
            }
        } catch (IOException e) {
            // Covers connect, read and write failures alike; the message is the exception's
            // toString, its class name and text.
            partial.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the action about the request: its uri, path and cache file name. */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        // Because the broadcast carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT too, or the filter will not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The uri, path and file name are copied as they are, null when the request lacked them,
        // so listeners can match a broadcast to its request.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    /** DOWNLOADED hands back the request's autoplay flag and intent. */
    private void broadcastDownloaded(Intent request) {
        Intent intent = result(BROADCAST_DOWNLOADED, request);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        // The uri is prefixed, giving e.g. "<uri>: HTTP 404 Not Found", so the message names its
        // download on its own.
        broadcastManager.sendBroadcast(result(BROADCAST_ERROR, request)
                .putExtra(EXTRA_ERROR_MESSAGE, request.getStringExtra(EXTRA_FROM_URI) + ": " + message));
    }
}
