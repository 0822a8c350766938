/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The working playlist lives in a static field: a
 * successful load or expand stores it there, and EXPAND and SAVE read it back, so those actions
 * need an earlier load or a call to setCurrentPlaylist. Every step calls setStatus, which writes
 * the status to a volatile field and to a private SharedPreferences file, so the static helpers
 * can report progress from any component. A CANCEL intent is acted on at once in onStartCommand on
 * the main thread, which marks the flag and the loader or expander that the worker checks.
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
public class Radio100142_PlaylistManager extends IntentService {
    /**
     * Each broadcast goes out only through the LocalBroadcastManager with category DEFAULT, so a
     * receiver must register with that manager, not with the system.
     */
    public static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlevan.usakentucky.Radio100142.PlaylistManager.action.CANCEL";
    /**
     * The extra keys use a shorter prefix than the action and broadcast names, so they do not
     * begin with getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is stored in this preferences file under KEY_STATUS as the enum's name(), for
     * example "EXPANDING".
     */
    public static final String PREFS_NAME = "com.ixlevan.usakentucky.Radio100142.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";
    /**
     * Static so it outlives a service instance: IntentService stops itself once its queue is
     * empty, and a later EXPAND or SAVE runs in a new instance.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio100142_PlaylistManager() {
        super("Radio100142_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ name starts with this prefix, which ends in '.'.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usakentucky.Radio100142.PlaylistManager" + '.';
    }

    /**
     * Creates an intent that asks this service to load the given playlist file,
     * accepting it regardless of its age.
     *
     * @see IntentService
     */
    static Intent startActionLoad(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio100142_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist, whereas leaving the extra out
        // gives onHandleIntent's one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * currentPlaylist is set before the broadcast goes out, so a receiver can fetch the playlist
     * with getCurrentPlaylist; the intent carries only its id.
     */
    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING apart; a loader
        // that reports failure without throwing leaves it at LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on every failure and records the reason through setStatus, except when the
     * loader reports cancelled or failed, which leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before load runs, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Example: with the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
                // before now, age exceeds the limit, so the result is STALE and null; a timestamp
                // after now gives a negative age, which is also stale.
                long age = (now - loader.timestamp);
                // a maximum age of 0 or less accepts a playlist of any age
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Returns UNKNOWN when nothing has been written yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant's name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && (settings.contains(KEY_STATUS)))
            return PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        else
            return PlaylistStatus.UNKNOWN;
    }

    /**
     * The field feeds the status extra in sendError and sendPlaylistNotLoaded, and the stored copy
     * feeds the static query methods.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, and
     * nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        // SAVING is set before the save starts, so onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces any loader left by an earlier load, so it is now the one that
        // onStartCommand can cancel.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio100142_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value once this returns; if the
     * preferences or the editor is null, the write is skipped and the stored status falls out of
     * step with the field.
     */
    private void writeStatus(String key, PlaylistStatus s) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putString(key, s.name());
        editor.commit();
    }

    /**
     * These read the stored status, so they reflect the last setStatus from any instance, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcastManager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void sendExpanded(Playlist originalPlaylist,
                              Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replacing currentPlaylist with the expanded playlist means a later SAVE writes the
        // expanded version; the broadcast carries only its id.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included, but the filename and playlist id are added only when they
        // are not null, so a receiver must check whether they are present.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish when the service is destroyed, but a pending or
        // running load is cancelled; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled request is
                    // reported as CANCELLED_LOADING even if a playlist came back; an expander from
                    // this instance that was left cancelled also counts.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (playlist == null)
                        sendPlaylistNotLoaded(filename);
                    else {
                        sendPlaylistLoaded(filename, playlist);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on currentPlaylist; when there is none, the error broadcast carries
                // neither a filename nor an id.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
                else {
                    Playlist expandedPlaylist = null;
                    String originalPlaylistId = playlistToExpand.id;
                    // Each resource id reads as 0 when its extra is absent; the four arrays are
                    // passed to expand in the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" never saves, even when the extra is true, while a
                    // null filename leaves the decision to the extra, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ?
                            false :
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The cancelled flag is checked only here, before any resources are read; a
                    // cancel that arrives during expand is caught by expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand == null)
                        expandedPlaylist = null;
                    else {
                        Resources r = getResources();
                        if (r == null)
                            expandedPlaylist = null;
                        else {
                            // The expander is kept in a field so that onStartCommand or onDestroy
                            // can cancel it while expand runs; it takes the original playlist's id
                            // and folder.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.folder);
                            if (expander == null)
                                expandedPlaylist = null;
                            else {
                                String[] filesToLoad = r.getStringArray
                                        (filesResId);
                                String[] titlesToLoad = r.getStringArray
                                        (titlesResId);
                                String[] descriptionsToLoad =
                                        r
                                                .getStringArray
                                                        (descriptionsResId);
                                String[] trackTypesToLoad =
                                        r.getStringArray
                                                (trackTypesResId);
                                // Copies the original's metadata so the expanded playlist keeps
                                // its creator, description, category and author.
                                expander.creator =
                                        playlistToExpand.creator;
                                expander.description =
                                        playlistToExpand.description;

                                expander.category =
                                        playlistToExpand.category;
                                expander.author =
                                        playlistToExpand.author;
                                expandedPlaylist = expander
                                        .expand(filesToLoad,
                                                titlesToLoad,
                                                descriptionsToLoad,
                                                trackTypesToLoad)
                                        .build();
                            }

                        }
                    }
                    // A cancel takes precedence over any result, and the error names the original
                    // playlist's id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // On success the steps run in order: status EXPANDED, AudioService is
                        // notified, currentPlaylist is replaced and the result broadcast, then the
                        // optional save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null)
                            sendExpanded(playlistToExpand, expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds under the filename extra.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running loader or expander at once instead of waiting its turn; the super call still
        // queues the intent, and onHandleIntent then ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
