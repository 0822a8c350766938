/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action: load
 * reads a file through a Playlist.PlaylistLoader and publishes the result in the static
 * currentPlaylist, expand builds a new playlist from four string-array resources and may save it,
 * and save writes currentPlaylist to a file. Every state change goes through setStatus, which
 * keeps it both in the volatile status field and in shared preferences, so the static loadStatus
 * helpers can query progress from other components. A cancel intent is handled in onStartCommand,
 * on the main thread, where it flags cancellation and stops the loader or expander in flight.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio100137_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances: set by successful loads and expansions and read by expand and save,
	 * so one of those needs a prior load or setCurrentPlaylist call, otherwise it reports
	 * ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist		currentPlaylist;

	private static final String	ACTION_PREFIX		= "com.ixlevan.usakentucky.Radio100137.PlaylistManager.";
	private static final String	ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	/**
	 * Name of the preferences file holding the "STATUS" key that saveStatus writes and loadStatus
	 * reads.
	 */
	private static final String	PREF_KEY			= "com.ixlevan.usakentucky.Radio100137.PlaylistManager";
	private static final String	EXTRA_PREFIX		= "com.ixlevan.usakentucky.PlaylistManager.extra.";
	private static final String	EXTRA_FILENAME		= EXTRA_PREFIX + "FILENAME";
	private static final String	EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String	EXTRA_FILES_RES_ID	= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String	EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String	EXTRA_TITLES_RES_ID	= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_STATUS	= EXTRA_PREFIX + "STATUS";
	private static final String	BCAST_PREFIX		= ACTION_PREFIX + "broadcast.";
	private static final String	BCAST_PLAYLIST_LOADED	= BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String	BCAST_PLAYLIST_NOT_LOADED	= BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String	BCAST_PLAYLIST_EXPANDED	= BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String	BCAST_PLAYLIST_SAVED	= BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String	BCAST_ERROR	= BCAST_PREFIX + "ERROR";
	
	/**
	 * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean	cancelled;
	/**
	 * Also sent as EXTRA_STATUS in error and not-loaded broadcasts, and checked by onDestroy so a
	 * running save is not cancelled.
	 */
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent replaces
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private LocalBroadcastManager localBroadcaster;

/**
 * Default constructor
 */
	public Radio100137_PlaylistManager() {
		super("Radio100137_PlaylistManager");
	}
	/**
	 * Creates an intent to load a playlist from a file.
	 * @param context
	 * @param filename
	 * @return an {@link Intent} that can be fired to load a playlist from a file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio100137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age skips the staleness check in loadPlaylist, so intents built here load the
		// file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Tries to load a playlist from a file
	 * @param filename name of the playlist file
	 * @param maxAgeMsec Max age in msec since playlist was edited -- the playlist must be
	 * younger than this to be considered valid
	 * @return A {@link Playlist} object if {@code filename} identifies a playlist file successfully loaded; otherwise, null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMsec) {
		Playlist playlist = null;
		// Replaces the shared loader so a cancel arriving through onStartCommand reaches this
		// load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so age is measured from the request time rather than from
				// when loading finished.
				final long tNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
					// Status is left unchanged here, so the not-loaded broadcast carries LOADING
					// as set by onHandleIntent.
					return null;
				}
				if (maxAgeMsec > 0L) {
					/* Invalidate playlist if too old */
					final long tEdited = playlistLoader.timestamp;
					final long age = tNow - tEdited;
					// Example: with the one-day default of 86400000 ms, a file edited 90000000 ms
					// before tNow is STALE; a negative age, a timestamp later than now, is also
					// treated as stale.
					if ((age < 0L) || (age > maxAgeMsec)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores currentPlaylist and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// Must be caught before IOException because it is a subclass of it; this keeps
				// NOT_FOUND distinct from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf relies on the stored string being a constant
	 * name, which saveStatus ensures by writing name().
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	/**
	 * Lets other components install a playlist for expand or save without a load.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename ends with ERROR_SAVING and an error broadcast; only a non-null
	 * filename is added to it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null)
			|| (filename == null)
			|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader with one wrapping the playlist; onDestroy leaves it alone
		// while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Memory first, then preferences, so broadcastError sees the new status even while the write
	 * is in progress.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so loadStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is the current field value, so each caller sets its error status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted value, which stays as last written after the service stops, until
	 * the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before any intent is
		// handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only loading and expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
				// The loader is cancelled by setting its state directly, while the expander uses
				// cancel().
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null)
				|| ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked before the null test so a cancelled load reports CANCELLED_LOADING instead
			// of a not-loaded broadcast.
			if ((cancelled == true)
				|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
				|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist == null) {
				// Reached for stale, missing, failed or unreadable files; EXTRA_STATUS tells the
				// receiver which.
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(bcastIntent);
			} else if (playlist != null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned only on success, so a failed load keeps the previous playlist.
				currentPlaylist = playlist;
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcaster.sendBroadcast(bcastIntent);
			}
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded = null;
			// Captured once so the whole expansion works on one playlist even if currentPlaylist
			// is replaced meanwhile.
			final Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = original.id;
			// All four IDs must name string-array resources; each is passed to getStringArray, and
			// the default 0 is not a valid resource ID.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is turned off for an empty filename; a null filename passes here and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
					("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				final Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(
							original.id,
							original.folder);
					if (playlistExpander != null) {
						final String[] resFiles = res.getStringArray(filesId);
						final String[] resTitles = res.getStringArray(titlesId);
						final String[] resDescriptions = res.getStringArray(descriptionsId);
						final String[] resTrackTypes = res.getStringArray(trackTypesId);
						// Copies the original's metadata so the expanded playlist keeps it.
						playlistExpander.description = original.description;
						playlistExpander.author = original.author;
						playlistExpander.category = original.category;
						playlistExpander.creator = original.creator;
						expanded = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes)
								.build();
					}
				}
			}
			// Checked after expand so a cancellation during expansion wins over any result it
			// built.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, before currentPlaylist is replaced
				// with the expanded one.
				AudioService.onPlaylistExpanded(original);
				if (expanded != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcaster.sendBroadcast(bcastIntent);
				}
				// Runs after the expanded broadcast, so listeners see the expansion before the
				// save result.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again after its own argument checks.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		
		// The cancel work was done in onStartCommand; here the queued intent is only consumed.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}	
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect during a running
	 * load or expansion instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// super.onStartCommand still runs afterwards and queues this cancel intent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}		
}
