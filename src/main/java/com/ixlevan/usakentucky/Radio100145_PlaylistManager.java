/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static is... helpers can answer from any context without
 * a reference to the service. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save read, so a load (or setCurrentPlaylist) must provide a playlist before
 * either can work. Cancel requests are caught in onStartCommand on the main thread and set flags
 * that the worker checks between steps.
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
 * Handles the loading, saving, and expanding of playlists in the background
 * and keeps track of the current playlist status.
 */

public class Radio100145_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX =
			"com.ixlevan.usakentucky.PlaylistManager.extra.";
	public static final String ACTION_PREFIX =
			"com.ixlevan.usakentucky.Radio100145.PlaylistManager.action.";
	public static final String BROADCAST_ACTION_PREFIX =
			"com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.";
	private static final String ACTION_LOAD =
			Radio100145_PlaylistManager.ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND =
			Radio100145_PlaylistManager.ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE =
			Radio100145_PlaylistManager.ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL =
			Radio100145_PlaylistManager.ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_ACTION_ERROR =
			Radio100145_PlaylistManager.BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			Radio100145_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			Radio100145_PlaylistManager.BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			Radio100145_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			Radio100145_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Extra keys are shared by request intents and outgoing broadcasts; for example EXTRA_FILENAME
	 * is read from load and save requests and echoed back in the result broadcasts.
	 */
	private static final String EXTRA_FILENAME = Radio100145_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = Radio100145_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = Radio100145_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = Radio100145_PlaylistManager.EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = Radio100145_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = Radio100145_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Radio100145_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Radio100145_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Radio100145_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Status is persisted under this preferences file and key so it outlives the service instance
	 * and can be read by readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.ixlevan.usakentucky.Radio100145.PlaylistManager";
	private static final String SP_STATUS_KEY = "STATUS";
	/**
	 * The loader for the current load or save is kept in a field so that onStartCommand and
	 * onDestroy, which run on the main thread, can cancel it; volatile makes the worker's
	 * assignment visible to them.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Holds the expander for the current expand request, kept for the same cross-thread cancelling
	 * as store.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel request on the main thread and checked by the worker after loading and
	 * before expanding; nothing in this class resets it for the instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared across service instances: it is set after a successful load or expand and read by
	 * expand and save requests.
	 */
	private static Playlist currentPlaylist;


/******creates the service; the name is used for its worker thread*****/
    public Radio100145_PlaylistManager() {
		super("Radio100145_PlaylistManager");
	}

//***creates an Intent that loads the playlist stored in the given file
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(Radio100145_PlaylistManager.ACTION_LOAD, null, ctx, Radio100145_PlaylistManager.class);
		intent.putExtra(Radio100145_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads; the 24-hour default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(Radio100145_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

/*****Loads the playlist from the file where it was stored***/
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Replaces any previous loader so that a cancel arriving during this load reaches this
		// one.
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The time is taken before load, so the age covers the time spent loading too.
				final long t0 = System.currentTimeMillis();
				this.store.load(this, filename);//opens the stored playlist file
				// On cancel or failure neither branch runs, so playlist stays null and status
				// stays LOADING for the caller to handle.
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					final long lastModifiedMilliSecs = this.store.timestamp;
					final long ageMilliSecs = t0 - lastModifiedMilliSecs;
					// assume that the stored playlist has expired if either its age is
					// too old, or if it was created with a creation time in the future
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before the caller sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
						 
					}
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and defaults to UNKNOWN when nothing has been stored
	 * yet; a stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctx.getSharedPreferences(Radio100145_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(Radio100145_PlaylistManager.SP_STATUS_KEY)) {
			final String statusStr = sp.getString(Radio100145_PlaylistManager.SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usakentucky.Radio100145.PlaylistManager.";
	}

	 /**
	  * Lets other code supply the playlist that a later expand or save request will use.
	  */
	 static void setCurrentPlaylist(final Playlist playlist) {
		Radio100145_PlaylistManager.currentPlaylist = playlist;

	}

/***Saves the playlist to a file at a designated file path ***/
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast carrying the filename as it was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field like a load's loader, but onDestroy does not cancel it while the
			// status is SAVING.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and persists it with a synchronous commit, so readStatus in
	 * another component sees the change as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(SP_STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}


	private void saveStatus(final String key,
			final PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences(Radio100145_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}


	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * non-null, so receivers must allow for either one to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio100145_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio100145_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Radio100145_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio100145_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they need no reference to the service; a status
	 * left over from an earlier run also counts.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent, which sends every broadcast, runs only after
		// onCreate.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, any other pending or running loader is marked
		// cancelled, and a running or pending expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (this.store.isPending() || this.store.isRunning())){
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers intents one at a time on its worker thread, so within one
		// instance the branches below never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (Radio100145_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio100145_PlaylistManager.EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always sets it to 0.
				final long staleTimeoutMilliSecs = intent.getLongExtra(Radio100145_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, staleTimeoutMilliSecs);
				// Cancellation wins over the load result: even a successfully loaded playlist is
				// dropped, currentPlaylist is left unchanged and CANCELLED_LOADING is reported.
				if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Radio100145_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so that receivers calling
						// getCurrentPlaylist get this playlist.
						Radio100145_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(Radio100145_PlaylistManager.EXTRA_FILENAME, filename);
						loadedIntent.putExtra(Radio100145_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Radio100145_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING as set by loadPlaylist.
					notLoadedIntent.putExtra(Radio100145_PlaylistManager.EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(Radio100145_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
			} else if (Radio100145_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared currentPlaylist; if there is none it fails with
				// ERROR_EXPANDING and an error broadcast with neither filename nor id.
				playlist = Radio100145_PlaylistManager.currentPlaylist;
				// Kept so that AudioService is given the playlist as it was before expansion.
				final Playlist sourcePlaylist = playlist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so a request must carry all four ids.
				final int fileArrayResId = intent.getIntExtra(Radio100145_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titleArrayResId = intent.getIntExtra(Radio100145_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descArrayResId = intent.getIntExtra(Radio100145_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeArrayResId = intent.getIntExtra(Radio100145_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Radio100145_PlaylistManager.EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio100145_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// A new expander is made for each request, seeded with the source
						// playlist's id and folder and kept in the field so that a cancel can
						// reach it.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (this.expander != null) {
							final String[] filesArray = res.getStringArray(fileArrayResId);
							final String[] titlesArray = res.getStringArray(titleArrayResId);
							final String[] descsArray = res.getStringArray(descArrayResId);
							final String[] trackTypesArray = res.getStringArray(trackTypeArrayResId);
							// The expander reuses the loaded playlist's metadata.
							this.expander.creator = playlist.creator;
							this.expander.author = playlist.author;
							this.expander.description = playlist.description;
							this.expander.category = playlist.category;
							// The built result replaces the local playlist, while currentPlaylist
							// still holds the source until expansion succeeds.
							playlist = this.expander.expand(filesArray, titlesArray, descsArray, trackTypesArray).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// Checked after expand returns, so a cancel during expansion discards the result
				// and leaves the source as currentPlaylist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(Radio100145_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio100145_PlaylistManager.currentPlaylist = playlist;
						expandedIntent.putExtra(Radio100145_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(expandedIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers learn of the
					// expansion before the save's outcome.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (Radio100145_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = Radio100145_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Radio100145_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (Radio100145_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread when a request arrives, before IntentService queues it, so a
		// cancel can reach work already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio100145_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// A cancel intent is still handed on here and queued, and onHandleIntent returns at once
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
