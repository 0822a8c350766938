/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through the static getStatus helpers without a reference to the service. The resulting playlist
 * lives in a static field: a successful load or expansion replaces it, and expansion reads it as
 * input. A save writes it out, so expand and save need a current playlist, set by a prior load or
 * through setCurrentPlaylist. Cancellation arrives through onStartCommand, which runs on the main
 * thread and flags the in-flight loader or expander.
 */
package com.ixlevan.usakentucky;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100146_PlaylistManager extends IntentService {
    private static final String ACTION_BASE                   = "com.ixlevan.usakentucky.Radio100146.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST          = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST        = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST          = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL                 = ACTION_BASE + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so they reach only receivers registered in
     * this app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR               = ACTION_BASE + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions, without the Radio100146 segment; senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_BASE                    = "com.ixlevan.usakentucky.PlaylistManager.";
    private static final String EXTRA_FILENAME                = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                   = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * The status is persisted under this file name and key, so getStatus can read it from any
     * ContextWrapper, even when no service instance exists.
     */
    static final String PREFS_NAME                = "com.ixlevan.usakentucky.Radio100146.PlaylistManager";
    static final String PREF_STATUS               = "STATUS";

    /**
     * One day in milliseconds (86,400,000), used when a load intent lacks EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent passes 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    /**
     * onStartCommand and onDestroy read these on the main thread while onHandleIntent writes them
     * on the worker thread; volatile makes each write visible across the two threads.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader      = null;
    private volatile Playlist.PlaylistExpander expander  = null;
    /**
     * Once a cancel intent sets this flag, nothing in this class clears it, so every later load or
     * expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled          = false;

    /**
     * Being static, it outlives a single service instance, and callers can read the playlist
     * through getCurrentPlaylist after the service has stopped.
     */
    private static Playlist currentPlaylist     = null;

    private LocalBroadcastManager broadcastManager;

    public Radio100146_PlaylistManager() {
        super("Radio100146_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any context without touching the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string goes to valueOf, which
     * throws IllegalArgumentException for a name not in PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio100146_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept a saved
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio100146_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance and used by every broadcast helper.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work still pending or running when the service is torn down. The loader is skipped
     * while the status is SAVING, because savePlaylist reuses the loader field to write the file.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread once per queued intent, in arrival order; each branch sets a
     * status first, so pollers see the job as started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            // In the load path, a null or empty filename fails at once with ERROR_LOADING.
            // Otherwise a null playlist gets the not-loaded broadcast with the current status:
            // NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the loader failed without
            // throwing.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can show up in the flag or in either worker's own state,
                    // because onStartCommand and onDestroy cancel the loader and expander
                    // directly.
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // A cancel overrides whatever loadPlaylist set, even FRESH, and the static
                        // current playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // The expand path rebuilds the current playlist from four parallel string-array
                // resources named by id in the intent, keeping its id, folder, description,
                // author, category and creator.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getCurrentPlaylist();
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // A missing resource id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; a null filename passes this check, and savePlaylist then rejects it
                    // with ERROR_SAVING after the expanded broadcast has gone out.
                    final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before any work returns without building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                            if (expander != null) {
                                String[] files        = resources.getStringArray(filesResId);
                                String[] titles       = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes   = resources.getStringArray(trackTypesResId);
                                expander.description = loadedPlaylist.description;
                                expander.author      = loadedPlaylist.author;
                                expander.category    = loadedPlaylist.category;
                                expander.creator     = loadedPlaylist.creator;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expand wins over a built playlist. On success,
                    // AudioService.onPlaylistExpanded receives the playlist as it was before
                    // expansion, and broadcastPlaylistExpanded then makes the expanded one
                    // current.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Writes whatever playlist is current at this moment; if none has been set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation itself is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the base class queues the intent, so a cancel takes effect
     * while an earlier job is still running rather than waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the named file through a new PlaylistLoader stored in the shared field, so the cancel
     * paths can reach it. The file's timestamp is compared with the time the load began: with a
     * one-day limit, a file stamped 25 hours earlier gives 90,000,000 > 86,400,000 and is STALE. A
     * timestamp in the future gives a negative age and is also STALE. Both return null. Only FRESH
     * playlists go to AudioService.onPlaylistLoaded and are returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartTimeMilliSec = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()){
                    long millisSinceLoaded = loadStartTimeMilliSec - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((millisSinceLoaded < 0) || (millisSinceLoaded > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                 setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                 setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to filename through a PlaylistLoader wrapping it. A null playlist, or a
     * null or empty filename, fails with ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        if (playlist != null) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Carries the status name so receivers can tell NOT_FOUND from STALE or a load error.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when known; the status name tells which job
     * failed and whether it was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the filename; the SAVED status is available through getStatus.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
}

    /**
     * The static playlist is replaced before sending, so a receiver that calls getCurrentPlaylist
     * sees the new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Uses the same ordering as the loaded broadcast, but sends only the playlist id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the in-memory status used by the broadcast helpers in step with the persisted copy
     * read by getStatus; every status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToSharedPreferences(status);
    }

    private void saveStatusToSharedPreferences(PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the matching broadcast is sent.
                editor.commit();
            }
        }
    }


}
