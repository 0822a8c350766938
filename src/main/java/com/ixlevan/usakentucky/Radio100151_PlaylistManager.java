/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static is* helpers can check progress
 * from any context. A loaded or expanded playlist is kept in the static currentPlaylist, which is
 * the input for EXPAND and SAVE, so a load or setCurrentPlaylist must come first. An ACTION_CANCEL
 * is caught in onStartCommand on the main thread. It flags the shared loader and expander, and the
 * worker checks those flags after each step.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usakentucky.Playlist.PlaylistExpander;
import com.ixlevan.usakentucky.Playlist.PlaylistLoader;
import com.ixlevan.usakentucky.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing lifecycle of playlist.
 */
public class Radio100151_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus. broadcastError and the not-loaded broadcast copy it into
	 * EXTRA_STATUS, and onDestroy reads it to leave a save in progress alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy set
	 * its state on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Set by an ACTION_CANCEL in onStartCommand, and checked by the load and expand paths once
	 * their work returns.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate, so every broadcast helper depends on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance. It is set after a successful load or expansion
	 * and through setCurrentPlaylist, and it is read as the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private final static String PACKAGE_NAME = "com.ixlevan.usakentucky.Radio100151"; 
	
	private final static String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	// Actions handled by this service

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand; onHandleIntent treats it as a no-op.
	 */
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts sent by this service
	
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
	 * that register these action strings get them.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Keys for Intent extras
	
	public final static String EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.extra.";
	/**
	 * Extras read by onHandleIntent: a long age limit for LOAD, four string-array resource ids for
	 * EXPAND and a filename for all three actions. EXTRA_STATUS and EXTRA_PLAYLIST_ID are added to
	 * outgoing broadcasts.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;
	/**
	 * Honoured only when the filename is not empty; expansion then saves the expanded playlist
	 * under EXTRA_FILENAME.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;
	
	// Key for preference file stored by this class
	
	private final static String PREFERENCES_FILE = PACKAGE_NAME + ".PlaylistManager";
	
	// Keys for values saved in this PREFERENCES_FILE
	
	private final static String STATUS_KEY = "STATUS";
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so the stored playlist is
	 * accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100151_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
}
	
	/**
	 * Runs the loader synchronously and returns a playlist only when it is accepted as fresh.
	 * Every other outcome returns null with the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader itself reports cancelled or failed, the status stays at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistStore = new PlaylistLoader();
    	if (playlistStore != null) {
    		try {
    			// The clock is read before load, so the age is measured from the start of loading.
    			long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Expected groovy cases. Do not log.
				} else {
	        		
	        		// Example: now at 10,000 ms and a stored timestamp of 4,000 ms give an age of
	        		// 6,000 ms. With a max age of 5,000 the playlist is STALE; with a max age of 0
	        		// or less it is FRESH.
	        		long ageMillisecs = nowMillisecs - playlistStore.timestamp;
	        		
	        		if ((maxAgeMillisecs <= 0) ||
	        			((ageMillisecs >= 0) &&					// Negative age means a malformed timestamp.
	        			 (ageMillisecs <= maxAgeMillisecs))) {  // This is meaningful age.
	        			
	        			playlist = playlistStore.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			
	        			// AudioService gets the playlist before onHandleIntent sends the loaded
	        			// broadcast.
	        			AudioService.onPlaylistLoaded(playlist);

	        		} else {
	        			// Loaded playlist is stale.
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
	 * Reads the persisted status, so any component can check progress without binding. It returns
	 * UNKNOWN when the key is absent, and a stored name must match a PlaylistStatus constant or
	 * valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(STATUS_KEY)) {
			 String playlistStatusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			 playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
		    }
        }
        return playlistStatus;
		
	}
	
	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	/**
	 * IntentService needs a no-argument constructor; the string names the worker thread.
	 */
	public Radio100151_PlaylistManager() {
		super("Radio100151_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes through a new PlaylistLoader and sends one broadcast at the end: SAVED on success, or
	 * ERROR with the filename for a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Do some basic parameter checks and quit if they don't pass
		if ((playlist == null) 
			|| (filename == null) 
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * Keeps the field and the preferences copy in step: the field feeds outgoing broadcasts, and
	 * the copy feeds the static is* queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String playlistStatusKey, PlaylistStatus playlistStatus) {
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
        	Editor editor = prefs.edit();
        	if (editor != null) {
                editor.putString(playlistStatusKey, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
        	} 
        }
	}

	/**
	 * Receivers read EXTRA_STATUS to learn which step failed or was cancelled; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistIdentifier) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistIdentifier != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, so during an expansion isLoading, isSaving and
		// isExpanding all return true.
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @see IntentService
	 */
	@Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	/**
     * @see IntentService
     */
    @Override
    public void onDestroy() {
    	// A pending or running load is marked cancelled, but a loader used for a save in progress
    	// is left alone so the file write can finish.
    	if ((status != PlaylistStatus.SAVING) &&
	    			(playlistStore != null)) {
    		if (playlistStore.isPending() || 
    			playlistStore.isRunning()) {
    			playlistStore.state = LoaderState.CANCELLED;
    		}
    	}
    	if ((expander != null) &&
    			(expander.isPending() ||
    			 expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	
    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued
        // before an EXPAND finishes first.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            		if ((filename != null) && !"".equals(filename)) {
	               		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
		               	// Checked after loading because a cancel arrives on the main thread while
		               	// loadPlaylist runs; any cancel flag overrides a loaded playlist.
		               	if (cancelled ||
		               		(
		           			(playlistStore != null) && playlistStore.isCancelled()) ||
		           			((expander != null) && expander.isCancelled())) {
		               		setStatus(PlaylistStatus.CANCELLED_LOADING);
		               		broadcastError(filename, null);
		               		return;
		               	}
                		if (loadedPlaylist != null) {		// Loaded OK
		               		if (loadedPlaylist != null) {
		               			assembleAndSendBroadcastPlaylistLoaded( loadedPlaylist, filename);
		               		}
                			return;
                		} else {
		               		// A null playlist without a cancel means the file was stale, missing,
		               		// unreadable or failed; EXTRA_STATUS says which.
		               		Intent broadcastIntent = new Intent();
		               		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		               		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		               		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		               		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		               		broadcastManager.sendBroadcast(broadcastIntent);
		               		return;
                		}
            		} else {	// A filename was not supplied
	               		setStatus(PlaylistStatus.ERROR_LOADING);
	               		broadcastError(filename, null);
            			return;
            		}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
            	// must have set it first.
            	Playlist playlistForExpansion = Radio100151_PlaylistManager.getCurrentPlaylist();
            	if (playlistForExpansion != null) {
            		Playlist results = null;	// Playlist expanded and returned when successful.
            		String identifier = playlistForExpansion.id;
                	// Each id defaults to 0 when absent; all four are passed to getStringArray, so
                	// each must name a string-array resource.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// "".equals(null) is false, so a missing filename still turns saving on when
                	// the flag is set, and savePlaylist then rejects it with ERROR_SAVING.
                	boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                	if (cancelled) {
                   		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   		broadcastError(null, playlistForExpansion.id);
                   		return;
                	} else if (playlistForExpansion != null) {
            	        Resources resources = getResources();
            	        if (resources != null) {
            	         	// Stored in the field so a cancel or onDestroy on the main thread can
            	         	// stop it mid-expansion.
            	         	expander = new PlaylistExpander(playlistForExpansion.id, playlistForExpansion.folder);
            	        	if (expander != null) {
            		        	String[] files = resources.getStringArray(filesResId);
            		        	String[] titles = resources.getStringArray(titlesResId);
            		        	String[] descriptions = resources.getStringArray(descriptionsResId);
            		        	String[] tracktypes = resources.getStringArray(tracktypesResId);
            		        	expander.creator = playlistForExpansion.creator;
            		        	expander.description = playlistForExpansion.description;
            		        	expander.author = playlistForExpansion.author;
            		        	expander.category = playlistForExpansion.category;
            		        	// The source metadata is copied onto the expander before expand,
            		        	// so the built playlist keeps the creator, description, author and
            		        	// category.
            		        	Playlist expandedPlaylist = expander.expand(files,titles,descriptions,tracktypes).build();
            		        	results = expandedPlaylist;
            	        	}
            	        }
                	}
                	// A cancel during expand overrides any result.
                	if ((expander != null) && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, identifier);
                		return;
                	}
                	if (results != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the source playlist, then currentPlaylist is
                		// replaced with the expanded result before the broadcast.
                		AudioService.onPlaylistExpanded(playlistForExpansion);
                		
      		               	if (results != null) {
    			               		Intent broadcastIntent = new Intent();
    			               		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    			               		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			      				Radio100151_PlaylistManager.currentPlaylist = results;
    			               	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, results.id);
    			               		broadcastManager.sendBroadcast(broadcastIntent);
      		               }
      		           // The save runs after the EXPANDED broadcast, so receivers then get a SAVED
      		           // or ERROR broadcast as well.
      		           if (saveAfterExpanding) {
      		        	   	savePlaylist(results, filename);
      		        	   	return;
      		           }               		
                   		return;	
                	} else {	// Playlist expansion error.
                   		setStatus(PlaylistStatus.ERROR_EXPANDING);
                   		broadcastError(null, identifier);
                		return;
                	}
                } else {
                	// No valid playlist exists to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; savePlaylist reports a null one as
            	// ERROR_SAVING.
            	Playlist playlistForSaving = Radio100151_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistForSaving, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
	/**
	 * Publishes the playlist as current before broadcasting, so a receiver that starts an EXPAND
	 * or SAVE finds it already set.
	 */
	private void assembleAndSendBroadcastPlaylistLoaded( Playlist loadedPlaylist,
			String filename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio100151_PlaylistManager.currentPlaylist = loadedPlaylist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * worker that is already busy. The cancel intent is still queued and then ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a loader or expander
				// that is still pending or running.
				this.stopSelf();
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}
}
