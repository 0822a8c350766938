/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each chosen by the intent's action, while a cancel request is handled at once on the main thread
 * by flagging the active loader or expander. Every status change is kept in a volatile field and
 * also written to private SharedPreferences, so the static readStatus helpers report the last
 * state even when the service is not running. Results go out as local broadcasts, which means
 * onCreate must have set up broadcastManager before any request runs. The static currentPlaylist
 * links the requests: load and expand replace it, and expand and save read it.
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

public class Radio100160_PlaylistManager extends IntentService
{
	/**
	 * These constants are all assigned in the static initializer at the end; action and broadcast
	 * names are built from PREFIX, while extra names use their own EXTRA_PREFIX literal.
	 */
	private static final String PREFIX;
	
	private static final String ACTION_PREFIX;
	
	static final String SAVE_ACTION;
	static final String LOAD_ACTION;
	static final String EXPAND_ACTION;
	static final String CANCEL_ACTION;
	
	private static final String BROADCAST_PREFIX;
	
	static final String PLAYLIST_SAVED_BROADCAST;
	private static final String PLAYLIST_LOADED_BROADCAST;
	private static final String PLAYLIST_NOT_LOADED_BROADCAST;
	private static final String PLAYLIST_EXPANDED_BROADCAST;
	private static final String ERROR_BROADCAST;
	
	private static final String EXTRA_PREFIX;
	
	private static final String EXTRA_PLAYLIST_ID;
	
