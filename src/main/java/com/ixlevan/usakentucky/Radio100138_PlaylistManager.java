/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in two
 * places: a volatile field and private SharedPreferences. The static getStatus helpers read the
 * stored copy, so other code in the process can follow progress without a reference to the
 * service. A successful load or expansion replaces the process-wide current playlist, which EXPAND
 * and SAVE then read, so without a prior LOAD or setCurrentPlaylist those two end in an error
 * broadcast. CANCEL is caught in onStartCommand on the main thread, where it sets a flag and stops
 * the active loader and expander while the worker is still busy.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio100138_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service; a
     * successful LOAD or EXPAND and setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy touch them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and checked after a load and before an expansion; once set it stays true for
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader, whether it came from a load or a save, so CANCEL and onDestroy can
     * stop it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so each broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a cached file of any age is accepted.
     */
    static Intent createLoadIntent(Context c, String playlistFilename) {
        final Intent loadIntent = new Intent("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.LOAD",
                null, c, Radio100138_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the status last committed by saveStatus, or UNKNOWN when none is stored. valueOf
     * throws IllegalArgumentException for text that is not a PlaylistStatus name, but saveStatus
     * writes enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mainAppPrefs = c.getSharedPreferences("com.ixlevan.usakentucky.Radio100138.PlaylistManager",
                Context.MODE_PRIVATE);
        if (mainAppPrefs != null) {
            if (mainAppPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        mainAppPrefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Radio100138_PlaylistManager() {
        super("Radio100138_PlaylistManager");
    }

    /**
     * Yields "com.ixlevan.usakentucky.Radio100138.PlaylistManager.", the prefix of the action and
     * broadcast names below. The extras use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usakentucky".concat(".Radio100138.PlaylistManager.");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Updates both the field that broadcastError and the NOT_LOADED broadcast copy into their
     * STATUS extra and the stored copy that getStatus reads, so callers set the status before
     * broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences mainAppPrefs = getSharedPreferences("com.ixlevan.usakentucky.Radio100138.PlaylistManager",
                Context.MODE_PRIVATE);
        if (mainAppPrefs != null) {
            SharedPreferences.Editor editor = mainAppPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the write finishes; here it is called on the worker thread
                // or from onCreate-free paths, not from onStartCommand.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance to use to send intents or register listeners.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    /**
     * Stop background tasks.
     */ public void onDestroy() {
        // When the status is SAVING, the loader belongs to a save, which is left to finish;
        // otherwise a pending or running load is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    /**
     * Execute commands in the Intent.
     */ protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are checked, so getStatus shows progress
                // even when the filename proves invalid.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
                // A missing extra means a 24-hour limit (86400000 ms), while createLoadIntent
                // sends 0, meaning no limit.
                final long maxAgeMilliseconds = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any cancel wins over the result: the CANCEL flag, a loader marked cancelled,
                    // or a cancelled expander still held from an earlier EXPAND in this instance.
                    if (cancelled || (((playlistLoader != null) && (playlistLoader.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled())))) {
                        // Playlist was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra carries whatever loadPlaylist last stored, for example
                        // STALE, NOT_FOUND or ERROR_LOADING, and this uses the PLAYLIST_NOT_LOADED
                        // action rather than ERROR.
                        Intent bi = new Intent();
                        bi.setAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // put status
                        bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
                        bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bi);
                    } else if (playlist != null) {
                        // Broadcasts the Intent to receivers in this app.
                        Intent bi = new Intent();
                        // The status stays FRESH as set in loadPlaylist. Only the filename and id
                        // are sent; the playlist object itself is reachable through
                        // getCurrentPlaylist.
                        bi.setAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save this playlist as the "current playlist" for this process
                        currentPlaylist = playlist;

                        // put filename
                        bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
                        // put playlist id
                        bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        // broadcast intent
                        broadcastManager.sendBroadcast(bi);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids come from the extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four.
                    final int filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still read and
                    // savePlaylist later reports ERROR_SAVING; only an empty string turns saving
                    // off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion starts ends here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so CANCEL or
                            // onDestroy on the main thread can call cancel() on it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.folder);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts with only the old id and folder, so the
                                // remaining metadata is copied across by hand.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.creator = oldPlaylist.creator;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.category = oldPlaylist.category;
                                newPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so whatever expand returned after
                    // a cancel is dropped.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        // Playlist expansion was canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, and currentPlaylist is replaced
                        // only after this call.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {
                            // Broadcasts the Intent to receivers in this app.
                            Intent bi = new Intent();
                            bi.setAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save this playlist as the "current playlist" for this process
                            currentPlaylist = newPlaylist;

                            // put playlist id
                            bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                            // broadcast intent
                            broadcastManager.sendBroadcast(bi);
                        }

                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist turns a
                // null playlist or filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    /**
     * Execute commands.
     */ public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // onHandleIntent is still busy. The intent still goes to super, which queues it, and
        // onHandleIntent later ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.CANCEL".equals(action)) {
                // Set the flag so that playlist loading and expansion in the background threads will be cancelled
                cancelled = true;
                if (playlistLoader != null) {
                    // Change state to CANCELLED to stop the loader.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Cancels expansion of the playlist
                    playlistExpander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist in the specified playlist file. Returns null if the loaded version is
     * older than the maximum age, if loading was cancelled or if it failed.
     *
     * @param playlistFilename the filename for a playlist.
     * @param maxAgeMilliseconds maximum age in milliseconds; 0 or less means no limit.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        // The loader is published to the field before load starts, so a CANCEL arriving during the
        // read can mark it cancelled.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        playlistLoader = loader;
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward its age.
            final long currentTime = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            final long cacheFileAge = currentTime - loader.timestamp;
            // Example: with a max age of 86400000 and a timestamp 90000000 ms before currentTime,
            // the age of 90000000 is over the limit, so the result is STALE. A timestamp after
            // currentTime gives a negative age and is also treated as STALE.
            if ((maxAgeMilliseconds > 0)
                    && ((cacheFileAge < 0) || (cacheFileAge > maxAgeMilliseconds))) {
                // Cache file is too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Cache file is either non-expiring or has not expired,
            // so return playlist loaded from cache file
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Unable to load playlist from the file
        return null;
    }

    /**
     * Bad input or an IOException falls through to ERROR_SAVING plus an error broadcast; success
     * returns early after SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String outputFileName) {
        if ((playlist != null) && (outputFileName != null) && (!"".equals(outputFileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in playlistLoader while the status is SAVING, which onDestroy
            // checks so that it does not cancel a save in progress.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
            playlistLoader = loader;
            if (loader == null) {
                return;
            }
            try {
                // Save playlist to file
                loader.save(this, outputFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(outputFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFileName, null);
    }

    private void broadcastPlaylistSaved(String outputFileName) {
        // Broadcasts the Intent to receivers in this app.
        Intent bi = new Intent();
        bi.setAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", outputFileName);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * STATUS is read from the field, so callers set the failure status first. A null filename or
     * id is left out of the extras instead of being sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bi.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(bi);
    }

}
