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
 * Manages the tracklist.
 */
public class Radio100134_PlaylistManager extends IntentService {

    /**
     * action for intents to send to this service.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100134.PlaylistManager.";
    /**
     * Only LOAD, EXPAND and SAVE reach work in onHandleIntent; CANCEL is acted on in
     * onStartCommand, and any other action is queued and then ignored.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * broadcast action names for actions broadcast by this service.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * keys for accessing intent data.
     */
    private static final String EXTRA_KEY_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_KEY_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_KEY_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
    private static final String EXTRA_KEY_PLAYLIST_ID  = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * keys for persisting properties of this service.
     */
    private static final String PERSISTENCE_KEY_PREFIX = "com.ixlevan.usakentucky.Radio100134.PlaylistManager";
    /**
     * Key inside the preferences file named by PERSISTENCE_KEY_PREFIX; the value is a
     * PlaylistStatus constant name.
     */
    private static final String PERSISTENCE_KEY_STATUS = "STATUS";

    /**
     * the currently-loaded or expanded Playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * the current status of this service.
     */
    private volatile PlaylistStatus status;

    /**
     * Loads and saves the Playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the Playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True iff this service has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Helps us broadcast local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor.
     */
    public Radio100134_PlaylistManager() {
        // IntentService uses this name for its worker thread, which handles queued intents one at
        // a time.
        super("Radio100134_PlaylistManager");

        // set the initial status
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the current status of this service from persistent storage.
     *
     * @param ctx any ContextWrapper
     * @return the current status of this service
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // init
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get the SharedPreferences
        SharedPreferences prefs = ctx.getSharedPreferences(
                PERSISTENCE_KEY_PREFIX, Context.MODE_PRIVATE);
        // Reads the persisted status, not the in-memory field, so callers need no service instance
        // and see whatever was last committed, even from an earlier run. The constructor's UNKNOWN
        // is never persisted.
        if (prefs != null) {
            if (prefs.contains(PERSISTENCE_KEY_STATUS)) {
                // Enum valueOf throws IllegalArgumentException if the stored text matches no
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(
                        prefs.getString(PERSISTENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns an Intent for loading the playlist specified by <code>filename</code>.
     *
     * @param ctx      any Context
     * @param filename the path to a local file. Must be readable, or the load will fail
     * @return an Intent that this service can understand
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // init
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio100134_PlaylistManager.class);

        // load the specified file as a local file
        intent.putExtra(EXTRA_KEY_FILENAME, filename);

        // don't care if the file is old
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);

        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra gets a one-day limit instead.
        return intent;
    }

    /**
     * Returns true iff we are expanding.
     *
     * @param ctx any ContextWrapper
     * @return true iff we are expanding
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff we are loading or expanding.
     *
     * @param ctx any ContextWrapper
     * @return true iff we are loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // init
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true iff we are saving or expanding.
     *
     * @param ctx any ContextWrapper
     * @return true iff we are saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // init
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the action prefix.
     *
     * @return the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current Playlist.
     *
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current Playlist.
     *
     * @param list the new current Playlist
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Performed when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Performed when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // if currently loading, cancel the load
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left running here; only loads and expansions are cancelled on
            // destroy.
            if ((loader != null)) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // if currently expanding, cancel the expansion
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles an intent.
     *
     * @param intent intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // init
        String action = null;

        // Returns without changing status or broadcasting anything.
        if (intent == null) {
            // bad bad bad
            return;
        }

        // get the action and handle it
        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // set status
            setStatus(PlaylistStatus.LOADING);

            // get the filename
            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // A missing or empty filename gives ERROR_LOADING, and the error broadcast carries no
            // filename extra because it is null or skipped.
            if ((filename == null) || "".equals(filename)) {
                // bad mojo
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Default limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxPlaylistAgeMSecs = intent.getLongExtra(
                        EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);

                // load the playlist
                Playlist toret = loadPlaylist(filename, maxPlaylistAgeMSecs);
                // Cancellation is checked before the result, so a list that finished loading just
                // as a cancel arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    // we're cancelled, report it
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // if not successful, then return empty handed
                if (toret == null) {
                    // broadcast that loading did not occur
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded. If the load ends
                    // cancelled or failed without an exception, this is still LOADING.
                    broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                // broadcast that the Playlist is loaded
                if (toret != null) {
                    // remember what we just loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so a receiver calling getCurrentPlaylist()
                    // sees this list.
                    currentPlaylist = toret;
                    broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, toret.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // set status
            setStatus(PlaylistStatus.EXPANDING);

            // get the current Playlist
            String playlistID = null;
            // The static is read once, so the expansion keeps working on the same list if
            // setCurrentPlaylist is called meanwhile.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistID = playlist.id;
            }

            // pick up the data from the intent
            int fileRefsResID = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
            int titleRefsResID = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
            int descriptionRefsResID = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
            int trackTypeRefsResID = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // A null filename passes the empty-string test, so saving can still be requested.
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

            // do the expansion
            Playlist expandedPlaylist = null;
            // Set from the main thread by a CANCEL intent. It belongs to this instance, so a later
            // instance starts uncancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                // we can't do the work without the Resources object
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null) {
                        String[] fileRefs = res.getStringArray(fileRefsResID);
                        String[] titleRefs = res.getStringArray(titleRefsResID);
                        String[] descriptionRefs = res.getStringArray(descriptionRefsResID);
                        String[] trackTypeRefs = res.getStringArray(trackTypeRefsResID);
                        // The expander constructor only takes id and folder; the remaining metadata
                        // is copied by hand.
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.creator = playlist.creator;
                        expandedPlaylist = expander.expand(fileRefs, titleRefs, descriptionRefs,
                                trackTypeRefs).build();
                    }
                }
            }
            // A cancel can land during addTracks or build, so this is checked afterwards and a
            // cancelled expansion is never published.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // let the audio service know about the expanded playlist
                AudioService.onPlaylistExpanded(playlist);

                // broadcast that a new Playlist was expanded
                if (expandedPlaylist != null) {
                    // remember what we just loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers reading getCurrentPlaylist() get
                    // the expanded list.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // should we save this playlist?
                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast; status then moves on to SAVING and SAVED
                    // or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
        }
    }

    /**
     * Performed when the service is started.
     *
     * @param intent  intent to handle
     * @param flags   flags to apply to the start request. Can be 0 or a combination of
     *                START_FLAG_REDELIVERY and START_FLAG_RETRY
     * @param startID a unique integer representing this specific request to start. Use with
     *                stopSelfResult(int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = null;

        // are we being cancelled?
        if ((intent != null) && ACTION_CANCEL.equals(action = intent.getAction())) {
            // Runs on the main thread while the worker may be busy, which is why these fields are
            // volatile. The running load or expansion is cancelled directly.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued here, but onHandleIntent has no branch for it and
        // ignores it.
        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Loads the given tracklist file and sets the status.
     *
     * @param playlistIDOrFilenameOrURL the path to a local file. Must be readable, or the load will fail
     * @param maxPlaylistAgeMSecs the maximum acceptable age of the playlist (in milliseconds).
     *                        If you don't care, pass 0
     * @return the Playlist that was loaded
     */
    private Playlist loadPlaylist(String playlistIDOrFilenameOrURL, long maxPlaylistAgeMSecs) {
        // init
        Playlist toret = null;
        Playlist.PlaylistLoader wot = null;

        // Stored in the field before loading starts so a CANCEL arriving on the main thread can
        // reach this loader mid-load.
        wot = loader = new Playlist.PlaylistLoader();
        if (wot != null) {
            try {
                // Taken before the load, so time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistIDOrFilenameOrURL);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMSecs = (now - loader.timestamp);
                    // A max of 0 or less skips the check. A negative age, meaning a modification
                    // time in the future, also counts as stale. For example, with a max of
                    // 86400000 a file modified 25 h ago has age 90000000 and is STALE, so null is
                    // returned.
                    if ((maxPlaylistAgeMSecs > 0) && ((playlistAgeMSecs < 0) ||
                            (playlistAgeMSecs > maxPlaylistAgeMSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return toret;
                    } else {
                        toret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(toret);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Must precede the IOException catch because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return toret;
    }

    /**
     * Persists <code>tracklist</code> as <code>filename</code>.
     *
     * @param playlist the tracklist to persist
     * @param filename the name to persist the tracklist as. The file must be writeable
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // bad bad bad
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // save the tracklist
        setStatus(PlaylistStatus.SAVING);
        // The loader field now points at the save file, so a CANCEL during the save reaches this
        // object.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates "com.ixlevan.usakentucky.Radio100134.PlaylistManager" with latest status.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // set the value
        this.status = status;

        // persist the new value
        saveStatus(PERSISTENCE_KEY_STATUS, status);
    }

    /**
     * Broadcasts the fact that this service has just successfully saved a tracklist.
     *
     * @param playlistID the filename the playlist was saved as
     */
    private void broadcastPlaylistSaved(String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The parameter holds the filename the list was saved as.
        intent.putExtra(EXTRA_KEY_FILENAME, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the status of this service.
     *
     * @param key   a key to use when persisting the value
     * @param value the status value to persist
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // get the SharedPreferences
        SharedPreferences prefs =
                getSharedPreferences(PERSISTENCE_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the static status readers see the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the fact that this service has generated an error.
     *
     * @param playlistID the filename involved in the failed operation, or null
     * @param relatedPlaylistID the ID of the Playlist whose operation generated the error, or null
     */
    private void broadcastError(String playlistID, String relatedPlaylistID) {
        // broadcast an error
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status first, so this extra tells receivers which error or
        // cancellation occurred.
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (playlistID != null) {
            intent.putExtra(EXTRA_KEY_FILENAME, playlistID);
        }
        if (relatedPlaylistID != null) {
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, relatedPlaylistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
