/*
 * Runs playlist loads, expansions and saves on the worker thread of an IntentService, one queued
 * intent at a time, and reports each result as a local broadcast. CANCEL intents are handled
 * early, on the main thread in onStartCommand: they set the cancelled flag and cancel whichever
 * loader or expander is in its field, so a running job can see the request. Each status change
 * goes both to the status field and to shared preferences, so the static getters can read the last
 * stored status from any component. The static currentPlaylist is replaced whenever a load or
 * expansion succeeds, and EXPAND and SAVE work on it, so one of those must come first or
 * setCurrentPlaylist must be called.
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
 * The playlist manager performs long operations on playlists, like loading,
 * expanding, and saving playlists. It also tracks the status of any long
 * operations and responds to requests for status. Finally, it handles canceling
 * long operations in response to requests from other services.
 */
public class Radio100141_PlaylistManager extends IntentService {

	/**
	 * Prefix of the intent actions
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usakentucky.Radio100141.PlaylistManager.";
	}

	/** The current playlist */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The intent names this class explicitly, so only this service receives it; an intent built
	 * elsewhere without the age extra gets the 86400000 ms default in onHandleIntent instead of 0.
	 */
	static Intent createLoadIntent(Context caller, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, caller, Radio100141_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", playlistFilename);
		// A maximum age of 0 milliseconds disables the staleness check.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/** The loader/saver task */
	private volatile Playlist.PlaylistLoader fileTask;

    /** The current status of the playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The expander instance variable */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the stored status, not the live field, so the answer stays the same after the service
     * is destroyed until the next setStatus; EXPANDING counts here and in isSaving because an
     * expansion can end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * UNKNOWN is returned when nothing has been stored yet; stored values come only from
     * putStatusPref, which writes enum names, so valueOf can map them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.ixlevan.usakentucky.Radio100141.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
	public Radio100141_PlaylistManager() {
		super("Radio100141_PlaylistManager");
	}

	/** Whether the task currently has been requested to cancel */
	private volatile boolean cancelled;

	/** The broadcast manager */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
				    expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included; the CANCEL branch in onHandleIntent
		// then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours and is used only when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Both null and "" count as a missing filename and fail before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING and not the status that loadPlaylist left behind.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist that was not cancelled leaves one of these statuses: STALE,
				// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed. The status
				// extra lets receivers tell them apart.
				if (playlist == null) {
					final Intent resultIntent = new Intent();
					resultIntent.setAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}
				broadcastPlaylistLoaded(filename, playlist);
				return;
			}
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The base playlist comes from the static field, set by an earlier load or
				// expansion broadcast or by setCurrentPlaylist.
				final Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String broadcastPlaylistId = basePlaylist.id;
				// A missing extra gives 0, which getStringArray cannot resolve, so callers must
				// supply all four array ids.
				final int filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, because "".equals(null) is false, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                	Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while expand is running. The base playlist's metadata is
                        // copied onto it so that the built playlist carries the same metadata.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                        		basePlaylist.folder);
                        if (expander != null) {
                        	final String[] files = resources.getStringArray(filesResId);
                        	final String[] titles = resources.getStringArray(titlesResId);
                        	final String[] descriptions = resources.getStringArray(descriptionsResId);
                        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        	expander.description = basePlaylist.description;
                        	expander.category = basePlaylist.category;
                        	expander.author = basePlaylist.author;
                        	expander.creator = basePlaylist.creator;
                        	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before the null check, so a cancelled expansion is
                // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, broadcastPlaylistId);
                    return;
                }
				if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, broadcastPlaylistId);
                    return;
				}
				// AudioService is told about the base playlist, not the expanded one. The
				// broadcast replaces currentPlaylist with the expanded playlist before the
				// optional save, which may set the status to SAVING or SAVED, or to ERROR_SAVING
				// with a second broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(basePlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterLoading) {
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			}
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			}
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				return;
			}
		}
	}

	/**
	 * Loads a playlist file.
	 *
	 * @param filename
	 *            The filename to load
	 * @param maxAgeMillis
	 *            The maximum allowable age of the playlist, in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on every path except success, and sets FRESH only on success; callers read
		// the status to learn why it failed.
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null) {
			return null;
		}
		try {
			// The time is taken before load so that time spent loading does not count toward the
			// age. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms earlier, age is
			// 90000000, which exceeds the limit, so the result is STALE and null.
			long timeBeforeLoad = System.currentTimeMillis();
			fileTask.load(this, filename);
			// A cancelled or failed loader returns null without changing the status, which stays
			// LOADING.
			if (fileTask.isCancelled() || fileTask.hasFailed()) {
				return playlist;
			}
			long age = timeBeforeLoad - fileTask.timestamp;
			// A maximum of 0 or less skips the test; a negative age means a timestamp after the
			// load began and is also treated as stale.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = fileTask.getPlaylist(Radio100141_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before broadcastPlaylistLoaded makes it the
			// current playlist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    /**
     * Saves a playlist file.
     *
     * @param playlist The playlist to save to disk
     * @param filename The filename of the playlist to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Each rejected case sets ERROR_SAVING and broadcasts before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
            return;
        }
        // SAVING is set again because the EXPAND path arrives here with status EXPANDED, and
        // onDestroy relies on SAVING to leave a running save alone.
        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.save(Radio100141_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Sets the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // broadcastError reads this field for its status extra, so setStatus must come before
        // every broadcastError call.
        this.status = status;
        putStatusPref("STATUS", status);
    }

    /**
     * Saves the playlist status to shared preferences
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows.
        SharedPreferences settings = getSharedPreferences("com.ixlevan.usakentucky.Radio100141.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The key must match the "STATUS" key read by getStatus.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts PLAYLIST_LOADED with the loaded playlist
     */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before the broadcast is sent, so a receiver that calls
		// getCurrentPlaylist gets the new one.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts PLAYLIST_SAVED
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts PLAYLIST_EXPANDED
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with a load, the expanded playlist becomes current before receivers are told.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts ERROR with the current status
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled; a running or pending load is marked CANCELLED,
		// and any running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null
				&& (fileTask.isRunning() || fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
