/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static getStatus, isLoading, isSaving
 * and isExpanding can be read by other components. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then take as their input, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * playlist processing tasks.
 */
public class Radio100164_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "com.ixlevan.usakentucky.Radio100164.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlevan.usakentucky.Radio100164.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlevan.usakentucky.Radio100164.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlevan.usakentucky.Radio100164.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so they do not start
	 * with getPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";

	/**
	 * Builds an explicit LOAD intent whose max age of 0 turns off the staleness check in
	 * loadPlaylist, while a LOAD intent without this extra gets the one-day default of 86400000 ms
	 * (24 * 60 * 60 * 1000).
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio100164_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

    /**
     * Static, so the playlist outlives this service instance; EXPAND reads it as its template, and
     * LOAD and EXPAND replace it with their result.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written from onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread; cancelled is only ever set to true, never
     * reset, for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the last value passed to setStatus; sendErrorBroadcast and the PLAYLIST_NOT_LOADED
     * broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander = null;

    private static final String STATUS_PREF = "STATUS";

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file's
     * timestamp is fresh enough; otherwise it returns null, recording STALE, NOT_FOUND or
     * ERROR_LOADING for the stale and exception cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!= null) {
            try {
                // Taken before loading, so the age compares the moment this load began with the
                // loader's timestamp.
                long now = System.currentTimeMillis();
                loader.load( this, filename );
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day limit 86400000, a timestamp 90000000 ms old is
                    // STALE and no playlist is built, and so is a timestamp later than now, which
                    // gives a negative age; a limit of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a null
     * or empty filename, or an IOException sets ERROR_SAVING and broadcasts ERROR with the
     * filename.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
        if (thePlaylist==null || filename==null || "".equals( filename )) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast( filename, null );
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        //...now actually save the playlist file
        loader = new Playlist.PlaylistLoader(thePlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save( this, filename );
            setStatus(PlaylistStatus.SAVED);
            //broadcast that the playlist was saved, so other message sinks can act accordingly from broadcastManager
            sendSavedBroadcast(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast( filename, null );
        }
    }

    /**
     * Reads the persisted status, so callers need no reference to the running service; it returns
     * UNKNOWN when nothing is stored, and Enum.valueOf throws IllegalArgumentException if the
     * stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences( "com.ixlevan.usakentucky.Radio100164.PlaylistManager", Context.MODE_PRIVATE );
        if (settings!= null && settings.contains( STATUS_PREF )) {
            retStatus = PlaylistStatus.valueOf( settings.getString( STATUS_PREF, PlaylistStatus.UNKNOWN.name() ) );
        }
        return retStatus;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio100164_PlaylistManager.getStatus( context );
        return ( status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING );
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio100164_PlaylistManager.getStatus( context );
        return ( status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING );
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio100164_PlaylistManager.getStatus( context );
        return status==PlaylistStatus.EXPANDING;
    }
    /**
     * Updates the field and the preference together, so the instance's own view and getStatus
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus( STATUS_PREF, newStatus );
    }
    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences( "com.ixlevan.usakentucky.Radio100164.PlaylistManager", Context.MODE_PRIVATE );
        if (settings!= null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                String strStatus = value.name();
                prefsEditor.putString( prefName, strStatus );
                // commit writes synchronously, so the stored status is already current when any
                // broadcast that follows setStatus is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this app's process.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory( Intent. CATEGORY_DEFAULT);

        intent.putExtra( EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell failures apart by the STATUS extra; filename and playlist ID are added only
     * when non-null, so an EXPAND error carries an ID and a LOAD or SAVE error carries a filename.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.ERROR");
        intent.addCategory( Intent. CATEGORY_DEFAULT);
        intent.putExtra( EXTRA_STATUS, status.name() );
        if (filename != null) intent.putExtra( EXTRA_FILENAME, filename );
        if (playlistID != null) intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {Radio100164_PlaylistManager.currentPlaylist = playlist;}
	/**
	 * Matches the leading part of the action names, broadcast names and preference file name, but
	 * not the extra keys.
	 */
	public static String getPrefix() { 
        return "com.ixlevan.usakentucky.Radio100164.PlaylistManager.";
	}

    public Radio100164_PlaylistManager() {
		super("Radio100164_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers need broadcastManager, and the framework runs onCreate before
        // onStartCommand and onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }
	
	@Override
	public void onDestroy () {
        // A loader that is still pending or running is marked cancelled, except while a save is in
        // progress; an active expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader!= null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   //cancel the loader
        }
        if (expander != null && (expander.isPending()||expander.isRunning())) {
            expander.cancel();
        }
		
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent) Handles playlist-related actions in the provided
     * background thread with the provided parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so even an invalid request
            // reports it until ERROR_LOADING replaces it.
            setStatus(PlaylistStatus.LOADING);
            Playlist newPlaylist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
			if (filename != null && !"".equals( filename )) {
				newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
                setStatus(PlaylistStatus.ERROR_LOADING);    //playlist file null or empty
                sendErrorBroadcast( filename, null );
                return;
            }
            // Cancellation is checked after the load returns, so a cancel that arrives mid-load
            // turns the result into CANCELLED_LOADING, even if a playlist was built.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast( filename, null );
            } else {
                if (newPlaylist != null) {
                    // send a message to the GUI with the id of the loaded playlist
                    if (newPlaylist != null) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msgIntent.addCategory( Intent. CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = newPlaylist;

                        msgIntent.putExtra( EXTRA_FILENAME, filename );
                        msgIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the STATUS extra
                    // carries the reason, for example STALE or NOT_FOUND.
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msgIntent.addCategory( Intent. CATEGORY_DEFAULT);
                    msgIntent.putExtra( EXTRA_STATUS, status.name() );
                    msgIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast(msgIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {  //expand the current playlist with the track arrays from the resources
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            String templatePlaylistID = null;
            // The current playlist is the template whose id, folder and metadata seed the
            // expander; without one the request ends in the outer else with ERROR_EXPANDING and no
            // ID.
            Playlist templatePlaylist = currentPlaylist;
            if (templatePlaylist != null) {
                templatePlaylistID = templatePlaylist.id;
                // Each array ID defaults to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an ID that has no array.
                int songFileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int songTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int songDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int songTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
                // A null filename passes the empty-string test, so a save can still be attempted,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals( playlistFilename )) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                // A cancel received before expanding starts ends the request with
                // CANCELLED_EXPANDING and the template's ID.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, templatePlaylistID);
                    return;
                } else if (templatePlaylist != null){
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the volatile field, so onStartCommand and onDestroy can cancel
                        // it while expand runs.
                        expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.folder);
                        if (expander != null) {
                        String[] songFileNames = resources.getStringArray(songFileNamesResId);
                        String[] songTitles = resources.getStringArray(songTitlesResId);
                        String[] songDescriptions = resources.getStringArray(songDescriptionsResId);
                        String[] songTypes = resources.getStringArray(songTypesResId);

                        expander.description = templatePlaylist.description;
                        expander.author = templatePlaylist.author;
                        expander.category = templatePlaylist.category;
                        expander.creator = templatePlaylist.creator;

                        // The arrays are passed in the order files, titles, descriptions, types,
                        // and build() gives the expanded playlist.
                        newPlaylist = expander.expand(songFileNames, songTitles, songDescriptions, songTypes ).build();
                        }
                    }
                }
                // A cancelled expander takes priority over a built playlist, so nothing is
                // published or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, templatePlaylistID);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    //notify the audio service about the template playlist
                    AudioService.onPlaylistExpanded(templatePlaylist);
                    // send a message to the GUI by passing the id of the new expanded playlist
                    if (newPlaylist != null) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msgIntent.addCategory( Intent. CATEGORY_DEFAULT);

                        //Note that template playlist will be replaced by expanded playlist so that it can be saved to persistant storage, etc.
                        currentPlaylist = newPlaylist;
                        msgIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist( newPlaylist, playlistFilename );
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, templatePlaylistID);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);  //current playlist null
                sendErrorBroadcast(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE always writes the static currentPlaylist; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
        } else if (ACTION_CANCEL.equals(action)) {
            //cancelling is handled in onStartCommand
        }
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent joins the worker
        // queue, so a cancel reaches work that is already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping the service also leads to onDestroy, which cancels whatever is still
            // active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
