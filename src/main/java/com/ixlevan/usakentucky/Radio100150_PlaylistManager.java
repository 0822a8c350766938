/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The static currentPlaylist is the playlist shared with the rest of the
 * app. The load and expand broadcasts replace it, and the save action writes it to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can poll progress through readStatus and the is… helpers. Cancellation arrives
 * through onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still busy.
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

public class Radio100150_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
     * match them.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100150.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String BROADCAST_LOADED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions. EXTRA_STATUS is public because error and
     * not-loaded broadcasts carry the status name under it.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MSEC = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * setStatus stores the status in this preferences file under this key, as the enum constant's
     * name.
     */
    private static final String PLAYLIST_SHARED_PREFS = "com.ixlevan.usakentucky.Radio100150.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcaster;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance and is shared with callers of
     * get/setCurrentPlaylist. The expand action reads it, and the load and expand broadcasts
     * overwrite it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set. The broadcasts put it in EXTRA_STATUS, and onDestroy
     * checks it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the running operation are kept in fields so that onStartCommand
     * and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio100150_PlaylistManager() {
        super("Radio100150_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /*
     *  Playlist access
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /*
     * Status reading and writing
     */

    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are updated together, so the broadcasts and
        // readStatus pollers report the same value.
        this.status = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers judge only the stored status, not whether this service is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new value is persisted before the caller goes on to
     * broadcast.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /*
     * Action creation
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio100150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
        return intent;
    }


    /*
     * IntentService
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can rely on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running file operation (unless a save is in progress) and a running expansion
     * before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            // Setting the state field directly is how a loader is cancelled, the same as in
            // onStartCommand.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename check, so pollers see the work begin even if
                // it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, which is
                // one day.
                long extraMaxAgeMsec = workIntent.getLongExtra(EXTRA_MAX_AGE_MSEC, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, extraMaxAgeMsec);
                    // Cancellation is checked after the load returns and wins even over a loaded
                    // playlist, replacing a FRESH or STALE status with CANCELLED_LOADING. The
                    // expander's flag from an earlier expansion in this instance also counts here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastLoadedPlaylist(filename, loadedPlaylist);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left, such as STALE
                        // or NOT_FOUND, or LOADING if the loader reported failure without an
                        // exception.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared in-memory playlist. If none is loaded, it ends at
                // once with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;
                    // The ids default to 0. getStringArray throws Resources.NotFoundException for
                    // an id that is not a string array, and nothing here catches it.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename other than "". A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING and an
                    // error broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before this point ends the action before any expander
                    // is built.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field rather than a local, so onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.folder);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The metadata is copied from the source playlist, so the built
                                // playlist keeps its author, category, description and creator.
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.creator = playlistToExpand.creator;
                                Playlist p = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                                expandedPlaylist = p;
                            }
                        }
                    }

                    // A cancel during expand discards the built playlist and reports
                    // CANCELLED_EXPANDING instead.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the source playlist, while the broadcast and
                            // currentPlaylist get the expanded one.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            broadcastExpandedPlaylist(expandedPlaylist);
                            // The save runs after the EXPANDED broadcast, so listeners receive it
                            // first and then either SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Returns the playlist only when the load finishes uncancelled, without failure and fresh
     * enough. Otherwise it returns null, and the status shows STALE, NOT_FOUND or ERROR_LOADING,
     * or stays LOADING on a cancelled or failed loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before loading, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // If a max age was specified and the playlist is too old, return null.
                    // Otherwise, return the playlist.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller's cancellation check,
                        // so it can learn of a playlist whose load is then reported as cancelled.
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
     * Every path that does not reach SAVED ends in ERROR_SAVING plus BROADCAST_ERROR, including a
     * null playlist, a missing filename and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, but the SAVING status keeps onDestroy from
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status set below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent takes intents one at a time on the worker. Handling cancel here lets it
        // reach an operation that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation of any
            // pending or running work.
            stopSelf();
        }

        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
     * expanded playlist. Only its id travels in the intent.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_EXPANDED_PLAYLIST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like the expanded broadcast, this replaces currentPlaylist first and sends the filename and
     * id.
     */
    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED_PLAYLIST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED_PLAYLIST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * This carries the status name, so receivers can tell a stale playlist from a missing file or
     * a failed read.
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is always included, while the filename and playlist id are added only when they
     * are not null.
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
        localBroadcaster.sendBroadcast(intent);
    }

}
