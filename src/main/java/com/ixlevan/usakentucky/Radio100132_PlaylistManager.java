/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the loaded one plus string-array resources, and SAVE writes the loaded
 * playlist out. Each outcome is reported as a local broadcast. Each status change goes through
 * setStatus, which keeps it in a field and in private SharedPreferences, so the static readStatus
 * helpers can see it without a service instance. EXPAND and SAVE take their source from the static
 * loadedPlaylist, so they need an earlier successful LOAD or a call to setLoadedPlaylist. CANCEL
 * takes effect in onStartCommand, which flags the loader and expander that onHandleIntent is
 * using.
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

public class Radio100132_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value given to setStatus. onDestroy reads it so that a save is not
	 * cancelled, and broadcastError copies its name into the error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save, and set to CANCELLED from another thread by onStartCommand or
	 * onDestroy, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so it also cancels
	 * later LOAD and EXPAND work handled by this instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and can be read by callers through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	// ---------------------------------- METHODS ----------------------------------

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the age check in loadPlaylist; if the extra is missing,
		// onHandleIntent uses 86400000 instead.
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.LOAD", null, context, Radio100132_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable. If the loader fails or is
	 * cancelled without throwing, the status is left as LOADING from the caller and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed() || loader.isCancelled())
				{
					// perhaps the loader was cancelled during loading, so we will stop loading too.
				}
				else
				{
					// A negative age (timestamp after now) also counts as stale. Example:
					// maxAge 86400000 and a file written 25 h ago gives age 90000000, so STALE and
					// a null result.
					long age = timestamp - loader.timestamp;
					// A maxAgeMillis of 0 or less skips the check, so any age is accepted.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent checks for cancellation
						// and before it publishes loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename each give ERROR_SAVING; a null
		// filename is left out of the broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Storing the save loader in the field means a CANCEL in onStartCommand reaches it,
			// while onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current at the time of the call, so callers set the error
		// status before broadcasting.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so this works from any component that has
	 * a context.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and mode must match writeStatusPref.
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usakentucky.Radio100132.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	public Radio100132_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio100132_PlaylistManager");
	}

	/**
	 * Action and broadcast names build on this prefix; for example, prefix + "action.LOAD" is the
	 * LOAD action. Extras use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlevan.usakentucky.Radio100132.PlaylistManager.";
	}

	/**
	 * Lets callers set the source for EXPAND and SAVE without running LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void writeStatusPref(String pref, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usakentucky.Radio100132.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	// ---------------------------------- OVERRIDDEN METHODS ----------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper needs this; the service lifecycle runs onCreate before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// stop a load that is still in progress, unless we are saving
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The status is set to LOADING first, so the is* helpers report it while the file is
			// being read.
			if ("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.LOAD".equals(action))
			{
				// maxAgeMillis 86400000 = 24 * 60 * 60 * 1000 = msecs/day, default; 0 = don't check playlist age
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// after a successful read still gives CANCELLED_LOADING and leaves
					// loadedPlaylist unchanged. A cancelled expander from an earlier EXPAND in
					// this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers that call
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							intentBroadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
							intentBroadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					}
					else
					{
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						intentBroadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", status.name());
						intentBroadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			}
			else if ("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					// All four ids must name string-array resources; the default of 0 names none.
					int filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
					// A null filename passes this test and later fails in savePlaylist with
					// ERROR_SAVING; an empty filename turns saving off.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This check runs once, before expanding; it returns early and skips the
					// EXPANDED status and broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Reads the volatile field once, so the steps below all act on the
								// same expander.
								Playlist.PlaylistExpander currentExpander = expander;
								// The expander gets the source playlist's arrays before expand
								// receives the resource arrays.
								currentExpander.description = sourcePlaylist.description;
								currentExpander.author = sourcePlaylist.author;
								currentExpander.category = sourcePlaylist.category;
								currentExpander.creator = sourcePlaylist.creator;
								expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand gives CANCELLED_EXPANDING even when a playlist was
					// built, and loadedPlaylist keeps the source playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the source playlist, before loadedPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);

							if (expandedPlaylist != null)
							{
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								intentBroadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

								broadcastManager.sendBroadcast(intentBroadcast);
							}

							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With nothing loaded there is no source, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the static loadedPlaylist; if nothing has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the calling thread, unlike onHandleIntent, so a CANCEL can flag work that
		// is already running. The intent is still passed to super afterwards.
		if (intent != null && "com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
