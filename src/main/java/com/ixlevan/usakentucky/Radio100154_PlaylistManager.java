/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step writes its
 * PlaylistStatus to a volatile field and to private shared preferences, so other components can
 * poll progress through the static getStatus, isLoading, isExpanding and isSaving helpers without
 * a service instance. The last loaded or expanded playlist lives in a static field that outlives
 * the service, and EXPAND and SAVE act on that field, so a successful LOAD (or setCurrentPlaylist)
 * must come first. CANCEL is caught in onStartCommand on the main thread, and the worker checks
 * the flags it sets after each load or expand.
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

public class Radio100154_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds only the status key, so the static getStatus can read it from
	 * any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usakentucky.Radio100154.PlaylistManager";
	private static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100154.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.";
	/**
	 * (long) casts the first factor, so the product is computed in long: 86,400,000 ms, one day,
	 * the default max age for a LOAD intent without the extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = (long) 60*60*1000*24;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;
		

	/**
	 * Static, so it survives the service being destroyed; replaced only through
	 * setCurrentPlaylist, which the load and expand broadcasts call.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a saved playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100154_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	

	
	public Radio100154_PlaylistManager() {
		super(Radio100154_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * A running loader is left alone while saving so the save on the worker thread is not marked
	 * cancelled; an expander is cancelled either way.
	 */
	@Override
	public void onDestroy(){
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Runs before the intent is queued, so CANCEL takes effect while an earlier intent is still
	 * being handled. Once set, the cancelled flag makes any later LOAD or EXPAND handled by this
	 * instance report a cancel.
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

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default; callers using createLoadIntent pass
				// 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load finishes, so a cancel that arrived during loading
					// discards even a loaded playlist; an expander left from an earlier EXPAND
					// counts too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Here status holds what loadPlaylist set: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastPlaylistNotLoaded(status.name(), filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so the whole expansion uses one playlist even if
				// setCurrentPlaylist replaces it meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String currentPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then ends in
					// ERROR_SAVING.
					final boolean writeExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
					// expandPlaylist has already reported a cancel seen before expanding.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						return;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, while the broadcast and
						// currentPlaylist carry the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (writeExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename gives ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeded and the file is fresh enough; the loader is
	 * stored in the field first so onStartCommand and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = null;
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Time taken before loading, so load time does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
				} else {
					final long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 25 hours old gives age
					// 90,000,000, which is over the limit, so STALE and null. A timestamp in the
					// future (negative age) is stale too; maxAge 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


	/**
	 * The new loader replaces the field while SAVING is set, so onDestroy will not mark it
	 * cancelled. Success broadcasts PLAYLIST_SAVED; bad arguments or an IOException fall through
	 * to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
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

	
	/**
	 * UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The field is set first for this instance's own checks; commit writes synchronously, so
	 * pollers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Only a successful load publishes the playlist as current, which is what EXPAND and SAVE
	 * later read.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}


	static void setCurrentPlaylist(Playlist playlist) {
		Radio100154_PlaylistManager.currentPlaylist = playlist;
	}

	
	private void broadcastPlaylistNotLoaded(String msg, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, msg);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Returns null when there are no resources or a cancel was already flagged. The expander is
	 * stored in the field so a cancel can reach it during expand.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist basePlaylist) {
		Playlist newPlaylist = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, basePlaylist.id);
			return newPlaylist;
		}
		Resources R = getResources();
		if (R != null) {
			// The expanded playlist keeps the base id, folder, description, category, source and
			// creator; its tracks come from the four resource arrays.
			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
			if (expander != null) {
				final String[] files = R.getStringArray(filesResId);
				final String[] titles = R.getStringArray(titlesResId);
				final String[] descriptions = R.getStringArray(descriptionsResId);
				final String[] trackTypes = R.getStringArray(trackTypesResId);
				final Playlist.PlaylistExpander playlistExpander = expander;
				playlistExpander.description = basePlaylist.description;
				playlistExpander.category = basePlaylist.category;
				playlistExpander.source = basePlaylist.source;
				playlistExpander.creator = basePlaylist.creator;
				newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		return newPlaylist;
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	
	/**
	 * The status extra is read from the field, so each caller must call setStatus before this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (currentPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = Radio100154_PlaylistManager.getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = Radio100154_PlaylistManager.getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * EXPANDING counts as saving too, since an expand can end by saving the result.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = Radio100154_PlaylistManager.getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
