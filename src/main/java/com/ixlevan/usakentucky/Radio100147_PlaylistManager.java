/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist from
 * four string-array resources, and SAVE writes the current playlist back out. The static
 * currentPlaylist links the steps, because a loaded or expanded playlist becomes the input of
 * later EXPAND and SAVE requests. Progress is kept in a status value that is also persisted to
 * private SharedPreferences, where the static helpers read it back. A CANCEL request takes effect
 * in onStartCommand, before it is queued.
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

public class Radio100147_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is set by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Every Broadcast and Action name is this prefix plus a suffix, so receivers must match the
	 * full combined string.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usakentucky.Radio100147.PlaylistManager.";
	}

	public static final class Broadcast {

		public static final String PLAYLIST_LOADED = getActionPrefix()
				+ "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = getActionPrefix()
				+ "broadcast.PLAYLIST_NOT_LOADED";

		public static final String PLAYLIST_EXPANDED = getActionPrefix()
				+ "broadcast.PLAYLIST_EXPANDED";

		public static final String PLAYLIST_SAVED = getActionPrefix()
				+ "broadcast.PLAYLIST_SAVED";

		public static final String ERROR = getActionPrefix()
				+ "broadcast.ERROR";

	}

	private static final class Action {
		public static final String LOAD = getActionPrefix() + "action.LOAD";
		public static final String SAVE = getActionPrefix() + "action.SAVE";
		public static final String EXPAND = getActionPrefix() + "action.EXPAND";
		public static final String CANCEL = getActionPrefix() + "action.CANCEL";
	}

	/**
	 * Extra keys use their own fixed names rather than getActionPrefix().
	 */
	private static final class Extra {
		public static final String FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
		public static final String STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
		public static final String MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
	}

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so after that every LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean stopRequested;

	/**
	 * Holds the loader of the latest load or save so that onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;

	private volatile Playlist.PlaylistExpander expander;

	public Radio100147_PlaylistManager() {
		super("Radio100147_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the load ends uncancelled, without failure and within maxAge;
	 * otherwise it returns null. A non-positive maxAge skips the age check. Example: maxAge is
	 * 86,400,000 (one day) and the stored timestamp is two days old, so elapsed is 172,800,000,
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) {
			return playlist;
		}

		try {
			long start = System.currentTimeMillis();
			fileStore.load(this, playlistFile);
			if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
				// Age of the stored data; a negative value means its timestamp is later than now,
				// and that is treated as stale too.
				long elapsed = start - fileStore.timestamp;
				if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = fileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about a fresh playlist, and before onHandleIntent
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException cause) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException cause) {
			cause.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Ends in either a PLAYLIST_SAVED broadcast or an ERROR broadcast with ERROR_SAVING; a null
	 * playlist or a null or empty filename fails without creating a loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) {
				return;
			} else {
				try {
					errorSaving = false;
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException cause) {
					cause.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Copies the playlist's id, folder and descriptive fields into a new expander, feeds it the
	 * four resource arrays and returns the built result. It returns null when the playlist or the
	 * resources are absent. A cancel that was already requested is reported here, before any work
	 * starts.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesID,
			int titlesID, int descriptionsID, int trackTypesID) {
		Playlist expandedPlaylist = null;

		if (stopRequested) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (playlist != null) {
			Resources r = getResources();
			if (r != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

				if (expander != null) {
					String[] files = r.getStringArray(filesID);
					String[] titles = r.getStringArray(titlesID);
					String[] descriptions = r.getStringArray(descriptionsID);
					String[] trackTypes = r.getStringArray(trackTypesID);

					expander.description = playlist.description;
					expander.category = playlist.category;
					expander.author = playlist.author;
					expander.creator = playlist.creator;

					Playlist.PlaylistExpander exp = expander.expand(files,
							titles, descriptions, trackTypes);

					expandedPlaylist = exp.build();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Persisting every change lets other components read progress through getStatus without
	 * holding this service; commit writes synchronously, on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlevan.usakentucky.Radio100147.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Also makes the playlist current, so a later SAVE or EXPAND uses it; nothing is sent for
	 * null.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Broadcast.PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Extra.FILENAME, filename);
			intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers the reason, such as STALE or NOT_FOUND.
		intent.putExtra(Extra.STATUS, status.name());
		intent.putExtra(Extra.FILENAME, playlistFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Broadcast.PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed or was cancelled; the filename and
		// id are added only when they are known.
		intent.putExtra(Extra.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Extra.FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(Extra.PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none has been stored yet; any
	 * ContextWrapper, such as an activity, can call it.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.ixlevan.usakentucky.Radio100147.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Playlist save action cannot be cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null
				&& (fileStore.isRunning() || fileStore.isPending())) {
			// The loader is cancelled by setting its state directly, the same way onStartCommand
			// does it.
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD ends in exactly one broadcast: an error for a missing filename, a cancellation
			// error, PLAYLIST_NOT_LOADED, or PLAYLIST_LOADED.
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Extra.FILENAME);
				// When the extra is absent, a playlist older than this is stale; createLoadIntent
				// sends 0, which turns the age check off.
				long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
						24 * 3600 * 1000 // 1 day in milliseconds
				);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because a CANCEL can arrive on the main thread while
					// loadPlaylist runs; cancellation takes precedence over any loaded result.
					if (stopRequested
							|| (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						broadcastPlaylistNotLoaded(filename);
					} else {
						broadcastPlaylistLoaded(playlist, filename);
					}
				}
			} else if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpand = false;
				String playlistID = null;
				Playlist expandedPlaylist = null;

				// EXPAND works only on a playlist made current by an earlier load or expand, or by
				// setCurrentPlaylist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistID = playlist.id;
					int entriesID = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(
							Extra.DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(
							Extra.TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Extra.FILENAME);
					// Saving needs a non-empty filename and the flag; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpand = (!"".equals(filename)
							&& intent.getBooleanExtra(
									Extra.SAVE_AFTER_EXPANDING, false));
					expandedPlaylist = expandPlaylist(playlist, entriesID,
							titlesID, descriptionsID, trackTypesID);
					// expandPlaylist has already reported a cancel seen before expanding.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						return;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpand) {
							// The save result goes out as its own broadcast, after
							// PLAYLIST_EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (Action.SAVE.equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(Extra.FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (Action.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * load or expand that is already running on the worker thread. The CANCEL intent still goes to
	 * super and is queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (Action.CANCEL.equals(action)) {
				stopRequested = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the service stops, onDestroy repeats the cancel for any loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Builds an intent that loads the playlist stored in the given file.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Action.LOAD, null, context,
				Radio100147_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, filename);
		// A maxAge of 0 makes loadPlaylist skip the staleness check, so a stored playlist of any
		// age is accepted.
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
