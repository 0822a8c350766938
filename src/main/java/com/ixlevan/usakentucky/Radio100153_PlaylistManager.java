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
 * Implements an intent service that loads and saves playlists, and expands playlists. Loading and expanding
 * each happen in the background, broadcast status messages when they are finished and support cancellation.
 */
public class Radio100153_PlaylistManager extends IntentService
{
  // Actions only implemented through Intents
  static final String ACTION_LOAD             = getPrefix() + "action.LOAD";    // Load an audio playlist
  /**
   * Cancel takes effect in onStartCommand, because onHandleIntent runs intents one at a time and
   * would only see a cancel after the current load or expansion had finished.
   */
  static final String ACTION_EXPAND           = getPrefix() + "action.EXPAND";  // Expand a playlist and save it
  static final String ACTION_SAVE             = getPrefix() + "action.SAVE";    // Only save a playlist (no expansion)
  static final String ACTION_CANCEL           = getPrefix() + "action.CANCEL";  // Cancel current loading or expanding

  // Extras
  static final String EXTRA_FILENAME              = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID           = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS                = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";
  static final String EXTRA_MAX_AGE_MILLISECS     = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID          = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID         = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID    = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcasts
  static final String BROADCAST_PLAYLIST_LOADED     = getPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED   = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED      = getPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR               = getPrefix() + "broadcast.ERROR";

  // SharedPreferences file name
  static final String PREFERENCES_FILE_NAME = "com.ixlevan.usakentucky.Radio100153.PlaylistManager";

  // SharedPreferences keys
  static final String STATUS_KEY = "STATUS";

  // Current status of the manager
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Items that must be cancellable as needed
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  // Current playlist loaded or created
  private static Playlist currentPlaylist;

