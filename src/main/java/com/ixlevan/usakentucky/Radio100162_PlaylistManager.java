/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a file through a PlaylistLoader, expand builds a new playlist from four
 * string-array resources through a PlaylistExpander, and save writes the current playlist back
 * out. Every state change goes through setStatus, which also stores the status in shared
 * preferences so the static helpers such as isLoading can read it from elsewhere. The static
 * currentPlaylist links the steps: load and expand replace it, and expand and save read it, so it
 * must be set by a load or setCurrentPlaylist first. Cancel is handled in onStartCommand on the
 * main thread, which sets flags that the worker checks.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100162_PlaylistManager extends IntentService {

	/**
	 * The prefix plus "action.LOAD" gives the same form that the other action strings spell out in
	 * full; senders and this class must use identical strings.
	 */
	static final String ACTION_LOAD                  = Radio100162_PlaylistManager.getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE                  = "com.ixlevan.usakentucky.Radio100162.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND                = "com.ixlevan.usakentucky.Radio100162.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL                = "com.ixlevan.usakentucky.Radio100162.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED    = "com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED     = "com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED  = "com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR              = "com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME               = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS      = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID            = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS                 = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID           = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID          = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID     = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is volatile because onDestroy reads it on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Each load, save or expand replaces these, and they are kept in fields so that onStartCommand
	 * and onDestroy can cancel the operation in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent in onStartCommand sets this, and this class never clears it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static so it outlives each service instance, which IntentService stops once its
	 * queue is empty; it is how a playlist passes from a load intent to later expand or save
	 * intents.
	 */
	private static Playlist currentPlaylist;

	public Radio100162_PlaylistManager() {
		super("Radio100162_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usakentucky.Radio100162.PlaylistManager.";
	}

	/* Use this to create an intent for starting the service with the ACTION_LOAD action and the appropriate
	 * extras.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100162_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Tell the playlist manager to ignore the file's age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/* Reads the playlist from the given file. Returns null if it is stale (when maxAgeMillis is positive),
	 * missing or unreadable; the reason is kept in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlistLoaded = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is read before loading, so the time spent reading is not added to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, the status stays LOADING
				// as the caller set it, and null is returned.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long loadTime = loader.timestamp;
					long age = now - loadTime;
					// A maxAgeMillis of 0 accepts any age. With one day (86,400,000 ms), a
					// timestamp 90,000,000 ms old is STALE, and so is a timestamp in the future,
					// because its age is negative.
					if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlistLoaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before this method returns, which is before
						// onHandleIntent sets currentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlistLoaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistLoaded;
	}

	/**
	 * This reads the stored value, so it reflects the last setStatus from any instance even after
	 * the service has stopped; it returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.ixlevan.usakentucky.Radio100162.PlaylistManager", Context.MODE_PRIVATE);
		if((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the loader running so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field and preference are updated together; commit() blocks until written, and every caller
	 * runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.ixlevan.usakentucky.Radio100162.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * LocalBroadcastManager delivers only inside this app; broadcastManager is assigned in
	 * onCreate, which runs before any onHandleIntent.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name comes from the field, so callers call setStatus before this, as in
	 * savePlaylist, which sets ERROR_SAVING and then broadcasts.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.EXPANDING;

		return (getStatus(context) == status);
	}

	/**
	 * Expanding also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus loading = PlaylistStatus.LOADING;
		PlaylistStatus expanding = PlaylistStatus.EXPANDING;

		PlaylistStatus status = getStatus(context);

		return (status == loading) || (status == expanding);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus saving = PlaylistStatus.SAVING;
		PlaylistStatus expanding = PlaylistStatus.EXPANDING;

		PlaylistStatus status = getStatus(context);

		return (status == saving) || (status == expanding);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		boolean isActive;

		// A loader is not cancelled while a save is running, but the expander is cancelled
		// whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				isActive = loader.isRunning() || loader.isPending();
				if(isActive) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			isActive = expander.isRunning() || expander.isPending();
			if(isActive) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is one day, 24*60*60*1000 = 86,400,000 ms;
				// createLoadIntent passes 0 to turn the age check off.
				long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
				long maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Intent broadcast;
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// This check comes after the load, so a cancel that arrives during loading
					// discards even a successful result and leaves currentPlaylist unchanged.
					boolean quit = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());

					if(quit) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else if(playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can fetch it
						// with getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String soughtId = null;
				if(playlist != null) {
					soughtId = playlist.id;
					// All four resource IDs are required: a missing one stays 0, which is not a
					// valid resource ID, so getStringArray would throw.
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that has already arrived returns before any expansion, with
					// CANCELLED_EXPANDING.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if((playlist != null) && (getResources() != null)) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if(expander != null) {
							String[] files = getResources().getStringArray(filesResId);
							String[] titles = getResources().getStringArray(titlesResId);
							String[] descriptions = getResources().getStringArray(descriptionsResId);
							String[] trackTypes = getResources().getStringArray(trackTypesResId);
							// The id and folder go in through the constructor; the remaining
							// metadata is copied from the source playlist.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.creator = playlist.creator;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during expansion takes precedence over a playlist that was built
					// anyway.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, soughtId);
					}	else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before the optional save.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if(savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, soughtId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, soughtId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// For valid input, savePlaylist sets SAVING again, so the status is the same
				// either way.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
