package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A custom {@link IntentService} which loads or saves a local playlist file,
 * or expands a loaded playlist, on a single background worker thread.  Events
 * are broadcast by the service when each action completes.
 */
public class Radio100161_PlaylistManager extends IntentService {

    /**
     * Also names the shared preferences file holding the status, and prefixes every broadcast
     * action, so changing it loses the stored status and breaks receivers.
     */
    static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100161.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final long ONE_DAY_IN_MS = 86400000L;

    /**
     * Static so the playlist outlives this service instance, which stops once its intent queue is
     * empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public Radio100161_PlaylistManager() {
        super("Radio100161_PlaylistManager");
    }

    /**
     * Creates an intent, with appropriate action and attached parameters, to
     * load a playlist file.
     *
     * @param context Context for the Intent.
     * @param filename Name of the playlist file to load.
     * @return Intent for starting this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100161_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit. An intent without this extra gets the one-day default in
        // onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Performs the action of loading a playlist file.  The playlist will be
     * loaded only if its last-modified time was within the given period.
     *
     * @param filename Name (and path) of the playlist file to load
     * @param maxAgeInMillis Maximum age of the file (in milliseconds).  Files
     *   that are not older than this will be loaded, otherwise no playlist will
     *   be returned (but in that case the status will be set with an indication
     *   of why the playlist wasn't loaded).  A value of zero or less means no
     *   limit.
     * @return Playlist, or <code>null</code> if there was a problem reading
     *   the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null) return null;
        Playlist pl = null;
        try {
            // The age is measured from this moment. For example, a file modified two hours ago
            // gives 7,200,000 ms, which is within the one-day limit of 86,400,000, so it counts as
            // FRESH.
            long now = System.currentTimeMillis();
            fileTask.load(this, filename);
            // On cancel or failure the playlist stays null and the status is left as the caller
            // set it.
            if (fileTask.isCancelled() || fileTask.hasFailed()) {
                // Load was canceled or failed
            } else {
                long age = now - fileTask.timestamp;
                // With a positive limit, a last-modified time in the future gives a negative age
                // and counts as STALE.
                if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                    // Read existing file
                    pl = fileTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores loadedPlaylist and broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(pl);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Returns the current playlist manager status, reading it from
     * persistent storage.
     *
     * @param ctxw A ContextWrapper, typically either the calling Activity or
     *   the playlist manager itself.
     * @return Playlist manager status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxw) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        // This must be the same file name and mode that writeStatus uses.
        SharedPreferences sp = ctxw.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        // Read status from shared preferences
        if (sp != null) {
            if (sp.contains(STATUS_PREFS_KEY)) {
                // The stored string must be an enum constant name, as writeStatus stores it with
                // name().
                st = PlaylistStatus.valueOf(sp.getString(STATUS_PREFS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return st;
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers build full action names, such as prefix plus
        // "broadcast.ERROR".
        return ACTION_PREFIX + ".";
    }

    /**
     * Sets the playlist held in memory.
     *
     * @param pl Playlist instance
     */
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param pl Playlist instance
     * @param filename Name (and path) of the desired playlist file.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(pl);
            if (fileTask == null) return;
            // Write new file
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error path below runs only for invalid input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the playlist manager and saves it to shared
     * preferences.
     *
     * @param st Playlist manager status.
     */
    private void setStatus(PlaylistStatus st) {
        // The field is set first because broadcastError reads it, not the stored copy.
        status = st;

        // Save status to shared preferences, so UI can be rebuilt after restarting
        writeStatus(STATUS_PREFS_KEY, st);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus st) {
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;

        editor.putString(key, st.name());
        // commit writes synchronously, so readStatus in other components sees the new status
        // before any broadcast that follows.
        editor.commit();
    }

    /**
     * Broadcasts an error, indicating that something unexpected has happened.
     * The current status is attached to the broadcasted Intent.
     *
     * @param filename Name of file, if applicable.
     * @param playlistId Playlist ID, if applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is whatever status was set last, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status, so they work from an Activity without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper ctxw) {
        PlaylistStatus st = readStatus(ctxw);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus st = readStatus(ctxw);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus st = readStatus(ctxw);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Called by the system to create the service.  Obtains the local
     * broadcast manager used to send the events.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a file write is never cut off. Pending or
        // running loads are marked cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null &&
                (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is checked after the load and overrides its result. A loaded
                // playlist is then discarded and loadedPlaylist is left unchanged.
                if (cancelRequested || (fileTask != null && fileTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is replaced only on success. A failed load keeps the previous
                    // playlist.
                    loadedPlaylist = pl;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING after a failed load.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // This takes a snapshot of the static field, so a concurrent setLoadedPlaylist
                // cannot change the source during expansion.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Missing resource-id extras default to 0.
                    final int filesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descrsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    boolean expandSaveMode = false;
                    // An empty filename disables saving. A null filename still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        expandSaveMode = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.folder);
                            if (expandTask != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descrs = res.getStringArray(descrsId);
                                final String[] trackTypes = res.getStringArray(typesId);
                                expandTask.source = sourcePlaylist.source;
                                expandTask.creator = sourcePlaylist.creator;
                                expandTask.description = sourcePlaylist.description;
                                expandTask.category = sourcePlaylist.category;
                                // The arrays must be passed in this order: files, titles,
                                // descriptions, track types.
                                pl = expandTask.expand(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion overrides any result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, before loadedPlaylist is
                            // replaced with the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (pl != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = pl;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (expandSaveMode)
                                savePlaylist(pl, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is loaded when the intent is handled, not when it
                // was sent.
                Playlist pl = loadedPlaylist;
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before it reaches the
     * intent queue: marks the service as cancelled, stops any running load
     * or expand task and stops the service.
     *
     * @param intent Intent containing the request
     * @param flags Start flags
     * @param startId Unique ID for this particular request
     * @return Value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, ahead of any queued intents,
        // so it reaches work already in progress. cancelRequested is never cleared for this
        // instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // onDestroy then cancels any task that is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
