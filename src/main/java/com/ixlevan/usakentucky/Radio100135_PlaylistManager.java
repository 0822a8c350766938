/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread. Each outcome is reported as a local broadcast and recorded as a PlaylistStatus in
 * SharedPreferences. A load reads a file, rejects it as stale when it is older than the requested
 * age, and publishes it as the static sharedPlaylist. An expand takes that shared playlist plus
 * four resource string arrays, builds an expanded playlist, replaces the shared one and can save
 * it, while a save writes the shared playlist to a file. Cancel requests are caught in
 * onStartCommand on the main thread and flag the running loader and expander through volatile
 * fields.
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

/**
 * <p>Service that loads/saves/expands Playlists on a background thread.</p>
 */
public class Radio100135_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file holding the status under the STATUS key, so the static readers can
	 * see it from any context without a service instance.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usakentucky.Radio100135.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Action names are matched in onHandleIntent and onStartCommand; they begin with the string
	 * returned by getPrefix, while the extra keys below use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.ixlevan.usakentucky.Radio100135.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usakentucky.Radio100135.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usakentucky.Radio100135.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usakentucky.Radio100135.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";

	/** The maximum age of the loaded playlist in milliseconds. An older
	 *  playlist is reported as stale and not returned.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Resource id of the string array of track file names. */
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";

	/** Resource id of the string array of track titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource id of the string array of track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource id of the string array of track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public Radio100135_PlaylistManager() {
		// The name given to IntentService names its single worker thread, on which queued intents
		// are handled one after another in arrival order.
		super("Radio100135_PlaylistManager");
	}

	/**
	 * Set in onCreate; every result broadcast goes through it, so broadcasts stay within this
	 * app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** Set when a cancel action arrives. */
	private volatile boolean cancelled;

	/** One Playlist is currently shared among the apps Activities. */
	private static Playlist sharedPlaylist;

	/** The PlaylistLoader object loading or saving a playlist. */
	private volatile Playlist.PlaylistLoader loadTask;

	/** The PlaylistExpander object for expanding a playlist into a Playlist++. */
	private volatile Playlist.PlaylistExpander expandTask;

	/** The last status of the Playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * maxAge 0 turns the age check in loadPlaylist off, so the one-day default in onHandleIntent
     * applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100135_PlaylistManager.class);
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }


	/**
	 * Loads a playlist from the given file. Returns null if it could not
	 * be loaded, or if maxAge is positive and the playlist is older than it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null for stale, missing, failed, cancelled or unreadable loads, which
		// onHandleIntent turns into a not-loaded or cancelled broadcast.
		Playlist playlist = null;
		// Kept in a field so a cancel in onStartCommand or onDestroy can mark this loader
		// cancelled while load runs.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				long taskRanAt = System.currentTimeMillis();
				loadTask.load(Radio100135_PlaylistManager.this, filename);

				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Age of the playlist, e.g. a load at 1,000,000,000 with timestamp 913,600,000
					// gives 86,400,000, exactly one day, which still passes a one-day maxAge; a
					// timestamp later than the load time gives a negative age and counts as stale.
					long taskDuration = taskRanAt - loadTask.timestamp;

					// If MAX_AGE_MILLISECS was specified, ensure the Playlist is not too old.
					if (maxAge <= 0 || (taskDuration >= 0 && taskDuration <= maxAge)) {
						playlist = loadTask.getPlaylist(Radio100135_PlaylistManager.this);
						// The Playlist is fresh.
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here on the worker thread, before
						// onHandleIntent sets sharedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// The Playlist is stale. Inform the caller and return null
						// to give them a chance not to expand a stale playlist.
						setStatus(PlaylistStatus.STALE);
					}

				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is caught first because it is a subclass of IOException; a
				// missing file becomes NOT_FOUND without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last-known status of the background Playlist++
	 * saving/loading service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet, such as before the first
		// request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string is the enum name written by storeStatus, so valueOf maps it back
			// to the same constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/** Prefix for any static string constants contained in this class. */
	public static String getPrefix() {
		// Every action and broadcast name in this class starts with this string, and PREFS_NAME is
		// it without the trailing dot; the extra keys do not use it.
		return "com.ixlevan.usakentucky.Radio100135.PlaylistManager.";
	}

	/**
	 * Stores the shared Playlist in memory.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		// onHandleIntent also replaces this field after each successful load or expand, so a value
		// set here lasts until the next one.
		sharedPlaylist = playlist;
	}

	/**
	 * Saves the Playlist to the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, before any save is attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// The save runs through loadTask, the same field a cancel request marks; onDestroy
			// leaves it alone while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(
							Radio100135_PlaylistManager.this,
							filename);
					// SAVED is stored before the broadcast so receivers calling readStatus already
					// see it.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The volatile field is what broadcastError and the not-loaded broadcast copy into their
		// status extra; the stored copy serves the static readers.
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		// Sent only when save returned without an IOException.
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Stores the last-known status of the background Playlist++
	 * loader service.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the request goes on.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the in-memory status, so each caller runs setStatus first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Returns the shared Playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns true if the Playlist++ loader is expanding a
	 * Playlist into a Playlist++.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so it reports the last status written whether or not the
		// service is still running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Playlist++ loader is loading or expanding
	 * a Playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// True only for LOADING or EXPANDING; e.g. FRESH after a finished load gives false.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Playlist++ loader is saving or expanding
	 * a Playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// True only for SAVING or EXPANDING; SAVED after a finished save gives false.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish; otherwise a running or pending
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intents come through here one by one, so a LOAD finishes before a queued EXPAND
            // reads sharedPlaylist.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename goes
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a result: a load that set FRESH but was cancelled
                    // meanwhile is reported as CANCELLED_LOADING and sharedPlaylist is left
                    // unchanged.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {

                        // Fire off a broadcast indicating that the Playlist++ is loaded.
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getSharedPlaylist get the new playlist.
                            sharedPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    }
                    else {
                        // Broadcast that the loader initiated and completed, but no Playlist++
                        // is ready for use by any app component.
                        Intent bcast = new Intent();
                        bcast.setAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader failed without throwing.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever sharedPlaylist holds, so a load or setSharedPlaylist
                // must come first; with none, the request fails with ERROR_EXPANDING and no
                // playlist id.
                Playlist master = sharedPlaylist;
                if (master != null) {
                    final String playlistId = master.id;
                    // Each array id defaults to 0 when its extra is missing; the four arrays go to
                    // expand in the order files, titles, descriptions, types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // null filename still passes this test and then savePlaylist reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received while this request waited in the queue stops it here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (master != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the master's id and folder and is given the
                            // master's author, description, category and creator.
                            expandTask = new Playlist.PlaylistExpander(master.id, master.folder);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expandTask.author = master.author;
                                expandTask.description = master.description;
                                expandTask.category = master.category;
                                expandTask.creator = master.creator;
                                expandedPlaylist = expandTask.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrived during expansion
                    // reports CANCELLED_EXPANDING even when a playlist was built.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the master playlist, before sharedPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(master);

                        // Fire off a broadcast indicating that the Playlist++ is expanded.
                        if (expandedPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the master as the shared one before
                            // the broadcast goes out.
                            sharedPlaylist = expandedPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }

                        // A save changes the stored status again, to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not remain.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }
                    else {
                        // Reached when resources were null or expand built no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at this moment, such as the result of the
                // last load or expand.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect at once instead
        // of waiting behind the request the worker is handling.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Volatile so the worker thread sees it; it stays set for the life of this service
                // instance.
                cancelled = true;
                // Playlist.PlaylistLoader
                if (loadTask != null){
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Playlist.PlaylistExpander
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued as usual, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
