/*
 * Runs playlist work as queued intents on the IntentService worker thread. LOAD reads a named
 * playlist file and checks its age, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static getStatus and is* helpers. Results leave as
 * LocalBroadcastManager intents carrying the status name, filename or playlist id. The static
 * currentPlaylist links the steps: a successful LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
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

/**
 * An IntentService that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Radio100156_PlaylistManager extends IntentService
{
    /**
     * Incoming action names and outgoing broadcast names share this prefix; receivers must match
     * the full strings built below.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100156.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own prefix, so senders and receivers must build them from these
     * constants rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; LOAD uses it as the maximum age
     * only when the intent carries no max-age extra.
     */
    private static final long MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;

    /**
     * Status is persisted in this preferences file under the key "STATUS", as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.ixlevan.usakentucky.Radio100156.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Process-wide, so it outlives any one service instance and is what getCurrentPlaylist returns
     * to other components.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the persisted status; onDestroy reads it on the main thread while the worker thread
     * writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread, but onStartCommand and onDestroy read it on the main thread
     * to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio100156_PlaylistManager()
    {
        super("Radio100156_PlaylistManager");
    }
    
    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so the file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio100156_PlaylistManager.class);
        result.putExtra(Radio100156_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Radio100156_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been persisted yet; stored values are written only by
     * saveStatus as enum names, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            String savedStatus = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(savedStatus);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts both here and in isSaving, because an expand builds a playlist and may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed; only a FRESH load yields a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading the file is not added to
                // the file's age.
                long nowMilliSecs = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // On cancel or failure no status is set here, so it stays at LOADING as set by
                // onHandleIntent.
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed()))
                {
                    long fileMilliSecs = playlistFile.timestamp;
                    long ageMilliSecs = (nowMilliSecs - fileMilliSecs);
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age
                    // exceeds the limit and the file is STALE; a future timestamp gives a negative
                    // age and is also STALE.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and commits to preferences synchronously, so getStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from this.status, so callers set the failure status before calling;
     * null filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) { messageIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means a CANCEL would flag this saving loader, while onDestroy
            // leaves it alone as long as status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast helpers always find
        // broadcastManager set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio100156_PlaylistManager.ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The expander is also checked, and it keeps its value from an earlier EXPAND
                    // in this instance, so a cancelled expander marks this load as cancelled too.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed without throwing.
                        if (playlist == null)
                        {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // FileNotFoundException and other IOExceptions set an appropriate status
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                // Announce successfully existing/loading the playlist
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before broadcasting, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                messageIntent.putExtra(EXTRA_FILENAME, filename);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(messageIntent);
                            }
                        }
                    }
                }
            }
            else if (Radio100156_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Read once into a local, so later changes to the static field do not affect this
                // expansion.
                Playlist contentPlaylist = this.currentPlaylist;
                if (contentPlaylist != null)
                {
                    String archiveId = contentPlaylist.id;
                    // Each of the four ids must name a string array; a missing extra gives 0,
                    // which getStringArray cannot resolve.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test and is
                    // then rejected in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the intent here with no
                    // expander work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contentPlaylist.id);
                        return;
                    }
                    else if (contentPlaylist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(contentPlaylist.id,
                                    contentPlaylist.folder);
                            if (expander != null)
                            {
                                String[] filenames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expanded playlist inherits the current playlist's metadata.
                                expander.description = contentPlaylist.description;
                                expander.category = contentPlaylist.category;
                                expander.creator = contentPlaylist.creator;
                                expander.author = contentPlaylist.author;
                                // The four arrays are passed together as parallel lists describing
                                // the tracks, and build produces the new Playlist.
                                result = expander.expand(filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander gives CANCELLED_EXPANDING even when build returned a
                    // playlist.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (result != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(contentPlaylist);

                            if (result != null)
                            {
                                // Announce successfully expanding the playlist
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before
                                // broadcasting, so a later SAVE writes the expanded version.
                                currentPlaylist = result;
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(messageIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(result, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, archiveId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, archiveId);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Radio100156_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = this.currentPlaylist;
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (Radio100156_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // An active save is not interrupted during destruction; a running or pending load is
        // flagged cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null &&
                    (playlistFile.isRunning() || playlistFile.isPending()))
            {
                // Stop loading.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
}
