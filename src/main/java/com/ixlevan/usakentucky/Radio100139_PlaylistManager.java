/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, fed by
 * intents whose action is the prefix plus action.LOAD, action.EXPAND, action.SAVE or
 * action.CANCEL. Each step moves a PlaylistStatus that is kept in a field and also written to
 * private shared preferences, so other components can poll it through readStatus and the is...
 * helpers without holding this service. The playlist being worked on lives in the static
 * currentPlaylist, which LOAD and EXPAND replace on success and which EXPAND and SAVE read as
 * input. Results go out as local broadcasts carrying the filename, playlist id and, for errors,
 * the status name. CANCEL is intercepted in onStartCommand so it can reach a request that is
 * already running.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usakentucky.Playlist.PlaylistExpander;
import com.ixlevan.usakentucky.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100139_PlaylistManager extends IntentService {
	
    /**
     * Shared by every instance and by static callers; broadcastLoaded and broadcastExpanded set it
     * just before announcing, and setCurrentPlaylist lets other code seed it before an EXPAND or
     * SAVE.
     */
    private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life and makes any later LOAD or EXPAND it handles end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Radio100139_PlaylistManager() {
		super("Radio100139_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylistFile treats as accepting a
	 * saved playlist of any age; without the extra onHandleIntent would use 86,400,000 ms (24
	 * hours).
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		final Intent intent = new Intent(
			Radio100139_PlaylistManager.getActionPrefix()+"action.LOAD",
			null,
			packageContext,
			Radio100139_PlaylistManager.class
		);
		intent.putExtra(
			"com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
			filename
		);
		intent.putExtra(
			"com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancelling or failing and the
	 * saved copy is young enough, publishing FRESH and notifying AudioService first; otherwise
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left as the caller set it
	 * when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylistFile(
		final String filename,
		final long max_age_millisecs
	) {
		Playlist playlist = null;
		
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so age is measured from when the request started; e.g. a
				// timestamp 3,600,000 ms before now against a limit of 86,400,000 gives FRESH,
				// while a timestamp after now gives a negative age and STALE unless the limit is 0
				// or less.
				final long now_millisecs = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				if (!(playlistLoader.isCancelled()||playlistLoader.hasFailed()))  {
					final long age_millisecs = now_millisecs-playlistLoader.timestamp; 
					// A non-positive maximum age accepts a saved playlist of any age
					if ((max_age_millisecs<=0)||((age_millisecs>=0)&&(age_millisecs<=max_age_millisecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException x) {
				// A missing file is caught before the broader IOException, so it is reported apart
				// from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads from preferences named after the action prefix without its trailing dot, so it sees
	 * whatever any instance last persisted, and returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			Radio100139_PlaylistManager.getActionPrefix().substring(0,Radio100139_PlaylistManager.getActionPrefix().length()-1),
			MODE_PRIVATE
		);
		if ((sharedPreferences!=null)&&sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Uses the same preferences name as readStatus; the two must change together or reads will
	 * miss writes.
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
			Radio100139_PlaylistManager.getActionPrefix().substring(0,Radio100139_PlaylistManager.getActionPrefix().length()-1),
			MODE_PRIVATE
		);
		if (sharedPreferences!=null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor!=null) {
				editor.putString(key,status.name());
				// commit writes synchronously, so a readStatus right after setStatus already sees
				// the new value.
				editor.commit();
			}
		}
	}
    
    public static String getActionPrefix() {
        return "com.ixlevan.usakentucky.Radio100139.PlaylistManager.";
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast; success ends in SAVED and a saved broadcast, and an IOException falls through to
	 * the same error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist!=null)&&(filename!=null)&&(!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader!=null) {
				try {
					playlistLoader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error reporting below, which runs for every other
					// outcome.
					return;
				}
				catch (final IOException x) {
					x.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}

	/**
	 * Every status change goes through here so the field and the persisted copy stay in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS",status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while saving so teardown does not mark a write in progress as
		// cancelled; pending or running loads and expansions are cancelled.
		if (((status!=PlaylistStatus.SAVING)&&(playlistLoader!=null))&&(playlistLoader.isPending()||playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander!=null)&&(playlistExpander.isPending()||playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent!=null) {
	    	final String action = intent.getAction();
	    	if ((Radio100139_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action)) {
	    		// LOADING is persisted before the extras are read so pollers see the request as
	    		// soon as the worker picks it up.
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent
    				.getStringExtra(
    					"com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME"
    				);
	    		final long max_age_millisecs = intent
	    			.getLongExtra(
	    				"com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    				86400000L
	    			);
	    		if (filename!=null&&!"".equals(filename)) {
    				final Playlist playlist = loadPlaylistFile(filename,max_age_millisecs);
				    // Cancellation is checked before the result, so a cancelled request is
				    // reported as an error even if a playlist came back.
				    if(cancelled||((playlistLoader!=null)&&playlistLoader.isCancelled())||((playlistExpander!=null)&&playlistExpander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
    				}
	    			else if (playlist!=null) {
		    			broadcastLoaded(filename,playlist);
    				}
    				else {
    					// A null result reaches here with whatever status loadPlaylistFile left,
    					// which broadcastNotLoaded passes on.
    					broadcastNotLoaded(filename);
    				}
	    		}
    			else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
    			}
    		}
	    	else if ((Radio100139_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of the shared playlist so a concurrent setCurrentPlaylist
				// cannot swap it mid-expansion; with none set the request fails at once.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				Playlist expandedPlaylist = null;
	    		final String destination_playlist_id = originalPlaylist.id;
						
				// All four resource ids default to 0, so callers must supply each one;
				// Resources.getStringArray throws Resources.NotFoundException for an id that names
				// no array.
				final int files_res_id = intent
					.getIntExtra(
						"com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID",
						0
					);
				
				final int titles_res_id = intent
					.getIntExtra(
						"com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
				
				final int descriptions_res_id = intent
					.getIntExtra(
						"com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
				
				final int track_types_res_id = intent
					.getIntExtra(
						"com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
				
	    		final String filename = intent.getStringExtra(
	    			"com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME"
	    		);
	    		
				// Only an empty filename turns saving off outright; a null filename still reads
				// the flag, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean save_after_expanding = (!"".equals(filename)?
					intent.getBooleanExtra(
						"com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false
					):
					false
				);

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,destination_playlist_id);
					return;
				}
				else if (originalPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the original id and folder; destination_playlist_id
						// carries that same id in error broadcasts.
						playlistExpander =
							new PlaylistExpander(originalPlaylist.id,originalPlaylist.folder);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descriptions_res_id);
							final String[] track_types = resources.getStringArray(track_types_res_id);
							// The expanded playlist keeps the original description, author,
							// category and repeat mode.
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.category = originalPlaylist.category;
							playlistExpander.repeatMode = originalPlaylist.repeatMode;
							expandedPlaylist = playlistExpander
								.expand(files,titles,descriptions,track_types)
								.build();
						}
					}
				}
				
			    // An expander cancelled during expand wins over any playlist it built.
			    if((playlistExpander!=null)&&playlistExpander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,destination_playlist_id);
    			}
				else if (expandedPlaylist!=null) {	
					// AudioService is told about the original playlist before broadcastExpanded
					// replaces currentPlaylist with the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);
		    		broadcastExpanded(expandedPlaylist);
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// overwriting EXPANDED.
					if (save_after_expanding) {
						savePlaylist(expandedPlaylist,filename);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,destination_playlist_id);
				}
	    	}
	    	else if ((Radio100139_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
	    		// Saves whatever currentPlaylist holds; with none set savePlaylist reports
	    		// ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(
	    			currentPlaylist,
	    			intent.getStringExtra(
	    				"com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME"
	    			)
	    		);
	    	}
	    	else if ((Radio100139_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
	    		// Cancellation is handled in onStartCommand
	    	}
	    }
    }
    
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL can stop work the worker thread is already doing; the intent still goes to super and
	 * later reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent!=null) {
    		if ((Radio100139_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
    			cancelled = true;
				if (playlistLoader!=null) {
	    			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			    if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
    			// stopSelf leads to onDestroy, which repeats the cancellation for anything still
    			// pending or running.
    			stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction(
			Radio100139_PlaylistManager.getActionPrefix()+"broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.ixlevan.usakentucky.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename!=null) {
			intent.putExtra(
				"com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlist_id!=null) {
			intent.putExtra(
				"com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID",
				playlist_id
			);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(
		final String filename,
		final Playlist playlist
	) {
		if (playlist!=null) {
			final Intent intent = new Intent();
			intent.setAction(
				Radio100139_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED"
			);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so receivers calling
			// getCurrentPlaylist get the new one.
			currentPlaylist = playlist;
			intent.putExtra(
				"com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
				filename
			);
			intent.putExtra(
				"com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id
			);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(
		final Playlist expandedPlaylist
	) {
		if (expandedPlaylist!=null) {
			final Intent intent = new Intent();
			intent.setAction(
				Radio100139_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED"
			);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending for the same reason as in broadcastLoaded.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(
				"com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID",
				expandedPlaylist.id
			);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(
			Radio100139_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
		// failed.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS",status.name());
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(
			Radio100139_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",filename
		);
		broadcastManager.sendBroadcast(intent);
	}
}
