/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping progress as a
 * PlaylistStatus both in a field and in private SharedPreferences, and reporting each outcome
 * through local broadcasts. A successful load or expand stores its result in the static
 * sharedPlaylist, which expand and save read. An expand therefore needs a playlist already placed
 * there by a load, an earlier expand or setSharedPlaylist. A cancel request is handled on the main
 * thread in onStartCommand, which sets volatile flags that the worker checks after loading or
 * expanding. Other components poll the stored status through readStatus and the three status
 * helpers.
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

public class Radio100144_PlaylistManager extends IntentService 
{
	private static final String ACTION_LOAD   = "com.ixlevan.usakentucky.Radio100144.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usakentucky.Radio100144.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.ixlevan.usakentucky.Radio100144.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usakentucky.Radio100144.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME = "com.ixlevan.usakentucky.Radio100144.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; set by a successful load or expand and by
	 * setSharedPlaylist, and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Result actions, each sent through the LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered with that manager in this process see them.
	 */
	static final String ACTION_PLAYLIST_LOADED = 
		"com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = 
		"com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = 
		"com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	static final String ACTION_PLAYLIST_SAVED = 
		"com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	static final String ACTION_ERROR = 
		"com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PREFIX = 
		"com.ixlevan.usakentucky.PlaylistManager.extra.";
	
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String TITLES_RES_ID  = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Max age for a load; zero or a negative value turns off the staleness check in loadPlaylist.
	 */
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio100144_PlaylistManager() {
        super("Radio100144_PlaylistManager");
    }
    
	/**
	 * Builds a LOAD intent with a max age of 0, so a file loaded through it is never reported
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio100144_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Read a playlist file.
     * @param maxAgeMillis If positive, a file older than this is treated as stale.
     * @return the playlist, or null if it is missing, stale, cancelled or could not be read.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// The time is sampled before load runs, so the time spent reading does not add to
    			// the measured age.
    			long nowMilliSecs = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A cancelled or failed loader yields null without changing status, so the
    			// caller's LOADING stays in place.
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    				long ageMilliseconds = nowMilliSecs - playlistLoader.timestamp;
    				// Example: now 10,000 and file timestamp 4,000 give an age of 6,000; with a
    				// max of 5,000 the file is STALE and null is returned. A timestamp later than
    				// now gives a negative age, which is also STALE when a max is set.
    				if (maxAgeMillis > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillis)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = playlistLoader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService is told here, before the caller's cancel check, so it is
    					// notified even if the load is later reported as cancelled.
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
	 * Reads the status last written by storeStatus, which stays in preferences after the service
	 * stops, and returns UNKNOWN if none was stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				st = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return st;
	}

	public static String getPackagePrefix() {
		return "com.ixlevan.usakentucky.Radio100144.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast; otherwise the result is SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    		if (playlistLoader != null) {
    			try {
    				playlistLoader.save(this, filename);
    				success = true;
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);                         
    			} catch (IOException e) {
    				e.printStackTrace();
    				success = false;
    			}
    		}
    	}
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
	
	/**
	 * Set the status, both locally and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first because broadcastError copies status.name() into its intent.
		status = value;
		storeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);                         
	}

	/**
	 * commit() writes synchronously, so a caller of readStatus sees the new value as soon as this
	 * returns.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(FILENAME, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);                         
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These read the persisted status rather than the field, so any ContextWrapper can call them
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.LOADING || 
			   st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.SAVING ||
			   st == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast method uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone; otherwise a pending or running loader is marked
        // cancelled. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) { 
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
    	super.onDestroy();
    }

	/**
	 * Expand, load, or save a playlist in the background. Send broadcasts to
	 * indicate status.
	 * Expand: The Intent should have Files, Titles, Descriptions, and Track types resource IDs. 
	 * Load: The Intent should have a Filename string.
	 * Save: The Intent should have a Filename string.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(FILENAME);
    			// Defaults to one day when the extra is absent; createLoadIntent always sets 0.
    			final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
    			// Cancellation wins over the load result: even a playlist that was read and
    			// already passed to AudioService ends as CANCELLED_LOADING with an error
    			// broadcast, and it is not shared.
    			if (cancelled ||
    				playlistLoader != null && playlistLoader.isCancelled() || 
    				playlistExpander != null && playlistExpander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			// The not-loaded broadcast carries the status that loadPlaylist left: STALE,
    			// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed without
    			// throwing.
    			if (playlist == null) {
    				Intent notLoadedIntent = new Intent();
    				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				notLoadedIntent.putExtra(STATUS, status.name());
    				notLoadedIntent.putExtra(FILENAME, filename);
    				broadcastManager.sendBroadcast(notLoadedIntent);                         
    			} else {
    				if (playlist != null) {
    					Intent loadedIntent = new Intent();
    					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Shared before the broadcast so that a receiver can fetch it with
    					// getSharedPlaylist.
    					sharedPlaylist = playlist;
    					loadedIntent.putExtra(FILENAME, filename);
    					loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(loadedIntent);                         
    				}
    			}
    			return;
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			final Playlist playlist = getSharedPlaylist();
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			final String playlistId = playlist.id;
    			// Each ID must name a string array resource; the four arrays are passed to the
    			// expander together.
    			final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(FILENAME);
    			// Saving after expanding needs a non-empty filename and the flag. A null filename
    			// passes this test, so with the flag set, savePlaylist later rejects it and
    			// reports ERROR_SAVING.
    			final boolean saveUponExpanding = "".equals(filename) ? 
    						false :
                			intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
    			Playlist expandedPlaylist = null;
    			// A cancel that arrived before expansion starts stops here with
    			// CANCELLED_EXPANDING.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				expandedPlaylist = null;
    				return;
    			} else if (playlist != null) {
    				Resources resources = this.getResources();
    				if (resources != null) {
    					// The expander is built from the current playlist's id and folder, and
    					// gets its creator, description, author and category below.
    					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
    					if (playlistExpander != null) {
    						String[] files = resources.getStringArray(filesResId);
    						String[] titles = resources.getStringArray(titlesResId);
    						String[] descriptions = resources.getStringArray(descriptionsResId);
    						String[] trackTypes = resources.getStringArray(trackTypesResId);
    						playlistExpander.creator = playlist.creator;
    						playlistExpander.description = playlist.description;
    						playlistExpander.author = playlist.author;
    						playlistExpander.category = playlist.category;
    						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			// A cancel during expansion overrides its result, even if a playlist was built.
    			if (playlistExpander != null && playlistExpander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			}
    			if (expandedPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			} else {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService gets the playlist as it was before expanding, not the expanded
    				// one.
    				AudioService.onPlaylistExpanded(playlist);
    				if (expandedPlaylist != null) {
    					Intent expandedIntent = new Intent();
    					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The expanded playlist replaces the shared one before the broadcast, so a
    					// later SAVE writes the expanded version.
    					sharedPlaylist = expandedPlaylist;
    					expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
    					broadcastManager.sendBroadcast(expandedIntent);                         
    				}
    				// The status then moves from EXPANDED to SAVING, and on to SAVED or
    				// ERROR_SAVING.
    				if (saveUponExpanding) {
    					savePlaylist(expandedPlaylist, filename);
    				}
    			}
    			return;
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever the shared playlist holds; if nothing was loaded or expanded it
    			// is null, and the save reports ERROR_SAVING.
    			savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME));
    			return;
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Nothing to do here; the cancel took effect when onStartCommand received it.
    			return;
    		}
    	}
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super below, which queues it for
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
