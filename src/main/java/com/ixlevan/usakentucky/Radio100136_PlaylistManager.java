/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in a volatile field and,
 * through setStatus, in a private SharedPreferences file, so the static readers can poll progress
 * from other components. Results go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so a LOAD must succeed before they have a playlist to work on.
 * A CANCEL intent is caught in onStartCommand on the main thread and flags the loader and expander
 * the worker is using.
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

public class Radio100136_PlaylistManager extends IntentService {

	public Radio100136_PlaylistManager() {
		super("Radio100136_PlaylistManager");
	}

	/**
	 * Shared with callers through the static accessors; replaced only by setCurrentPlaylist or
	 * after a successful load or expansion, so a failed request leaves the previous playlist in
	 * place.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a CANCEL intent and never reset, so later requests to this service instance end as
	 * CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	   /**
	    * The maximum age of 0 makes loadPlaylist accept the saved playlist however old it is; the
	    * one-day default in onHandleIntent applies only when this extra is absent.
	    */
	   static Intent buildLoadIntent(Context context, String filename) {
	    	Intent intent = new Intent("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.LOAD", null, context, Radio100136_PlaylistManager.class);
	    	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
	    	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    	return intent;
	    }

	    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
	    	Playlist playlist = null;
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					// The clock is read before loading, so the age is measured from when the
					// request started rather than after the file I/O.
					final long now = System.currentTimeMillis();
					loader.load(this, filename);
					// A cancelled or failed load returns null and leaves the status unchanged.
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Example: with a limit of 86400000 ms, a playlist stamped 25 hours
						// earlier gives age 90000000, which exceeds the limit and is STALE; a
						// timestamp later than now gives a negative age and is also STALE.
						final long age = now - loader.timestamp;
						// a non-positive maximum age accepts a playlist of any age
						if (maxPlaylistAge > 0L && (age < 0L || age > maxPlaylistAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores the playlist in
							// currentPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				} catch (FileNotFoundException e) {
					// A missing file is reported as NOT_FOUND, kept apart from other I/O failures.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
	    }

		/**
		 * All status changes go through here so the field and the persisted copy that the static
		 * readers see stay in step.
		 */
		private void setStatus(PlaylistStatus status) {
			this.status = status;
			writeStatus("STATUS", status);
		}
	    
		private void writeStatus(String key, PlaylistStatus status) {
			SharedPreferences prefs = getSharedPreferences("com.ixlevan.usakentucky.Radio100136.PlaylistManager", MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(key, status.name());
					// commit writes synchronously, so the new status is stored before any
					// broadcast that follows it.
					editor.commit();
				}
			}
		}

	
	/**
	 * Returns UNKNOWN when no status has been written yet; callers need no reference to the
	 * running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usakentucky.Radio100136.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio100136_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Same string as the SharedPreferences file name, followed by a dot.
	 */
	public static String getPrefix() {
		return "com.ixlevan.usakentucky.Radio100136.PlaylistManager.";
	}
	
	/**
	 * Any path that misses the early return, namely a null playlist, a null or empty filename or
	 * an IOException, ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load and any active
		// expansion are cancelled as the service stops.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here on the worker thread one at a time, so requests do not overlap.
		if (intent == null) return;
		
		final String action = intent.getAction();
		if ("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
			// 86400000 ms is 24 hours.
			final long maxAge = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || "".equals(filename)) {
    	    	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
            // Any of the three cancel flags turns the result into CANCELLED_LOADING, even when a
            // playlist was read.
            if (!cancelled && !((loader != null) && loader.isCancelled()) && !((expander != null) && expander.isCancelled())) {
            	if (playlist != null) {
                	if (playlist != null) {
                		Intent loadedIntent = new Intent();
                		loadedIntent.setAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_LOADED");
                		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Stored before the broadcast is sent, so a receiver calling
                		// getCurrentPlaylist sees the new playlist.
                		currentPlaylist = playlist;
                		loadedIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
                		loadedIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                		broadcastManager.sendBroadcast(loadedIntent);
                	}
            	} else {
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status tells receivers why nothing loaded, for example STALE or
                	// NOT_FOUND.
                	notLoadedIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
                	notLoadedIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
                	broadcastManager.sendBroadcast(notLoadedIntent);
            	}
            } else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
    	}
		else if ("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.EXPAND".equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = null;
    		// This local shadows the static field and holds the playlist as it was before
    		// expansion.
    		Playlist currentPlaylist = getCurrentPlaylist();
    		if (currentPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
        	final String playlistId = currentPlaylist.id;
    		// Each resource ID defaults to 0, which getStringArray cannot resolve, so callers must
    		// supply all four.
    		final int filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
    		final int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
    		final int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		final int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		final String saveExpandedFilename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
    		// A missing filename counts as not empty here; savePlaylist then rejects it and
    		// reports ERROR_SAVING.
    		final boolean saveAfterExpanding = !"".equals(saveExpandedFilename)
    				&& intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylist.id);
    			return;
    		} else if (currentPlaylist != null) {
        		final Resources resources = getResources();
        		if (resources != null) {
        			expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                	if (expander != null) {
                		final String[] files = resources.getStringArray(filesResId);
                		final String[] titles = resources.getStringArray(titlesResId);
                		final String[] descriptions = resources.getStringArray(descriptionsResId);
                		final String[] trackTypes = resources.getStringArray(trackTypesResId);
    					expander.description = currentPlaylist.description;
    					expander.author = currentPlaylist.author;
    					expander.category = currentPlaylist.category;
    					expander.creator = currentPlaylist.creator;
                		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                	}
        		}
    		}
    		
    		// Checked first, so a cancelled expansion is reported as cancelled even if build
    		// returned a playlist.
    		if ((expander != null) && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    		} else if (playlist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService receives the pre-expansion playlist, since the static field gets
    			// the expanded one only below.
    			AudioService.onPlaylistExpanded(currentPlaylist);
    			if (playlist != null) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		Radio100136_PlaylistManager.currentPlaylist = playlist;
            		broadcastIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            		broadcastManager.sendBroadcast(broadcastIntent);
    			}
    			
    			if (saveAfterExpanding) {
    		        // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
    		        // and then SAVED or ERROR_SAVING.
    		        savePlaylist(playlist, saveExpandedFilename);
    			}
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}
    	}
    	else if ("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.SAVE".equals(action)) {
    		// SAVING also keeps onDestroy from cancelling the loader during the save.
    		setStatus(PlaylistStatus.SAVING);
    		final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
    		savePlaylist(currentPlaylist, filename);
    	}
    	else if ("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.CANCEL".equals(action)) {
    		// cancellation is handled in onStartCommand
    	}
	}

	/**
	 * The status extra comes from the field, so callers set the status first; null filename or ID
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error;
		error = new Intent();
		error.setAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saved;
		saved = new Intent();
		saved.setAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(saved);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the loader and expander are
		// flagged while the worker may still be busy with an earlier request.
		if ((intent != null) && "com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still handed to super and queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