  /**
   * Set only by ACTION_CANCEL and never cleared, so once set it makes every later load or
   * expansion in this service instance report as cancelled.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;



  /// Default constructor required for system use
  public Radio100153_PlaylistManager()
  {
    super("Radio100153_PlaylistManager");
  }


  /// Returns the prefix to be used in intent actions, extras, etc
  public static String getPrefix()
  {
    return "com.ixlevan.usakentucky.Radio100153.PlaylistManager.";
  }


  /// Returns the playlist currently loaded or created in the app
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


  /// Sets the current playlist in the app
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }


  /// Creates and returns an Intent to load a file
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio100153_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 means no age limit, because loadPlaylist applies a limit only when it is positive. An
    // intent without this extra gets the one-day default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }



  /**
   * Reads the latest playlist status from SharedPreferences and returns it.
   * @param context Context
   * @return PlaylistStatus that was read
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    SharedPreferences preferences;
    PlaylistStatus    status = PlaylistStatus.UNKNOWN;

    // Read status string from the preferences; if it's there, convert it to the status
    preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(STATUS_KEY))
    {
      String statusStr = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      // A stored string that is not a PlaylistStatus constant name makes valueOf throw
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(statusStr);
    }

    return status;
  }


  /**
   * Returns status indicating whether the manager currently is expanding a playlist.
   * @param context Context
   * @return boolean indicating whether the manager currently is expanding a playlist
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  /**
   * Returns status indicating whether the manager currently is loading or expanding a playlist.
   * @param context Context
   * @return boolean indicating whether the manager currently is loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }


  /**
   * Returns status indicating whether the manager currently is saving or expanding a playlist.
   * @param context Context
   * @return boolean indicating whether the manager currently is saving or expanding a playlist
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }


  /**
   * Saves the latest playlist status to SharedPreferences.
   * @param key Status key to save
   * @param status Latest PlaylistStatus
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences.Editor  editor;
    SharedPreferences         preferences;

    // Save new status string to the preferences
    preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so other components calling readStatus see the new status
        // as soon as this returns.
        editor.commit();
      }
    }
  }


  /**
   * Sets and saves status of the manager.
   * @param status Latest PlaylistStatus
   */
  private void setStatus(PlaylistStatus status)
  {
    // The field is read by broadcastError, the load broadcast and onDestroy in this instance. The
    // preference is read by the static is...() checks in other components.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }


  /**
   * Broadcasts a successful save.
   * @param filename Name of the file saved
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Add filename
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Broadcasts a failed load, save or expansion.
   * @param filename Name of file loaded or expanded
   * @param playlistId ID of playlist loaded or expanded
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Add current status and filename
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Loads an audio playlist from a file. Returns a playlist built from the file, or null if the file
   * could not be loaded or is too old.
   * @param filename Name of the file to read
   * @param maxAgeMillis Maximum allowed age in milliseconds of the file; no limit if not positive
   * @return Playlist object loaded from the file
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    long     currentTime;
    long     age;

    // Try to open and read the file
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // If no IOException occurred, loading was successful
          currentTime = System.currentTimeMillis();
          loader.load(Radio100153_PlaylistManager.this, filename);

          // If playlist was successfully loaded, and is not too old, then build a Playlist object for it
          if (!(loader.isCancelled() || loader.hasFailed()))
          {
            // Compute time since last modification of file; if it's an invalid value, or greater than the
            // max allowed age, then abort loading
            age = currentTime - loader.timestamp;
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
            {
              setStatus(PlaylistStatus.STALE);
            }
            else
            {
              playlist = loader.getPlaylist(Radio100153_PlaylistManager.this);

              // Set status and notify the audio service
              setStatus(PlaylistStatus.FRESH);
              // The audio service is notified here, before onHandleIntent makes this the current
              // playlist.
              AudioService.onPlaylistLoaded(playlist);
            }
          }
      }
      catch (FileNotFoundException e)
      {
        // If the file wasn't found, set the status to that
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


  /**
   * Saves the specified playlist to the file with the specified name.
   * @param playlist Playlist to save
   * @param filename  Name of the playlist file to be written
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Covers the null current playlist passed in from ACTION_SAVE, and the null filename an
    // expand-and-save request can carry.
    if ((playlist == null) || (filename == null) || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    try
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel arriving during the save targets this saving
      // loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        loader.save(this, filename);
        // Set status and broadcast success
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  @Override
  public void onCreate()
  {
    super.onCreate();

    // Get a local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // If a cancellation was requested, mark loader or expander to be cancelled
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        // Stopping the service leads to onDestroy, which cancels any loader or expander still
        // running.
        stopSelf();
      }
    }

    // super still queues the cancel intent, which reaches the empty ACTION_CANCEL branch in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while the status is SAVING, so a save in progress can finish
    // writing the file.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }


  /**
   * Retrieves action and its extra values from Intent and performs the requested action.
   * @param intent Intent specifying the action and extra values for actions
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // If a load was requested, get extra values and load the file
      if (ACTION_LOAD.equals(action))
      {
        String filename;
        long   maxAgeMillis;
        Playlist playlist;

        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms = 24 * 60 * 60 * 1000, applied only when the extra is absent.
        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // One day by default

        // If no filename was supplied, abort load and return
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        playlist = loadPlaylist(filename, maxAgeMillis);

        // If the load was cancelled, abort load and return
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Set status and broadcast the result
        if (playlist != null)
        {
          // Build and broadcast the result
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced only when a load succeeds. Stale, missing or failed
            // loads leave the previous one in place.
            setCurrentPlaylist(playlist);

            // Add filename and ID of the current playlist
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          // Broadcast that no playlist was loaded
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Add current status and filename
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }

      // If an expansion was requested, get extra values for resource IDs, and save and broadcast if needed
      else if (ACTION_EXPAND.equals(action))
      {
        Playlist    currentPlaylist;
        String      playlistId;
        Playlist    playlist;
        String      filename;
        Resources   resources;
        String[]    files;
        String[]    titles;
        String[]    descriptions;
        String[]    trackTypes;
        boolean     doSave;
        int         filesResId;
        int         titlesResId;
        int         descriptionsResId;
        int         trackTypesResId;

        setStatus(PlaylistStatus.EXPANDING);
        // This local shadows the static field of the same name for the rest of this branch.
        currentPlaylist = getCurrentPlaylist();

        // If there is no playlist to expand, abort expansion and return
        if (currentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        playlistId      = currentPlaylist.id;
        playlist        = null;
        // Each resource ID defaults to 0, which names no resource, so getStringArray throws
        // Resources.NotFoundException unless the caller supplies all four IDs.
        filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename          = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, so it still requests a save, and
        // savePlaylist then reports ERROR_SAVING.
        doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // If the expansion was cancelled, skip it. Ignore any save request.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if ((resources = getResources()) != null)
        {
          // Expand the specified resources and assemble the full playlist
          expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
          if (expander != null)
          {
            files         = resources.getStringArray(filesResId);
            titles        = resources.getStringArray(titlesResId);
            descriptions  = resources.getStringArray(descriptionsResId);
            trackTypes    = resources.getStringArray(trackTypesResId);
            expander.author = currentPlaylist.author;
            expander.description = currentPlaylist.description;
            expander.creator = currentPlaylist.creator;
            expander.category = currentPlaylist.category;
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }

        // This covers a cancel that arrived while expand() or build() was running. A cancel seen
        // before expansion was already reported above.
        if ((expander != null) && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (playlist != null)
        {
          // Set status and notify the audio service
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(currentPlaylist);

          // Broadcast the result if there is one
          if (playlist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist becomes current before the optional save below, which writes
            // this same playlist.
            setCurrentPlaylist(playlist);

            // Add playlist ID
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(expandedIntent);
          }

          // If a save was requested, perform it
          if (doSave)
          {
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }

      // If a save was requested, get extra values and save the file
      else if (ACTION_SAVE.equals(action))
      {
        String filename;

        // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or no
        // filename.
        setStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra(EXTRA_FILENAME);

        this.savePlaylist(getCurrentPlaylist(), filename);
      }

      // A cancellation is already handled in onStartCommand
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }

}
