/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time. Each outcome is reported as a local broadcast, and each step is recorded as a
 * PlaylistStatus in private shared preferences, which other components query through readStatus
 * and the is... helpers. A load makes the file's playlist the static current playlist. An expand
 * builds a new playlist from four string-array resources plus the current playlist's metadata and
 * can save it afterwards. Expand and save both act on currentPlaylist, so a load or
 * setCurrentPlaylist must come first. Cancel intents act on the main thread in onStartCommand, so
 * the worker checks for cancellation after each long step.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100158_PlaylistManager extends IntentService {
    // Action prefixes
    private static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100158.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, so receivers must use these
     * constants rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.";
    public static String getActionPrefix() {return ACTION_PREFIX;}

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * These four extras are string-array resource ids read by an expand; a missing one is read as
     * 0, so all four must be supplied.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the age check off; when the extra is absent, a load uses one day
     * (24*60*60*1000 = 86,400,000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Preferences
    private static final String STATUS_PREFERENCES = "com.ixlevan.usakentucky.Radio100158.PlaylistManager";
    public static final String PREFERENCE_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last persisted status; volatile because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save so onStartCommand and onDestroy on the main
     * thread can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared here, so every later load or expand in this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100158_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On a missing
     * file, a read error or staleness it sets NOT_FOUND, ERROR_LOADING or STALE; when the loader
     * reports cancellation or failure without throwing, the caller's LOADING status is left in
     * place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist=null;
        // Assigned to the field before loading so a cancel from the main thread can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load, so time spent reading doesn't add to the age.
                long start = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = start - playlistStore.timestamp;
                    // Example: start 1,000,000, timestamp 900,000 gives age 100,000, accepted
                    // under the one-day default; a timestamp after start gives a negative age,
                    // which is stale whenever a max age is set.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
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
        }

        return playlist;
    }

    /**
     * Invalid input, or an IOException while writing, ends in ERROR_SAVING plus an error
     * broadcast; success ends in SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename==null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING first keeps onDestroy from marking this store cancelled partway through
        // the write.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored text always comes from saveStatus
     * using name(), so valueOf gets a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFERENCE_STATUS)) {
                String statusText = settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(statusText);
            }
        }
        return s;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // IntentService methods:

    public Radio100158_PlaylistManager() { super("Radio100158_PlaylistManager"); }

    /**
     * The broadcast manager must exist before any intent is handled, since every path ends in a
     * broadcast.
     */
    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left to finish; only a load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a status first, so the is... helpers reflect the running job, and then
     * returns after one broadcast or save.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel sources counts, including an expander left cancelled by
                // an earlier expand in this instance.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                // LOADING when the loader failed without throwing.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            } //ACTION_LOAD

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // A snapshot, so a setCurrentPlaylist call during the expand doesn't change the
                // source.
                Playlist playlistToExpand = currentPlaylist;

                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here; a null one passes, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String playlistId = null;

                // With no current playlist, the error broadcast carries no playlist id.
                if (playlistToExpand==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    playlistId = playlistToExpand.id;
                }

                // A cancelled request is reported and ends here, before the checks below
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // Expand playlist
                    Resources r = getResources();
                    if (r != null) {
                        // The expander keeps the source's id and folder, and the following lines
                        // copy its metadata, so the result stays tied to the same playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                        if (playlistExpander != null) {
                            String[] files = r.getStringArray(filesId);
                            String[] titles = r.getStringArray(titlesId);
                            String[] descriptions = r.getStringArray(descriptionsId);
                            String[] trackTypes = r.getStringArray(trackTypesId);
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.creator = playlistToExpand.creator;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled from the main thread while expand runs, so its
                // state is checked before the result is used.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Also reached when getResources returned null, since expansion never ran.
                if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Broadcast
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, not the expanded result.
                AudioService.onPlaylistExpanded(playlistToExpand);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers read the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the expanded broadcast, so receivers see EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                    return;
                }
                return;
            }// ACTION_EXPAND

            // Saves whatever is current, which after an expand is the expanded playlist.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running job. The intent is still passed to super and queued,
     * and onHandleIntent then ignores it. stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore!=null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander!= null)
                    playlistExpander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field and the stored value stay equal.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    /**
     * commit writes synchronously, so the status is stored before the next broadcast and a
     * receiver calling readStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field, so callers set the status before calling; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
