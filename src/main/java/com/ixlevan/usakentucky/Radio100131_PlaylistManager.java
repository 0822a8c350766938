/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent loads a playlist from a
 * file, expands the current playlist from string-array resources, or saves it, while a CANCEL
 * intent is handled at once in onStartCommand. Each step records a PlaylistStatus in the volatile
 * field and in private shared preferences under "STATUS", so the static helpers can report
 * progress to other components. Outcomes go out through LocalBroadcastManager with the filename,
 * playlist id or status as extras. A successful load or expansion is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so one of them or setCurrentPlaylist has to run
 * first.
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

public class Radio100131_PlaylistManager extends IntentService {
	/**
	 * Mirrored to preferences by setStatus; broadcastError and the NOT_LOADED broadcast send its
	 * name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand on the main thread; read on the worker thread
	 * after loading and before expanding, hence volatile.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio100131_PlaylistManager() {
        super("Radio100131_PlaylistManager");
    }

    /**
     * Creates a Loader intent with the specified parameters.
     * Intent-built requests use a max age of zero, so the age of the file is not checked.
     */
    static Intent createIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100131_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent would fall back to its one-day default and could
        // report STALE instead of loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
}
    
    /**
     * Loads the specified file.  If the file exists, and is not older than the specified maxAgeMillisecs,
     * attempts to load it as a playlist.  If successful, returns a new Playlist representing
     * the playlist, or returns null if not.
     * 
     * If the file is older than maxAgeMillisecs or doesn't exist, only the status is updated and null is returned.
     * 
     * @param maxAgeMillisecs if zero or less, does not evaluate age.  if positive, the file is only loaded if it is no older than this value.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
    	// Stays null on every path except a fresh, uncancelled, successful load.
    	Playlist result = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load()
        // runs.
        Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
	        try {
	        	long now = System.currentTimeMillis();
	        	// A missing file surfaces as FileNotFoundException and other read problems as
	        	// IOException, and the catches below map them to NOT_FOUND and ERROR_LOADING.
	        	loader.load(this, filename);
	
	            // When the loader was cancelled or failed, null comes back and no status is set
	            // here, so onHandleIntent's cancel check or its NOT_LOADED broadcast decides what
	            // is reported.
	            if (! loader.isCancelled()) {
	            	if (! loader.hasFailed()) {
	            		// Example: timestamp 90,000,000 ms before now against the default
	            		// 86,400,000 ms limit gives STALE.
	            		long age = now - loader.timestamp;
	                    
	            		// A zero or negative limit, as sent by createIntent, skips the age test
	            		// entirely.
	            		if (maxAgeMillisecs > 0) {
		            		// A negative age means timestamp is later than now; it is treated as
		            		// stale rather than fresh.
		            		if (age < 0 || age > maxAgeMillisecs) {      // the existing file is too old
		                        setStatus(PlaylistStatus.STALE);
		                        return result;
		                        
		            		}
	            		}
	            		
	            		result = loader.getPlaylist(this);
	            		// Status becomes FRESH before AudioService is told, so anything it queries
	            		// already sees the new state.
	            		setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(result);
	            	}
	            }
	
	            return result;
	        }
	        catch (FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
	            return result;
	        }
	        catch (IOException ex) {
	            ex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
	            return result;
	        }
        }

        return result;
    }
    
    /**
     * Reads the persisted value rather than the instance field, so callers need only a context.
     * Returns UNKNOWN when nothing has been stored; valueOf would throw on a stored string that is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return result;
    }
    
    public static String getPrefix() {
    	return "com.ixlevan.usakentucky.Radio100131.PlaylistManager.";
    }
    
    final static String PREFS_NAME = "com.ixlevan.usakentucky.Radio100131.PlaylistManager";
    
    final static String ACTION_LOAD = getPrefix() + "action.LOAD";
    final static String ACTION_SAVE = getPrefix() + "action.SAVE";
    final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    
    /**
     * Static fields initialize in textual order, so this must stay above the BROADCAST_ constants
     * built from it.
     */
    final static String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    
    final static String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final static String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    final static String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Extras use a prefix that differs from the one getPrefix gives actions and broadcasts.
     */
    final static String EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.extra.";

    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips saving and falls through to the
     * ERROR_SAVING status and error broadcast. A successful save returns early, so those final
     * lines run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && filename != null && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a CANCEL arriving during the save reaches this
			// loader; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * The field is updated first and then persisted; commit writes synchronously, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs != null) {
    		SharedPreferences.Editor pe = prefs.edit();
    		
    		if (pe != null) {
    			pe.putString(key, status.name());
    			pe.commit();
    		}
    	}
    }
    
	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when known.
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
		
		broadcastManager.sendBroadcast(intent);
	}
	
    /**
     * These helpers read the persisted status, so they work from any context whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)
		;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)
		;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cut short when the service is destroyed; loading and expanding are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a rejected request
				// moves through it to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = load(filename, maxAgeMillisecs);
	
					// Any of the three cancel signals overrides whatever status load() set,
					// including FRESH.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
			    			if (playlist != null) {
				    			Intent savedIntent = new Intent();
				    			savedIntent.setAction(BROADCAST_LOADED);
				    			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The shared playlist is replaced before the broadcast goes out,
				    			// so receivers calling getCurrentPlaylist see the new one.
				    			currentPlaylist = playlist;
				    			savedIntent.putExtra(EXTRA_FILENAME, filename);
				    			savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    			
				    			broadcastManager.sendBroadcast(savedIntent);
			    			}
						}
						else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING as set by
							// load(), letting receivers tell why nothing was loaded.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load, expansion or setCurrentPlaylist left
				// here.
				Playlist playlist = Radio100131_PlaylistManager.currentPlaylist;

				if (playlist != null) {
					String playlistIdLocal = playlist.id;
					
					// Each id defaults to 0 when its extra is absent, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSave = (! "".equals(filename))
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					;

					Playlist expandedPlaylist = null;

					// A pending cancel stops the request before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the source playlist's metadata so the expanded playlist
								// keeps it.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.creator = playlist.creator;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else {
						expandedPlaylist = null;
					}

					// Cancellation during expansion wins over a built result; nothing is stored or
					// broadcast as expanded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdLocal);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null) {
				    			Intent expandedIntent = new Intent();
				    			expandedIntent.setAction(BROADCAST_EXPANDED);
				    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The expanded playlist replaces the shared one before the
				    			// broadcast, and the save below writes that same object.
				    			currentPlaylist = expandedPlaylist;
				    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    			
				    			broadcastManager.sendBroadcast(expandedIntent);
			    			}
							
							// Status then moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING.
							if (shouldSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdLocal);
						}
					}
				}
				else { // playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null shared playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = Radio100131_PlaylistManager.currentPlaylist;
				String pathAndFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, pathAndFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onHandleIntent serves queued intents one at a time, so a CANCEL
			// queued behind a running request would arrive too late. The super call below still
			// queues it, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