	static final String EXTRA_FILENAME;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	static final String EXTRA_STATUS;
	
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	
	private static final String STATUS_PREFS_NAME;
	private static final String STATUS_KEY;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	
	public Radio100160_PlaylistManager()
	{
		super("Radio100160_PlaylistManager");
		
		// This starting value is not persisted, because only setStatus writes to preferences.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( STATUS_KEY, status );
	}
	
	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( STATUS_PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( key, status.name() );
				// commit writes synchronously, so a readStatus call that follows it sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
	private void sendPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( PLAYLIST_SAVED_BROADCAST );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status before they call
	 * this.
	 */
	private void sendError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( ERROR_BROADCAST );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) intent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null ) intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

		broadcastManager.sendBroadcast(intent);
	}
	
	private Playlist loadPlaylist( String filename, long maxPlaylistAge )
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				// The time is taken before loading, so time spent reading the file does not add to
				// its age.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// Stale is when the age of the file (now minus its timestamp)
					// is greater than maxPlaylistAge
					final long fileAge = now - loader.timestamp;
					// A maxPlaylistAge of zero or less turns the check off. With a maximum of
					// 86400000 and a timestamp 25 hours old, fileAge is 90000000, which is too
					// old, so the result is STALE. A timestamp in the future gives a negative age
					// and also counts as stale.
					if ( maxPlaylistAge > 0 && ( fileAge < 0 || fileAge > maxPlaylistAge ) )
					{
						setStatus( PlaylistStatus.STALE );
						return null;
					}
					playlist = loader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService is told about the new playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded( playlist );
				}
				return playlist;
			}
			catch ( FileNotFoundException fnfe )
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because every path through the try block
			// returns.
			setStatus( errorStatus );
		}
		return playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, a null filename or an empty filename skips the save and ends as
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals( filename ))
		{
			setStatus( PlaylistStatus.SAVING );
			
			this.loader = new Playlist.PlaylistLoader( playlist );
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				sendPlaylistSaved( filename );
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		sendError( filename, null );
	}
	
	/**
	 * Returns PREFIX, the base of both action and broadcast names, not ACTION_PREFIX.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet. Stored values come only from saveStatus,
	 * written with name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences( STATUS_PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( STATUS_KEY ) )
		{
			String statusString = prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( statusString );
		}
		return status;
	}
	
	/**
	 * Uses the persisted status, so the answer reflects the last state any instance wrote, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check; without this extra, onHandleIntent would apply
	 * its one-day default.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( LOAD_ACTION, null, context, Radio100160_PlaylistManager.class );
		intent.putExtra( Radio100160_PlaylistManager.EXTRA_FILENAME, filename );
		intent.putExtra( Radio100160_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
			
		return intent;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
	 * a cancel reaches work that is already running.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( CANCEL_ACTION.equals( action ) )
			{
				// cancelled is never reset in this instance, so load and expand requests still
				// queued behind the cancel end as cancelled.
				cancelled = true;
				if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( expander != null ) expander.cancel();
				stopSelf();
			}
		}			
		// The super call queues the intent, cancel included, for onHandleIntent.
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING, so a save still in progress is not
		// marked cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( expander != null && (expander.isPending() || expander.isRunning()) ) expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ( LOAD_ACTION.equals( action ) )
			{
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				
				// 86400000 milliseconds = 1 day
				//
				final long maxAgeInMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				
				if ( filename != null && !"".equals( filename ) )
				{
					Playlist playlist = loadPlaylist( filename, maxAgeInMilliSecs );
					// If a cancel came from the flag, the loader or the expander, the result is
					// replaced by CANCELLED_LOADING whatever loadPlaylist returned.
					if ( !cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) )
					{
						if ( playlist != null )
						{
							if ( playlist != null )
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( PLAYLIST_LOADED_BROADCAST );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								
								// The static playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME, filename );
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( PLAYLIST_NOT_LOADED_BROADCAST );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						sendError( filename, null );
					}
				}
				else
				{
					// The filename is missing or empty.
					setStatus( PlaylistStatus.ERROR_LOADING );
					sendError( filename, null );
				}
			}
			else if ( EXPAND_ACTION.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				
				// This local hides the static field; the static field is replaced only once
				// expansion has succeeded.
				Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist != null )
				{
					String currentPlaylistId = currentPlaylist.id;
				
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty filename turns saving off, but a null filename passes this test, so
					// savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				
					// Checked before any resources are read, so a cancel that came earlier skips
					// the expansion entirely.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendError( null, currentPlaylist.id );
						return;
					}
					else if ( currentPlaylist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// from the main thread.
							expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.folder );
							if (expander != null)
							{
								String[] files = res.getStringArray( filesResId );
							
								String[] titles = res.getStringArray( titlesResId );
							
								String[] descriptions = res.getStringArray( descriptionsResId );
							
								String[] trackTypes = res.getStringArray( trackTypesResId );
							
								Playlist.PlaylistExpander expanderLocal = expander;
								// The creator, description, author and category of the current
								// playlist carry over to the expanded one.
								expanderLocal.creator = currentPlaylist.creator;
								expanderLocal.description = currentPlaylist.description;
								expanderLocal.author = currentPlaylist.author;
								expanderLocal.category = currentPlaylist.category;
							
								// The four resource arrays are passed side by side to expand, and
								// build produces the new playlist.
								playlist = expanderLocal.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// Cancellation is checked after expand returns, so a cancel during expansion
					// wins even if a playlist was built.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendError( null, currentPlaylistId );
					}
					else if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						
						AudioService.onPlaylistExpanded( currentPlaylist );
						
						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( PLAYLIST_EXPANDED_BROADCAST );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							Radio100160_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// savePlaylist goes on to set SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED is overwritten and a saved or error broadcast follows the
						// expanded broadcast.
						if ( saveAfterExpanding )
						{
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						sendError( null, currentPlaylistId );
					}
				}
				else
				{
					// No playlist has been loaded or set, so the error carries no playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendError( null, null );
				}
			}
			else if ( SAVE_ACTION.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves the static playlist; if it is null, the result is ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if ( CANCEL_ACTION.equals( action ) )
			{
				// Ignore, we've already processed this intent in onStartCommand()
			}
		}

	}
	
	static
	{
		PREFIX = "com.ixlevan.usakentucky.Radio100160.PlaylistManager.";
		
		ACTION_PREFIX = PREFIX + "action.";
		
		SAVE_ACTION 					= ACTION_PREFIX + "SAVE";
		LOAD_ACTION 					= ACTION_PREFIX + "LOAD";
		EXPAND_ACTION 				= ACTION_PREFIX + "EXPAND";
		CANCEL_ACTION 				= ACTION_PREFIX + "CANCEL";
		
		BROADCAST_PREFIX 			= PREFIX + "broadcast.";
		
		PLAYLIST_SAVED_BROADCAST	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
		PLAYLIST_LOADED_BROADCAST	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
		PLAYLIST_NOT_LOADED_BROADCAST	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		PLAYLIST_EXPANDED_BROADCAST	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		ERROR_BROADCAST				= BROADCAST_PREFIX + "ERROR";

		// Senders and receivers must use these exact strings, so changing any of them breaks
		// matching between intents and broadcasts.
		EXTRA_PREFIX 					= "com.ixlevan.usakentucky.PlaylistManager.extra.";
		
		EXTRA_PLAYLIST_ID			=		EXTRA_PREFIX + "PLAYLIST_ID";
		
		EXTRA_FILENAME				=		EXTRA_PREFIX + "FILENAME";

		EXTRA_MAX_AGE_MILLISECS		= 		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

		EXTRA_STATUS 				= 		EXTRA_PREFIX + "STATUS";
		
		EXTRA_FILES_RES_ID			=		EXTRA_PREFIX + "FILES_RES_ID";
		EXTRA_TITLES_RES_ID			=		EXTRA_PREFIX + "TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID	=		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID	=		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING	=		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		
		// saveStatus and readStatus share this preferences file and key.
		STATUS_PREFS_NAME 			= 	"com.ixlevan.usakentucky.Radio100160.PlaylistManager";
		STATUS_KEY 					= 	"STATUS";
	}


}
