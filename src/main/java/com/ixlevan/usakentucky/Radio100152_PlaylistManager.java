/*
 * Loads, expands and saves playlists as an IntentService, so each queued intent is handled one at
 * a time on a worker thread in onHandleIntent. Progress is kept twice: in the instance field
 * status, and in SharedPreferences under the key "STATUS" through setStatus, so other components
 * can poll it with readStatus without a service instance. Results go out as local broadcasts, and
 * the working playlist is kept in a static field that outlives each service instance. Cancel is
 * handled in onStartCommand on the caller's thread, because the worker may be busy; it reaches the
 * running loader or expander through volatile fields.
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
 * 
 * This service loads, expands, and saves playlists. It can expand a playlist
 * after it has been loaded, or before it is saved. This service communicates
 * via broadcasts, most notably a broadcast after a playlist is loaded or
 * expanded.
 */
public class Radio100152_PlaylistManager extends IntentService {
	// Shared preferences, actions, broadcasts and extras.
	static private final String SHARED_PREFS_NAME = "com.ixlevan.usakentucky.Radio100152.PlaylistManager";
	
	/**
	 * Actions are matched in onHandleIntent and onStartCommand. Broadcasts are sent through
	 * LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String ACTION_LOAD = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.action.LOAD";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_SAVE = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_EXPAND = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.action.EXPAND";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.ERROR";
	static final String ACTION_CANCEL = "com.ixlevan.usakentucky.Radio100152.PlaylistManager.action.CANCEL";
		
	/**
	 * The four *_RES_ID extras carry string-array resource ids for the expand branch, and each
	 * reads as 0 when absent.
	 */
	static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context
	 *            the context.
	 * @param filename
	 *            the filename.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100152_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so any file age is
		// accepted. Without this extra, onHandleIntent would fall back to its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the shared preferences name.
	 * 
	 * @return the shared preferences name.
	 */
	public static String getPrefsName() {
		// Differs from SHARED_PREFS_NAME only by the trailing dot; readStatus and storeStatus use
		// the name without it.
		return SHARED_PREFS_NAME + ".";
	}
	
	/**
	 * Determines if loading or expanding is in progress.
	 * 
	 * @param wrapper
	 *            the ContextWrapper.
	 * @return true if loading or expanding is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// Reads the persisted status rather than an instance field, so the result reflects the
		// last setStatus call made by any instance.
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines if saving or expanding is in progress.
	 * 
	 * @param wrapper
	 *            the ContextWrapper.
	 * @return true if saving or expanding is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines if expanding is in progress.
	 * 
	 * @param wrapper
	 *            the ContextWrapper.
	 * @return true if expanding is in progress.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the playlist status. The status of loading, expanding, or saving is
	 * stored here.
	 * 
	 * @param wrapper
	 *            the ContextWrapper.
	 * @return the playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Stays UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
		// the stored string is not a PlaylistStatus constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences(
				SHARED_PREFS_NAME, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
		
	/**
	 * The loader, expander and flags are volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist currentPlaylist;
	/**
	 * This in-memory copy is what broadcastError puts into EXTRA_STATUS; readStatus sees only the
	 * persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcaster;
	
	@Override
	public void onCreate() {
		super.onCreate(); // if we override onCreate(), we have to call this
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	public Radio100152_PlaylistManager() {
		super("Radio100152_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before any work starts, so isLoadingOrExpanding is true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns, because onStartCommand can
				// cancel it mid-load. A playlist loaded just as a cancel arrives is discarded.
				if (cancelRequested
						|| (fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before sending, so receivers that call
					// getCurrentPlaylist see the new playlist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save always writes the static current playlist, so a load or expand must have set it
			// first. A null playlist ends in ERROR_SAVING.
			final Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			; // cancelling is handled in onStartCommand()
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion works on the current playlist. If there is none, the error broadcast
			// carries neither a filename nor an id.
			final Playlist incomingPlaylist = getCurrentPlaylist();
			if (incomingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = incomingPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty destination turns saving off. A null destination keeps the flag, and
			// savePlaylist then rejects the null filename with ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(destFilename) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, incomingPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id and folder, and the metadata fields are copied
					// over so the built playlist keeps them.
					expander = new Playlist.PlaylistExpander(
							incomingPlaylist.id,
							incomingPlaylist.folder);
					if (expander != null) {						
						String[] trackFilenames = res
								.getStringArray(filesResId);
						String[] titles = res
								.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);
						expander.description = incomingPlaylist.description;
						expander.author = incomingPlaylist.author;
						expander.category = incomingPlaylist.category;
						expander.creator = incomingPlaylist.creator;
						playlist = expander.expand(trackFilenames,
								titles, descriptions,
								trackTypes).build();
					}
				}
			}
				
			// A cancel that arrives during expand() is seen only through the expander's own flag,
			// because cancelRequested was checked before it started.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				// AudioService is told about the incoming, unexpanded playlist before
				// setCurrentPlaylist replaces it.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(incomingPlaylist);
				
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the expanded broadcast, and savePlaylist overwrites the
				// EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, destFilename);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the file is
	 * fresh enough. Otherwise it returns null and leaves a status explaining why; after hasFailed
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The start time is taken before load(), so the time spent loading does not count
				// toward the file's age.
				final long programStartTime = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Example: with a max age of 86400000 and a timestamp 7200000 ms before the
					// start, age is 7200000, giving FRESH. A timestamp later than the start gives
					// a negative age, which counts as STALE.
					final long age = programStartTime - fileLoader.timestamp;
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * Any path that does not reach the early return falls through to ERROR_SAVING: a null
	 * playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader with the saver means a cancel during the save targets the
			// saver, not the earlier loader.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null)
				return;
			try {
				fileLoader.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers call setStatus before this method, so the status sent is the error or cancel
		// state just recorded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work in progress. The CANCEL intent is still queued afterward, and onHandleIntent
		// ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId); // important to
																// call super
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in flight at shutdown is not marked
		// cancelled. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
