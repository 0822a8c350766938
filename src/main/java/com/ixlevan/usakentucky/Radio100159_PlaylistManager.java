/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * updates the volatile field and also commits the status name to private shared preferences, so
 * the static helpers can read the last status from any context. The static currentPlaylist is
 * shared by all requests: a successful load or expansion replaces it, and expand and save work on
 * whatever it holds. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * flag cancellation and stop the loader or expander while an earlier request is still being
 * handled.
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
 * Provides background management of playlists.
 */
public class Radio100159_PlaylistManager extends IntentService {
	// Status of playlist loading or manipulation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The current playlist.
	private static Playlist currentPlaylist = null;
	// Used to load playlists.
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Used to expand playlists.
	private volatile Playlist.PlaylistExpander playlistExpander;
	// True if this service has been cancelled.
	private volatile boolean cancelled;
	// Used to broadcast messages.
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Radio100159_PlaylistManager() {
		super("Radio100159_PlaylistManager");
	}

	// ACTION_LOAD intent setup.
	static Intent createLoadIntent(Context ctx, String filename) {
		// Builds an explicit intent whose action matches the LOAD check in onHandleIntent; the
		// max-age extra is set so the one-day default read there does not apply.
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.LOAD", null, ctx, Radio100159_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the maximum age check.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Loads the playlist.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null when the file is stale, missing, unreadable, cancelled or failed, and
		// onHandleIntent treats null as not loaded.
		Playlist playlist = null;
		// Kept in a field so onDestroy and a CANCEL in onStartCommand can mark this loader
		// cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load that throws nothing sets no status here, so the
				// status set by the caller is kept.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example with maxAgeMillisecs 86400000: a timestamp 90000000 ms old gives
					// STALE and no playlist, and a timestamp in the future gives a negative age,
					// which is also STALE; a max age of 0 or less skips the check.
					long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}			
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status of the last playlist handled by the playlist manager.
	 */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	// UNKNOWN is returned until some status has been stored.
    	PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
    	// Uses the same preferences file as saveStatus, read through the caller's context so
    	// components outside this service can query it.
    	SharedPreferences prefs = ctx.getSharedPreferences("com.ixlevan.usakentucky.Radio100159.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
    		// constant; saveStatus only stores name() values.
    		statusVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return statusVal;
    }
    
	/**
	 * Matches the start of the action and broadcast names, not the extra keys, which use a shorter
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.ixlevan.usakentucky.Radio100159.PlaylistManager.";
	}

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		// Changes only the shared playlist; no status is stored and nothing is broadcast.
		currentPlaylist = playlist;
	}
	
    private void savePlaylist(Playlist playlist, String newPlaylistName) {
    	// Starts as true so a rejected argument or an IOException both end in ERROR_SAVING.
    	boolean failed = true;
    	if (playlist != null && newPlaylistName != null && !"".equals(newPlaylistName)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Stored in the field while status is SAVING, so onDestroy leaves this loader running.
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
		    	try {
		    		playlistLoader.save(this, newPlaylistName);
					setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved(newPlaylistName);
			    	failed = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		if (failed) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so ERROR_SAVING must be set first to reach
			// the STATUS extra.
			broadcastError(newPlaylistName, null);
		}
    }

    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persisting each change lets getStatus see it from other components and from later
		// service instances.
		saveStatus("STATUS", newStatus);
    }
    
	private void broadcastPlaylistSaved(String newPlaylistName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", newPlaylistName);
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);
	}

	 private void saveStatus(String key, PlaylistStatus statusVal) {
		 SharedPreferences prefs = getSharedPreferences("com.ixlevan.usakentucky.Radio100159.PlaylistManager", Context.MODE_PRIVATE);
		 if (prefs != null) {
			 SharedPreferences.Editor editor = prefs.edit();
			 if (editor != null) {
				 editor.putString(key, statusVal.name());
				 // commit writes synchronously, so the new status is visible to getStatus as soon
				 // as setStatus returns.
				 editor.commit();
			 }
		 }
	 }

	 // Broadcasts an error message.
	private void broadcastError(String playlistName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		// Sends the current status, so callers set the error status before calling this.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
		if (playlistName != null) {
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", playlistName);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    // Get the current playlist.
	static Playlist getCurrentPlaylist() {
		// Null until a load or expansion succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Returns true if the playlist manager is currently expanding playlists.
	 */
    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus statusVal = getStatus(ctx);
    	// Reads the persisted status, so it reflects the last setStatus even after this service
    	// instance is gone.
    	return (statusVal == PlaylistStatus.EXPANDING) ? true : false;
    }

	/**
	 * Returns true if the playlist manager is currently loading or expanding playlists.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus statusVal = getStatus(ctx);
    	if (statusVal == PlaylistStatus.LOADING || statusVal == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Returns true if the playlist manager is currently saving or expanding playlists.
	 */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus statusVal = getStatus(ctx);
    	if (statusVal == PlaylistStatus.SAVING || statusVal == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }

    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// Stop the loader, unless the service is saving the playlist.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				// The loader is stopped by setting its state directly.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop the expander.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			// Load action.
            if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.LOAD".equals(action)) {
            	// Set before the filename check so isLoadingOrExpanding reports true for the whole
            	// request.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than one day (86400000 ms) is treated as
				// stale.
				long maxAge = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
            	// Filename must be always set.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loading returns, so a cancel during the load is reported even
					// when a playlist was read; the expander may still be set from an earlier
					// EXPAND in this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Status is set and described by loadPlaylist() if this part of the if() fails.
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when loading succeeds and no
							// cancel was seen.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
						// Carries the reason set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed without an exception.
						broadcastIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
            	} else {
    				// A null or empty filename is reported as a load error without touching the
    				// loader.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
            	}
            } else if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expands the shared playlist; if it is null, the request ends with
            	// ERROR_EXPANDING.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
                	String playlistId = playlist.id;
	            	Playlist expandedPlaylist = null;
	                // Each id defaults to 0 and must name a string-array resource, since
	                // getStringArray throws Resources.NotFoundException for an id it cannot find.
	                final int filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String newPlaylistName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
	                // Saves only when the flag is true and the name is not empty; a null name
	                // still passes, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(newPlaylistName) && intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false;
					// A cancel received before expansion starts stops the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in a field so a CANCEL or onDestroy can cancel the expansion
							// while it runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied onto the expander
								// before expand builds the new playlist.
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.creator = playlist.creator;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expansion is reported as cancelled even if a playlist was built.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(playlist);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						// Always true here, because a null result has already returned above.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saves the expanded playlist under the FILENAME extra only after the
							// expanded broadcast has been sent.
							savePlaylist(expandedPlaylist, newPlaylistName);
						}
					}
            	} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.SAVE".equals(action)) {
            	// Marking SAVING here keeps onDestroy from cancelling the loader; savePlaylist
            	// sets it again.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	final String newPlaylistName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
            	// A null current playlist or a missing name ends in ERROR_SAVING.
            	savePlaylist(playlist, newPlaylistName);
            } else if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled by onStartCommand().
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel action is handled in its own way.
			if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is never reset, so any LOAD or EXPAND still queued in this instance is
				// reported as cancelled.
				cancelled = true;
				// Stop the loader.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Stop the expander.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels again anything still
				// running.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
