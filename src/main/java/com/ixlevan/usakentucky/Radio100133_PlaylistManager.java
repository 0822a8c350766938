/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A LOAD reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. An EXPAND builds a
 * new playlist from four string-array resources around that current playlist, and can then save
 * it. A SAVE writes the current playlist. Each status change is stored both in a volatile field
 * and in shared preferences, so the static isLoading, isExpanding and isSaving helpers can read it
 * from any context. CANCEL is handled in onStartCommand on the main thread, which flags the
 * running loader or expander so the worker thread sees the cancellation once its step returns.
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

public class Radio100133_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100133.PlaylistManager.";

	// Extras use a prefix without the station part
	private static final String EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.";

	public static final String INTENT_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String INTENT_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String INTENT_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These broadcasts go only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String INTENT_BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * This extra key is private, and the only intent built here, by createLoadIntent, sets it to
	 * 0.
	 */
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The default maximum age is 24 × 60 × 60 = 86,400 s, which is 86,400,000 ms. It applies only
	 * when a LOAD intent lacks the max-age extra.
	 */
	private static final long MAX_AGE_SECS = 24 * 60 * 60;
	private static final long MAX_AGE_MILLISECS = MAX_AGE_SECS * 1000L;

	private static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The status is stored under this preferences file and key, so readStatus can get it without a
	 * running service instance.
	 */
	static final String PLAYLIST_PREFS_NAME = "com.ixlevan.usakentucky.Radio100133.PlaylistManager";
	static final String PLAYLIST_PREFS_KEY_STATUS = "STATUS";

	/**
	 * This field is static, so it outlives a service instance. A later EXPAND or SAVE works on
	 * whatever an earlier LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds an explicit LOAD intent for this service. Its max age of 0 turns off the staleness
	 * check in loadPlaylist, so a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio100133_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio100133_PlaylistManager() {
		super("Radio100133_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are sent from onHandleIntent, so the manager must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is intercepted here because onHandleIntent would only reach it after the running
		// LOAD or EXPAND finished. The intent is still passed to super and queued, and its branch
		// in onHandleIntent does nothing.
		if (null != intent) {
			final String action = intent.getAction();

			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		
		final String action = intent.getAction();

		if (INTENT_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String file = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// A missing extra falls back to 24 hours.
			final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
			// that carries no playlist id.
			if (null == file || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(file, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(file, maxAge);
			// Cancellation is checked after loading, so a cancel during the load discards even a
			// playlist that loaded successfully.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(file, null);
				return;
			}
			// NOT_LOADED carries the last recorded status. That is STALE, NOT_FOUND or
			// ERROR_LOADING, or still LOADING when the loader stopped or failed without throwing.
			if (null == loadedPlaylist) {
				// Unable to load playlist
				final Intent intentNotLoaded = new Intent();
				intentNotLoaded.setAction(INTENT_BROADCAST_NOT_LOADED);
				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentNotLoaded.putExtra(INTENT_EXTRA_STATUS, status.name());
				intentNotLoaded.putExtra(INTENT_EXTRA_FILENAME, file);
				broadcastManager.sendBroadcast(intentNotLoaded);
				return;
			} else {
				if (null != loadedPlaylist) {
					final Intent intentLoaded = new Intent();
					intentLoaded.setAction(INTENT_BROADCAST_LOADED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only here, so a failed or cancelled LOAD keeps
					// the previous playlist.
					currentPlaylist = loadedPlaylist;
					intentLoaded.putExtra(INTENT_EXTRA_FILENAME, file);
					intentLoaded.putExtra(INTENT_EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcastManager.sendBroadcast(intentLoaded);
				}
			}

		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is read once into a local, and without one the expand fails with
			// ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String playlistId = playlist.id;
			final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// Save-after is read for any filename except an empty string. A null filename passes
			// this test, and savePlaylist then ends with ERROR_SAVING.
			final boolean saveAfter = (!"".equals(filename)) ? intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			Playlist expandedPlaylist = null;
			// This stops early when a cancel was already flagged before this intent ran.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else {
				if (null != playlist) {
					final Resources res = getResources();
					if (null != res) {
						// The expander is stored in the field so that onStartCommand and onDestroy
						// can cancel it while expand runs. It starts from the current playlist's
						// id and folder, then copies its description, author, category and
						// creator.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (null != expander) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.creator = playlist.creator;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancel during expand takes precedence over any result: the expanded playlist is
			// dropped and currentPlaylist is kept.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else {
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist read from currentPlaylist, before
					// currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (null != expandedPlaylist) {
						// Send broadcast that playlist was expanded
						final Intent intentExpanded = new Intent();
						intentExpanded.setAction(INTENT_BROADCAST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intentExpanded.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentExpanded);
					}
					// Saving runs in this same intent after the EXPANDED broadcast, so the status
					// then moves on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
			}
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment. A null playlist or filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}


	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is not marked
		// cancelled. Otherwise only a loader still running or pending is.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader stopped or
	 * failed, and records the matching status. The age uses the time taken before loading.
	 * Example: maxAge 86,400,000 with a timestamp 25 h ago gives an age of 90,000,000, so the
	 * status is STALE. A timestamp in the future (age < 0) is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less, as createLoadIntent passes, skips this check. In that
					// case any timestamp, even one in the future, leads to FRESH.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					return null;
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
	 * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts SAVED. A null
	 * playlist, a null or empty filename, or an IOException ends with ERROR_SAVING and an error
	 * broadcast. The wrapping loader replaces the loader field that onDestroy inspects.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist savedPlaylist = null;
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null != loader) {
			try {
				loader.save(this, filename);
				// savedPlaylist is set only after save returns without throwing, so the null check
				// below catches the IOException path.
				savedPlaylist = playlist;
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				savedPlaylist = null;
			}	
		}
		if (null == savedPlaylist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
	 * a string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs
		&& statusPrefs.contains(PLAYLIST_PREFS_KEY_STATUS)) {
			final String statusName = statusPrefs.getString(PLAYLIST_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences statusPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (null != statusEditor) {
				statusEditor.putString(key, playlistStatus.name());
				// commit writes before returning. Calls from onHandleIntent do this on the worker
				// thread.
				statusEditor.commit();
			}
		}
	}


	/**
	 * Keeps the in-memory status, which the broadcasts use, in step with the stored status, which
	 * the static helpers use. Every status change in this class goes through this method.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(PLAYLIST_PREFS_KEY_STATUS, playlistStatus);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The broadcast carries the current status, so each caller runs setStatus first. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intentError = new Intent();
		intentError.setAction(INTENT_BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (null != filename) intentError.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (null != playlistId) intentError.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intentError);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		final Intent intentSaved = new Intent();
		intentSaved.setAction(INTENT_BROADCAST_SAVED);
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentSaved.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentSaved);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers install a playlist that a following EXPAND or SAVE then works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status rather than the instance field, so it works from any ContextWrapper.
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
