/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in the volatile status field and in private SharedPreferences, so other components can poll it
 * through readStatus and the isXxx helpers. A load reads a file through Playlist.PlaylistLoader
 * and keeps the result in the static loadedPlaylist. An expand builds a new playlist from four
 * string-array resources plus the loaded playlist's metadata and can then save it, while a save
 * writes loadedPlaylist. Cancel requests are acted on in onStartCommand on the main thread, which
 * flags the shared loader and expander so that running work can stop.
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

public class Radio100155_PlaylistManager extends IntentService {
	
	/**
	 * These actions select a branch in onHandleIntent, except ACTION_CANCEL, which takes effect in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.action.CANCEL";
	
	/**
	 * Results are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys are shared by request intents and result broadcasts; EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID appear in both.
	 */
	public static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once set, nothing in this service resets it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives a single service instance and can be read or
     * replaced by other classes through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * The most recent loader (load or save) and expander are kept so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String preferencesName = "com.ixlevan.usakentucky.Radio100155.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Last status set; broadcastError and the NOT_LOADED broadcast copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public static String getPreferencesName() { return "com.ixlevan.usakentucky.Radio100155.PlaylistManager."; }

    public Radio100155_PlaylistManager() {
        super("Radio100155_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast method depends on this, so none of them can run before onCreate.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is skipped while the status is SAVING, so a save in progress is not marked
    	// cancelled when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; if the extra were absent,
     * onHandleIntent would apply a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100155_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
    }
    
    /**
     * Returns the playlist only when it loads and is fresh enough, setting FRESH and notifying
     * AudioService. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; after a
     * cancel or failure it leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	PlaylistStatus newStatus;
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try	{
	    		// The time is taken before loading, so the time spent reading the file does not
	    		// count toward the age.
	    		long now = System.currentTimeMillis();
	    		
	    		loader.load(this, filename);
	    		
	    		// No status is set here, so the caller decides whether this becomes
	    		// CANCELLED_LOADING or a NOT_LOADED broadcast.
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			return playlist; //Loading is being cancelled
	    		}
	    		
	    		//If the playlist file is too old (based on its timestamp, only checked if max age is positive), then mark status as stale
	    		long age = (now - loader.timestamp);
	    		// With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so the
	    		// result is STALE. A timestamp in the future gives a negative age, which is also
	    		// treated as stale.
	    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return playlist;
	    		}
	    		
	    		playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		
	    		AudioService.onPlaylistLoaded(playlist);
	    		return playlist;
	    	}
	    	catch (FileNotFoundException fnfe) {
	    		// This catch must come before the IOException one, because FileNotFoundException
	    		// is a subclass of it; a missing file is reported as NOT_FOUND rather than
	    		// ERROR_LOADING.
	    		newStatus = PlaylistStatus.NOT_FOUND;
			}
	    	catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
	    	
	    	setStatus(newStatus);
    	}
    	return playlist;
    }
    
    /**
     * Reads the persisted status, so a caller needs only a Context and not the service instance,
     * and gets UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences settings = contextWrapper.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
    	return status;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus
     * BROADCAST_ERROR; success sets SAVED and sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	PlaylistStatus newStatus;
    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// SAVING is already set before the shared loader is replaced, so onDestroy leaves this
	    	// save running.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try	{
	    		loader.save(this, filename);
	    		newStatus = PlaylistStatus.SAVED;
	    		setStatus(newStatus);
	    		broadcastPlaylistSaved(filename);
	    		return;
	    	}
	    	catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
    	newStatus = PlaylistStatus.ERROR_SAVING;
    	setStatus(newStatus);
    	broadcastError(filename, null);
    }
    
    /**
     * The field and the preference are updated together, so in-process broadcasts and readStatus
     * callers agree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus(KEY_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast goes out.
				editor.commit();
			}
		}
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is copied here, so every caller sets the status before calling
		// this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    
    /**
     * These read the persisted value rather than the field, so they work from any component that
     * has a Context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, one
            	// day.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	Playlist playlist = null;
    			if (filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAge);
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			// Checked after loading, this overrides whatever status loadPlaylist set whenever
    			// a cancel arrived through the flag, the loader or the expander.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
    			}
        		
				if (playlist != null) {
					//Broadcast the results of load
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is set before sending, so a receiver that calls
						// getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
        		}
				else {
					// EXTRA_STATUS carries the reason from loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
    			}
        	}
            else if (ACTION_EXPAND.equals(action)) {
                
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on whatever loadedPlaylist holds; without an earlier load or
            	// setLoadedPlaylist it ends in ERROR_EXPANDING.
            	Playlist playlist = loadedPlaylist;
            	Playlist expanded = null;
            	
            	String ownerId = null;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	String filename = null;
            	boolean save = false;
            	
            	if (playlist != null) {
            		ownerId = playlist.id;
            	
            		// Ids default to 0, and Resources.getStringArray throws NotFoundException for
            		// an id that does not exist, so callers supply all four.
            		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this test, but savePlaylist then rejects it with
            		// ERROR_SAVING.
            		save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
                	// A cancel received earlier stops expansion before any resources are read.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
                	}
                	else if (playlist != null) {
                		Resources res = getResources();
                		if (res != null) {
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
            		
                			if (expander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);
				            
                				expander.category = playlist.category;
                				expander.author = playlist.author;
                				expander.description = playlist.description;
                				expander.creator = playlist.creator;
				
                				expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
            			}
                	}
                	
                	// A cancel during expand is reported with the original playlist's id.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, ownerId);
            			return;
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
            	}
                	
				if (expanded != null) {
					//Broadcast the results of expand
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so this save or a later
						// ACTION_SAVE writes the expanded version.
						loadedPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (save) {
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
        		}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, ownerId);
    			}
            }
            else if (ACTION_SAVE.equals(action)) {
            	
            	// If loadedPlaylist is null or the filename is missing, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(loadedPlaylist, filename);
            }
            //Intent.CANCEL is not processed here; the cancelled field is set in the onStartCommand() method, which is invoked before onHandleIntent() is called
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	/**
	 * This runs on the main thread as soon as an intent arrives, before it is queued for the
	 * worker, so a cancel reaches a task that is already running. The cancel intent is still
	 * passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
