/*
 * Runs playlist load, expand and save jobs, queued as intents, on the single IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the instance field and in private shared preferences. Static helpers such as isExpanding
 * can therefore read progress from any ContextWrapper without a service instance. A successful
 * load or expansion stores its result in the static loadedPlaylist, which later EXPAND and SAVE
 * intents read, so those act on nothing until a load succeeds or setLoadedPlaylist is called. A
 * cancel request arrives through onStartCommand on the main thread and sets volatile flags that
 * the worker checks after each step.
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

public class Radio100149_PlaylistManager extends IntentService
{
	/**
	 * CANCEL is acted on in onStartCommand rather than onHandleIntent, because the worker handles
	 * intents one at a time and would only reach a cancel after the running job ends.
	 */
	private static final String ACTION_LOAD = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.action.CANCEL";
	
	/**
	 * When a load returns no playlist, listeners get PLAYLIST_NOT_LOADED. Save failures, failed
	 * expansions, cancellations and a bad load filename send ERROR. Both carry the current status
	 * name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These keys use a shorter prefix than the action strings, so getActionPrefix matches the
	 * actions but not these extras.
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file that holds only the most recent status, under the key STATUS.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.ixlevan.usakentucky.Radio100149.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Default maximum age applied when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;
	
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives;
	 * getLoadedPlaylist and setLoadedPlaylist expose it to other classes.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it, while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The job currently or last in use; each load, save or expand replaces it and nothing clears
	 * it. Volatile so a cancel on the main thread sees the worker's latest object.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Once set, it stays true for the rest of this service instance; only a new instance starts
	 * with false.
	 */
	private volatile boolean cancelled = false; 
		
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Every ACTION_ and broadcast string above begins with this prefix, so a receiver can match
	 * all of this service's actions by it.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlevan.usakentucky.Radio100149.PlaylistManager.";
	}
	
    /**
     * The name is passed to IntentService, which uses it for the worker thread.
     */
    public Radio100149_PlaylistManager()
    {
        super("Radio100149_PlaylistManager");
    }     
               
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved copy is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, 
				null, context, Radio100149_PlaylistManager.class);
    	
        intent.putExtra(EXTRA_FILENAME, filename); 
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;    	
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. In that last case no status is set here, so the caller's LOADING
     * remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	
    	if(loader != null)
    	{
    		try
    		{
    			// Taken before loading, so the time spent reading the file does not count toward
    			// the age.
    			final long now = System.currentTimeMillis();
    			
    			loader.load(this, filename);
    			
    			if(!loader.isCancelled() && !loader.hasFailed())
    			{
	    			final long age = now - loader.timestamp;
	    		    	
	    		    // Example: with a one-day maximum of 86,400,000 ms and a timestamp 90,000,000
	    		    // ms old, the age exceeds the limit and the result is STALE. A negative age,
	    		    // meaning a timestamp after now, is stale too. A maximum of 0 or less skips
	    		    // the check.
	    		    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
	    		    {
	    		    	setStatus(PlaylistStatus.STALE);
	    		    	
	    		    	playlist = null;
	    		    }
	    		    else
	    		    {
	    		    	playlist = loader.getPlaylist(this);
	    		    	setStatus(PlaylistStatus.FRESH);
	    		    	
	    		    	// AudioService hears of the playlist here, before the caller checks for
	    		    	// cancellation, so it is told even if the job is then reported as
	    		    	// cancelled.
	    		    	AudioService.onPlaylistLoaded(playlist);
	    		    }
    			}
    		}
    		catch (FileNotFoundException e)
    		{
    			// FileNotFoundException is a subclass of IOException, so this catch must come
    			// first to report NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}    	
    	
    	return playlist;
    }
   
    /**
     * These helpers read the persisted status, not the field. They therefore reflect the last
     * recorded step even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws for any stored string that
     * is not a constant name. saveStatus writes only name() values, so stored strings match while
     * the enum's names are unchanged.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPreferences =
    			contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	
    	if(sharedPreferences != null)
    	{
    		if(sharedPreferences.contains(STATUS))
    		{
    			ret = PlaylistStatus.valueOf(
    					sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return ret;
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this manager. The framework calls onCreate before
		// onStartCommand and onHandleIntent, so it is set by the time any job sends.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread for each startService call, before the intent is queued, so a cancel
	 * takes effect while a job is still running on the worker. The cancel intent still goes to
	 * super and is queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if(intent != null)
		{
	        final String action = intent.getAction();
    
	        if(ACTION_CANCEL.equals(action))
	        {
	    		cancelled = true;
	    		
	    		if(loader != null)
	    		{
	        		// The loader is cancelled by setting its state directly, while the expander
	        		// has its own cancel method.
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if(expander != null)
	    		{
	    			expander.cancel();
	    		}
	
	    		// Stopping leads to onDestroy, where IntentService quits its worker looper, so
	    		// queued intents that have not started are not processed.
	    		stopSelf();
	        }    
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A running loader is left alone while the status is SAVING, so a save in progress is not
		// cut off. Pending or running loads are cancelled.
		if(status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one intent at a time in arrival order, so jobs never overlap
	 * one another.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
            final String action = intent.getAction();
        
            if(ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day when the extra is absent; intents from createLoadIntent
            	// carry 0 instead.
            	final long maxAgeMillis = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
            	
            	// A null or empty name fails at once with ERROR_LOADING. A null name sends no
            	// filename extra, while an empty one is sent as is.
            	if(filename != null && !"".equals(filename))
            	{
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		
                	// A cancel from any of these three sources wins over a loaded playlist. The
                	// result is dropped and loadedPlaylist is left unchanged.
                	if(cancelled || (loader != null && loader.isCancelled()) || 
                			(expander != null && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		
                		sendErrorBroadcast(filename, null);
                	}
                	else
                	{
                		if(playlist != null)
	                	{                		
		            		if(playlist != null)
		            		{            			
		                        final Intent bcastIntent = new Intent();
		                        
		                        bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        
		                        // Stored before the broadcast is sent, so a receiver that calls
		                        // getLoadedPlaylist finds the new playlist.
		                        loadedPlaylist = playlist;
		                        
		                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
		                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                        
		                        broadcastManager.sendBroadcast(bcastIntent);
		            		}
	                	}
	                	else
	                	{             		
	                		final Intent bcastIntent = new Intent();
	                        
	                		bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                
	                		// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
	                		// when the loader ended cancelled or failed without an exception.
	                		bcastIntent.putExtra(EXTRA_STATUS, status.name());
	                		bcastIntent.putExtra(EXTRA_FILENAME, filename);
	                
	                		broadcastManager.sendBroadcast(bcastIntent);
	                	}
                	}    	            		
            	}
            	else
            	{            		
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		sendErrorBroadcast(filename, null);
            	}
            }
	        else if(ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	                	
	        	// A local copy, so a setLoadedPlaylist call during the job does not change which
	        	// playlist is expanded.
	        	final Playlist playlist = loadedPlaylist;
				
				if(playlist != null)
				{            	
					final String playlistId = playlist.id;
					
		        	// The four string arrays are read from resources using these ids and passed
		        	// together to expand.
		        	final int filesResId = intent.getIntExtra(
		        			EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(
		    				EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(
		    				EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(
		    				EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        			        	
		        	Playlist newPlaylist = null;
		        	
		        	// Only an empty filename blocks saving here. A null filename passes this test,
		        	// and savePlaylist then reports ERROR_SAVING.
		        	final boolean save = (!"".equals(filename) &&
		        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		            		            	            	
		        	if(cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		
		        		sendErrorBroadcast(null, playlist.id);
		        		return;
		        	}
		        	else
		        	{
		            	Resources resources = null;            	
		            	
		            	if(playlist != null &&
		            			(resources = getResources()) != null)
		            	{            	
		            		expander = new Playlist.PlaylistExpander(playlist.id,
		            				playlist.folder);
		            		
		            		if(expander != null)
		            		{	            		
								final String[] newFiles = resources.getStringArray(filesResId);
			            		final String[] newTitles = resources.getStringArray(titlesResId);
			            		final String[] newDescriptions = resources.getStringArray(descriptionsResId);
			            		final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
				            							        		
				        		// The expander is built with the current id and folder, and these
				        		// fields carry over the rest of the metadata to the expanded
				        		// playlist.
				        		expander.description = playlist.description;
				        		expander.author = playlist.author;
				        		expander.category = playlist.category;
				        		expander.creator = playlist.creator;
								
			            		newPlaylist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).
			            				build();
		            		}
		            	}
		        	}       	
		        	
		        	// Cancellation is checked only after expand returns, and a built newPlaylist
		        	// is discarded if the expander was cancelled.
		        	if(expander != null && expander.isCancelled())
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		
		        		sendErrorBroadcast(null, playlistId);
		        	}
		        	else
		        	{
		        		if(newPlaylist != null)
		        		{        			
		        			setStatus(PlaylistStatus.EXPANDED);
		        			
		        			AudioService.onPlaylistExpanded(playlist);
		        			
		        			if(newPlaylist != null)
		                	{		                    	
		                        final Intent bcastIntent = new Intent();
		                        
		                        bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        
		                        // Replaces the shared playlist, so later SAVE or EXPAND intents
		                        // work on the expanded one.
		                        loadedPlaylist = newPlaylist;
		                        
		                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
		                        		newPlaylist.id);
		     
		                        broadcastManager.sendBroadcast(bcastIntent);
		                	}
		        			
		        			// Saving runs after the EXPANDED broadcast, so the persisted status
		        			// moves on to SAVING, then to SAVED or ERROR_SAVING.
		        			if(save)
		            		{
		            			savePlaylist(newPlaylist, filename);
		            		}
		        		}
		        		else
		        		{            			
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			
		        			sendErrorBroadcast(null, playlistId);
		        		}
		        	}
				}
				else
				{
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					sendErrorBroadcast(null, null);
				}	        	
	        }
	        else if(ACTION_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever playlist is currently shared; a null playlist or a missing
	        	// filename ends in ERROR_SAVING inside savePlaylist.
	        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if(ACTION_CANCEL.equals(action))
	        {
	        	// Cancellation is handled in onStartCommand.
	        }
        }
	}
    
    /**
     * Writes through a PlaylistLoader that wraps the playlist, and stores it in the loader field.
     * Because the status is SAVING during the write, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {    
    	if(playlist != null && filename != null && !"".equals(filename))
		{				
    		setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
    	
	    	if(loader != null)
	    	{ 
	    		try
	        	{    		    		
	        		loader.save(this, 
	        				filename);
	        		
	        		setStatus(PlaylistStatus.SAVED);
        		
	        		sendSavedBroadcast(filename);
    	   		}
        		catch (IOException e)
        		{
        			e.printStackTrace();
                	setStatus(PlaylistStatus.ERROR_SAVING);
                	sendErrorBroadcast(filename, null);
        		}	              
	    	}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }
    
    /**
     * Every caller runs on the worker thread. The field serves broadcasts and onDestroy, while the
     * preference serves the static readers.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	saveStatus(STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences sharedPreferences =
        		getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	
    	if(sharedPreferences != null)
    	{
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	
	    	if(editor != null)
	    	{
	    		editor.putString(key, status.name());	    		
	    		// commit writes synchronously, so the new status is stored before the job goes on;
	    		// blocking is acceptable here because callers are on the worker thread.
	    		editor.commit();	    		
	    	}        	
    	}
    }
    
    private void sendSavedBroadcast(String filename)
    {
    	Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	            				
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
    }    
    
    /**
     * EXTRA_STATUS takes the status last recorded, so each caller sets its status before calling
     * this.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
    	Intent intent = new Intent();
        
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }    

	/**
	 * Returns null until a load or expansion succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
	static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
    	Radio100149_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
