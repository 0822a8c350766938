/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each PlaylistStatus is stored in private
 * SharedPreferences so other components can query it through readStatus and the is* helpers. LOAD
 * reads a file into the static currentPlaylist. EXPAND builds a new playlist from four
 * string-array resources on top of currentPlaylist, so a LOAD or setCurrentPlaylist must come
 * first. SAVE writes currentPlaylist out, while CANCEL is handled on the main thread in
 * onStartCommand so it can reach the work that is already running.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100148_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100148.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlevan.usakentucky.Radio100148.PlaylistManager";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so receivers must use
	 * these constants rather than rebuild the strings.
	 */
	private static final String INTENT_EXTRA_PREFIX = "com.ixlevan.usakentucky.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Created on the worker thread and read by onStartCommand and onDestroy on the main thread, so
	 * they must be volatile for cancellation to see the live task.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by ACTION_CANCEL; once set, every later LOAD or EXPAND on this service instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives the service being destroyed and can be shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	public Radio100148_PlaylistManager() {
		super(Radio100148_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context pContext, String pPlaylistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, pContext,
				Radio100148_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, pPlaylistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String pKey, PlaylistStatus pStatus) {
		SharedPreferences settings;
		settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(pKey, pStatus.name());
				settingsEditor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader present while the status is SAVING is doing a save, so it is left alone; an
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isRunning() || loadTask.isPending()) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL flags the work
		// currently in onHandleIntent; the CANCEL intent still reaches onHandleIntent, where it
		// does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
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
				// LOADING is set before the filename is checked, so an empty or missing name goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String pFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (pFilename != null && ! "".equals(pFilename)) {
					final Playlist pl = loadPlaylist(pFilename, maxAgeMillisecs);
					// Cancellation is checked after the load whatever its result; expandTask here
					// may be left over from an earlier EXPAND on this instance.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pFilename, null);
					} else if (pl != null) {
						// loaded
						if (pl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader reported failure without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on the static currentPlaylist; when there is none, the error broadcast
				// carries neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					Playlist newPl = null;
					final String plId = pl.id;
					// All four array ids default to 0, so callers must supply each of them for the
					// getStringArray calls below.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String pFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(pFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						newPl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and folder, and
							// the author, category, description and creator are copied from it
							// below.
							expandTask = new Playlist.PlaylistExpander(pl.id,
									pl.folder);
							if (expandTask != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = expandTask;
								expander.author = pl.author;
								expander.category = pl.category;
								expander.description = pl.description;
								expander.creator = pl.creator;
								newPl = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand or onDestroy during expansion takes priority
					// over a built result.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (newPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(pl);
						if (newPl != null) {
							// expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful expansion.
							currentPlaylist = newPl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, moving the status from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPl, pFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The playlist is wrapped in a new loader and stored in loadTask, where onDestroy leaves it
	 * uncancelled because the status is SAVING. An IOException or an invalid argument leaves saved
	 * false, which gives ERROR_SAVING plus an error broadcast carrying the filename when there is
	 * one.
	 */
	private void savePlaylist(Playlist pl, String pFilename) {
		boolean saved = false;
		if (pl != null && pFilename != null && ! "".equals(pFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(pl);
			if (loadTask != null) {
				try {
					loadTask.save(this, pFilename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(pFilename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
		}
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; otherwise it returns null with the reason left in status. For example, with a max of
	 * 86,400,000 ms and a file timestamp 25 hours old, age is 90,000,000 ms, so the result is
	 * STALE and null. A timestamp later than now gives a negative age, which also counts as stale,
	 * and a max of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String pFilename, long pMaxAgeMillisecs) {
		Playlist pl = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// now is taken before the load, so the time spent reading the file is not counted
				// in the age.
				final long now = System.currentTimeMillis();
				loadTask.load(this, pFilename);
				if ((! loadTask.isCancelled()) && (! loadTask.hasFailed())) {
					final long age = now - loadTask.timestamp;
					if (pMaxAgeMillisecs > 0
							&& (age < 0 || age > pMaxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void broadcastError(String pPlaylistFilename, String pPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the time of the call tells receivers which step failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (pPlaylistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, pPlaylistFilename);
		}
		if (pPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String pPlaylistFilename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, pPlaylistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted value, so it works from any component without the service running. A
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper pContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;
		settings = pContextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper pContextWrapper) {
		final PlaylistStatus status = readStatus(pContextWrapper);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper pContextWrapper) {
		return readStatus(pContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reports true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper pContextWrapper) {
		final PlaylistStatus status = readStatus(pContextWrapper);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
