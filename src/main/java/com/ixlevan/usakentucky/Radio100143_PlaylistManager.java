/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a fuller playlist from string-array resources,
 * and SAVE writes the current playlist to a file. The static loadedPlaylist links these actions: a
 * successful LOAD sets it, EXPAND reads and replaces it, and SAVE writes it. For this reason
 * EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist call. Each step records its status in
 * a field and in SharedPreferences, so other components can read it through the static helpers.
 * Results go out as local broadcasts, and a CANCEL is handled on the main thread in onStartCommand
 * so that it can stop a task that is still running.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading/creation and saving of playlists for the parent application.
 * 
 * Intended for use as an {@link IntentService}.
 */
public class Radio100143_PlaylistManager extends IntentService {

	/**
	 * Holds the loader for both loading and saving. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loadTask; 
	private volatile Playlist.PlaylistExpander expandTask; 
	/**
	 * Holds the same value as the last setStatus call. Its name is sent as the STATUS extra in the
	 * not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand. The worker thread checks it after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
	 * handled by a later instance.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Convenience method gets the status currently saved in the preferences for this app, or 
	 * {@link PlaylistStatus#UNKNOWN} if none is found.
	 * 
	 * @param context - Gets context info for caller
	 * 
	 * @return The last-save status from preferences, or UNKNOWN if no preference found.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file that saveStatusToPrefs writes, so this returns the status
		// of the most recent setStatus call from any service instance.
		SharedPreferences prefs = context.getSharedPreferences(
				        "com.ixlevan.usakentucky.Radio100143.PlaylistManager", 
				        MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getPrefix() {
		// Matches the start of the action and broadcast names, but not the extras, which begin
		// with "com.ixlevan.usakentucky.PlaylistManager.".
		return "com.ixlevan.usakentucky.Radio100143.PlaylistManager.";
	}
	
	public Radio100143_PlaylistManager() {
		// Names the worker thread that IntentService creates.
		super("Radio100143_PlaylistManager");
	}
	
	/**
	 * Returns an {@link Intent} that starts this service to load a playlist.
	 * 
	 * @param context The calling context 
	 * @param filename The base filename of the playlist
	 * 
	 * @return An Intent that may be sent to this service for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =  new Intent("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.LOAD", null, context, Radio100143_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the named playlist.
	 * 
	 * @return The loaded playlist, or null if it couldn't be loaded or is older than the given max age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillicsecs) {
		Playlist playlist = null;

		// Each call replaces the previous loader, so a CANCEL or onDestroy acts on the load
		// currently in progress.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) { 
			try {
				// Taken before load() runs, so time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// If the loader was cancelled or failed without throwing, the status is left at
				// LOADING and null is returned.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					boolean fresh = true;
					// Example: a playlist saved two hours ago has age 7,200,000 ms. Under a max
					// age of DAY_IN_MILLIS (86,400,000) it counts as fresh. With a max age of 0
					// the age is not checked.
					long age = now - loadTask.timestamp;
					if (maxAgeMillicsecs > 0) {
						// A negative age means the clock went back since the playlist was saved
						if (age < 0 || age > maxAgeMillicsecs) {
							fresh = false;
						}
					}
					if (fresh) {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else { 
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that EXPAND and SAVE act on without running a LOAD
		// first.
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status from preferences, not from the field, so it works from components that have
	 * no reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // onCreate runs before any onHandleIntent call, so every broadcast can use this manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is stopped by setting its state directly. A load task left over from a save is
		// not touched while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loadTask != null 
				&& (loadTask.isPending() || loadTask.isRunning())) {
			// Stop any unfinished load, but let a save run to its end
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	// Called on the service's worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing. createLoadIntent
				// always puts 0, which disables the age check.
				long msecs = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// An empty filename is passed on to broadcastError and sent as an empty FILENAME
				// extra. A null filename is left out of the broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, msecs);
					
					// A cancellation is reported in place of any result, even if the load
					// finished.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) 
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded == null) {
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);  
						broadcastManager.sendBroadcast(notLoaded);
					} else {
						if (loaded != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Make this the playlist that future EXPAND actions work upon
				        	loadedPlaylist = loaded;
							loadedIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);  
							loadedIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of these four ids must name a string-array resource. A missing extra
					// gives 0, which getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// This check only catches a CANCEL that arrived before the expansion started.
					// A cancel during expand() is detected afterwards through expandTask.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							
							if (expandTask != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.description = playlist.description;
								expandTask.creator = playlist.creator;
								expandTask.category = playlist.category;
								expandTask.author = playlist.author;
								
								expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						} 
					}
					
					// The status becomes CANCELLED_EXPANDING only when the expander reports that
					// it was cancelled, and in that case the built result is not used.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) { 
							setStatus(PlaylistStatus.EXPANDED);
				            AudioService.onPlaylistExpanded(playlist);

				        	if (expanded != null) {
				            	Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Make this the playlist that future actions work upon
				            	loadedPlaylist = expanded;
								expandedIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(expandedIntent);
				        	}
				        	           
				        	if (saveAfterExpanding) {
				        		// Runs inside this same intent, so the status goes from EXPANDED
				        		// to SAVING and then to SAVED or ERROR_SAVING.
				        		savePlaylist(expanded, filename);
				        	}
			        	} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
			        	}
			        }
		        } else {
					// Reached when no playlist has been loaded. The error broadcast then carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				// Saves whichever playlist was last loaded or expanded. A null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	// Called on the main thread, so a CANCEL takes effect while a task is still running
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.CANCEL".equals(action)) {
            	// This runs on the main thread before the intent is queued, so the worker thread
            	// can see the flag and the task states while it is busy.
            	cancelled = true; 
                if (loadTask != null) {
                	loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            	if (expandTask != null) {
                    expandTask.cancel();
                }
            	// Asks the service to stop, which leads to onDestroy and its own cancellation
            	// checks.
            	stopSelf();  
            }
        }
        // The super call queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING); 
			// Reusing loadTask for the save, together with the SAVING status, keeps onDestroy from
			// cancelling this task.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename); 
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is invalid, or when the save throws an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) { 
		// The field is set before the preferences, so a broadcast sent right after this call
		// carries the new status.
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences providerPrefs = getSharedPreferences(
		        "com.ixlevan.usakentucky.Radio100143.PlaylistManager", 
		        MODE_PRIVATE);
		if (providerPrefs != null) {
			SharedPreferences.Editor editor = providerPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made right after this returns
				// the new value.
				editor.commit();
			}
		} 
	}
	
	private void broadcastError(String userAddressableFilename /* Null if none */, 
			String statusPlaylistId /* Null if none, otherwise, playlist on which status is based */) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, which tells receivers which step failed or was
		// cancelled.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
		if (userAddressableFilename != null) {
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", userAddressableFilename);
		}
		if (statusPlaylistId != null) {
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", statusPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
