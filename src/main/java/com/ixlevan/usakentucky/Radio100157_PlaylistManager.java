/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step's PlaylistStatus is persisted to
 * private SharedPreferences, so other components can query progress through the static getStatus
 * helpers. A load reads the named file through a PlaylistLoader, rejects it as stale when it is
 * older than the max age, and keeps the result in the static loadedPlaylist. An expand builds a
 * new playlist from that loaded playlist plus four string-array resources, replaces loadedPlaylist
 * with it, and can then save it. Cancel intents are intercepted in onStartCommand on the main
 * thread, which sets the volatile cancelled, loader and expander state that the worker checks
 * between steps.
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

public class Radio100157_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio100157_PlaylistManager() {
		super("Radio100157_PlaylistManager");
	}

	/**
	 * Static, so it outlives one service instance within the process. A successful load or expand
	 * sets it, and the expand and save actions read it, so an expand or save with nothing loaded
	 * takes the error path.
	 */
	static private Playlist loadedPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. It is never set back to false, so later load or expand requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * These hold the object currently doing work, so that a cancel on the main thread or onDestroy
	 * can mark it cancelled; savePlaylist reuses the loader field for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * FILENAME names the file to read or write. MAX_AGE_MILLISECS is the staleness limit, where
	 * zero or less turns the check off. STATUS carries a PlaylistStatus name in outgoing
	 * broadcasts.
	 */
	final static String FILENAME_EXTRA           = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	final static String PLAYLIST_ID_EXTRA        = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
	final static String STATUS_EXTRA             = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
	final static String MAX_AGE_MILLISECS_EXTRA  = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These are ids of string-array resources read by the expand action; an absent extra reads as
	 * 0.
	 */
	final static String FILES_RES_ID_EXTRA        	= "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
	final static String TITLES_RES_ID_EXTRA       	= "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
	final static String DESCRIPTIONS_RES_ID_EXTRA 	= "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String TRACK_TYPES_RES_ID_EXTRA  	= "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	final static String SAVE_AFTER_EXPANDING_EXTRA = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The prefix ends with a dot. Dropping that last character gives the SharedPreferences file
	 * name shared by saveStatus and getStatus.
	 */
	final static String action_prefix = "com.ixlevan.usakentucky.Radio100157.PlaylistManager.";

	final static String action_load         = action_prefix + "action.LOAD";
	final static String action_expand       = action_prefix + "action.EXPAND";
	final static String action_cancel       = action_prefix + "action.CANCEL";
	final static String action_save         = action_prefix + "action.SAVE";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	final static String broadcast_error                 = action_prefix + "broadcast.ERROR";
	final static String broadcast_playlist_loaded       = action_prefix + "broadcast.PLAYLIST_LOADED";
	final static String broadcast_playlist_not_loaded   = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	final static String broadcast_playlist_expanded     = action_prefix + "broadcast.PLAYLIST_EXPANDED";
	final static String broadcast_playlist_saved        = action_prefix + "broadcast.PLAYLIST_SAVED";

	final static String STATUS_SHARED_PREF_KEY = "STATUS";

	/**
	 * commit() writes synchronously, so the status is stored before the broadcast that usually
	 * follows it, and a receiver calling getStatus sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(action_prefix.substring(0, action_prefix.length()-1), 
				Context.MODE_PRIVATE);
		
        if (sharedPreferences != null) {
        	SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        	if (preferenceEditor != null) {
        		preferenceEditor.putString(key, status.name());
		        preferenceEditor.commit();
	        }
        }
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise the stored constant name is
	 * mapped back with valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				action_prefix.substring(0, action_prefix.length()-1), Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_SHARED_PREF_KEY)) {
            String name = sharedPreferences.getString(STATUS_SHARED_PREF_KEY,
            		                                  PlaylistStatus.UNKNOWN.name());
            
            status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	/**
	 * These let activities check progress by reading the persisted status instead of the service's
	 * instance field.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This is an in-memory copy of the last status set. The error and not-loaded broadcasts and
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Updates the field and the persisted value together, so both views stay in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_SHARED_PREF_KEY, newStatus);
	}

	/**
	 * A null filename or playlistID is left out of the intent, so receivers must allow for missing
	 * extras. STATUS_EXTRA carries the status set just before the call, which tells the receiver
	 * which step failed.
	 */
	private void broadcastError(final String filename,
			                    final String playlistID) {
        Intent intent = new Intent();
        
        intent.setAction(broadcast_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null)
            intent.putExtra(Radio100157_PlaylistManager.FILENAME_EXTRA, filename);
        
        if (playlistID != null)
            intent.putExtra(Radio100157_PlaylistManager.PLAYLIST_ID_EXTRA, playlistID);

        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        
        intent.setAction(broadcast_playlist_saved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Radio100157_PlaylistManager.FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the playlist through a new PlaylistLoader wrapping it. On success it sets SAVED and
	 * broadcasts the filename; a null playlist, null or empty filename, or IOException gives
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
    	
		// Storing the saver in the loader field makes it reachable by a cancel. onDestroy leaves
		// it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
    }

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so this intent accepts the file
	 * whatever its age. Intents without the extra get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context,
			                       final String filename) {
        Intent intent =
        		new Intent(Radio100157_PlaylistManager.action_load, null, context, Radio100157_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }
	
	/**
	 * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING when the file is stale, missing or
	 * unreadable. If the loader was cancelled or failed without an exception, it returns null and
	 * leaves the status unchanged, so it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
			
		loader = new Playlist.PlaylistLoader();
	    
		if (loader != null) {
		    try {
		    	// The time is taken before the load, so the age is measured from when the request
		    	// started.
		    	long currentTimeMillisecs = System.currentTimeMillis();
		    	
		    	loader.load(this, filename);
	
		        if (! loader.isCancelled() && ! loader.hasFailed()) {
		        	// Example: with a max age of 86400000 ms (one day) and timestamp 25 hours
		        	// ago, the age is 90000000 ms, so the file is STALE. A negative age, meaning a
		        	// modification time in the future, is also treated as stale.
		        	long ageMillisecs = currentTimeMillisecs - loader.timestamp;
		        	
		    		// A max age of zero or less skips the check, so any timestamp is accepted.
		    		if (maxAgeMillisecs > 0 
		    				&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    			
		    			return playlist;
		    		}
		    		
		        	// The playlist is built and AudioService notified only after the freshness
		        	// check passes.
		        	playlist = loader.getPlaylist(this);
		        	
			        setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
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
	 * These let other components read or replace the playlist that a later expand or save works
	 * on.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist )
	{
		loadedPlaylist = playlist;
	}

	static public String getActionPrefix() {
		return action_prefix;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this manager, and the framework calls onCreate before any
		// intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (action_load.equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra(Radio100157_PlaylistManager.FILENAME_EXTRA);
				
				// defaults to one day
				final long maxAgeMillisecs =
						intent.getLongExtra(Radio100157_PlaylistManager.MAX_AGE_MILLISECS_EXTRA,
							86400000L);

		        if (filename == null || "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		        	return;
		        }
		        
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        	
	        	// Cancellation is checked after loading, because a cancel can arrive on the main
	        	// thread while loadPlaylist runs. Any of the three flags turns the result into
	        	// CANCELLED_LOADING.
	        	if (! cancelled
	        			&& (loader == null || ! loader.isCancelled())
	        			&& (expander == null || ! expander.isCancelled())) {
	        		if (playlist != null) {
	        			if (playlist != null) {
	        		        
	        		        Intent broadcastIntent = new Intent();
	        		        
	        		        broadcastIntent.setAction(broadcast_playlist_loaded);
	        		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		 
	        		        // loadedPlaylist is replaced only after a successful, uncancelled
	        		        // load, so a failed load keeps the previous playlist for later expand
	        		        // or save.
	        		        loadedPlaylist = playlist;

	        		        broadcastIntent.putExtra(Radio100157_PlaylistManager.FILENAME_EXTRA, filename);
	        		        broadcastIntent.putExtra(Radio100157_PlaylistManager.PLAYLIST_ID_EXTRA,
	        		        		                 playlist.id);

	        		        broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        			
	        			return;
	        		}
	        		
	        		// Broadcast intent that playlist was NOT loaded.

	                Intent broadcastIntent = new Intent();
	        		
	        		// This is reached when loadPlaylist returned null. STATUS_EXTRA then holds
	        		// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
	        		// throwing.
	        		broadcastIntent.setAction(broadcast_playlist_not_loaded);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        		broadcastIntent.putExtra(Radio100157_PlaylistManager.STATUS_EXTRA, status.name());
	        		broadcastIntent.putExtra(Radio100157_PlaylistManager.FILENAME_EXTRA, filename);

	        		broadcastManager.sendBroadcast(broadcastIntent);
	        	} else {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
	        	}
			} else if (action_expand.equals(action)) {
				
				// Works on the static loadedPlaylist, not on anything in the intent, so a load or
				// setLoadedPlaylist must come first.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = loadedPlaylist;

		        String playlistID = null;
		        
		        int filesResID = 0;
		        int titlesResID = 0;
		        int descriptionsResID = 0;
		        int trackTypesResID = 0;
		        
		        String filenameToSaveAs = null;
		        
		        boolean saveAfterExpanding = false;
		        
		        if (playlist != null) {
		        	playlistID = playlist.id;

		        	filesResID = intent.getIntExtra(Radio100157_PlaylistManager.FILES_RES_ID_EXTRA, 0);
		        	titlesResID = intent.getIntExtra(Radio100157_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
		        	descriptionsResID = intent.getIntExtra(Radio100157_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
		        	trackTypesResID = intent.getIntExtra(Radio100157_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
		        	
		        	filenameToSaveAs = intent.getStringExtra(Radio100157_PlaylistManager.FILENAME_EXTRA);
		        	
		        	// Saving after expansion is allowed only when the target filename is not the
		        	// empty string.
		        	if (! "".equals(filenameToSaveAs)) {
		        		saveAfterExpanding =
		        				intent.getBooleanExtra(Radio100157_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
		        	}
		        } else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
		        	return;
		        }
		        
		        String[] files = null;
		        String[] titles = null;
		        String[] descriptions = null;
		        String[] trackTypes = null;

		        Playlist expandedPlaylist = null;
		        
		        // This is checked before any resources are read, so a cancel that arrived earlier
		        // skips the work entirely.
		        if (cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, playlist.id);
		            return;
		        } else if (playlist != null) {
		        	
		        	Resources res = getResources();

		        	if (res != null) {
			            // The expander gets the original id and folder. The copied creator,
			            // author, description and category carry the original metadata into the
			            // expanded playlist.
			            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		        		
		        		if (expander != null) {
				        	files = res.getStringArray(filesResID);
				        	titles = res.getStringArray(titlesResID);
				        	descriptions = res.getStringArray(descriptionsResID);
				        	trackTypes = res.getStringArray(trackTypesResID);
			            	
				        	expander.creator = playlist.creator;
				        	expander.author = playlist.author;
				        	expander.description = playlist.description;
				        	expander.category = playlist.category;
				        	
			        		expandedPlaylist = 
			        				expander.expand(files, titles, descriptions, trackTypes).build();
			            }
		        	}
		        }

		        // A cancel can arrive during expand(). It is checked before the null test, so a
		        // cancelled run reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
		        if (expander != null && expander.isCancelled()) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, playlistID);
		            return;
		        }

		        if (expandedPlaylist == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistID);
		            return;
		        } else {
		            setStatus(PlaylistStatus.EXPANDED);
		            AudioService.onPlaylistExpanded(playlist);
		        }

    			if (expandedPlaylist != null) {
    				
    		        Intent broadcastIntent = new Intent();
    		        
    		        broadcastIntent.setAction(broadcast_playlist_expanded);
    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		 
    		        // loadedPlaylist is replaced before the broadcast, so receivers calling
    		        // getLoadedPlaylist see the expanded playlist.
    		        loadedPlaylist = expandedPlaylist;

    		        broadcastIntent.putExtra(Radio100157_PlaylistManager.PLAYLIST_ID_EXTRA,
    		        		expandedPlaylist.id);

    		        broadcastManager.sendBroadcast(broadcastIntent);
    			}
		        
		        // The save runs after the expanded broadcast, so receivers get the expanded
		        // broadcast first and then the saved or error one. The status moves from EXPANDED
		        // to SAVING to SAVED.
		        if (saveAfterExpanding) {
		        	savePlaylist(expandedPlaylist, filenameToSaveAs);
		        }
			} else if (action_save.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null loadedPlaylist or
				// filename leads to ERROR_SAVING there.
				setStatus(PlaylistStatus.SAVING);

		        Playlist playlist =
		        		loadedPlaylist;

		        String filename = intent.getStringExtra(Radio100157_PlaylistManager.FILENAME_EXTRA);

		        savePlaylist(playlist, filename);
			} else if (action_cancel.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued for the worker, so a cancel takes
	 * effect while a long load or expand is still running. The cancel intent is still passed to
	 * super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, 
                              final int flags, 
			                  final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (action_cancel.equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Cancels a loader that is still pending or running, except while saving, so a save in
     * progress can finish writing. An active expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && loader != null  && (loader.isPending() || loader.isRunning()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();

        super.onDestroy();
    }
}
