/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose names start with ACTION_PREFIX.
 * Each stage writes a PlaylistStatus both to a field and to private SharedPreferences under
 * "STATUS", so the static query helpers can read progress from any ContextWrapper without a
 * service instance. The last loaded or expanded playlist lives in a static field that SAVE writes
 * out and EXPAND builds on, so EXPAND needs a prior LOAD or setCurrentPlaylist. CANCEL is caught
 * in onStartCommand on the main thread, which flags the active loader or expander and stops the
 * service.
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

public class Radio100140_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names are formed by appending suffixes such as "action.LOAD" or
   * "broadcast.ERROR" to this prefix.
   */
  static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100140.PlaylistManager.";

  /**
   * Static, so it outlives each service instance; it is replaced after a successful load or expand
   * and by setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
   * replaces these; they hold the latest load/save or expand job so it can be cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  /**
   * Assigned in onCreate; every broadcast below relies on it being set before onHandleIntent runs.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * In-memory copy of the stored status; broadcastError and the not-loaded broadcast put its name
   * in their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio100140_PlaylistManager()
  {
    super("Radio100140_PlaylistManager");
  }

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and the saved
   * timestamp passes the age limit. Otherwise it returns null with the status set to STALE,
   * NOT_FOUND or ERROR_LOADING, or left as the caller set it (LOADING) when the loader reports
   * failure or cancellation without throwing.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field before loading so a CANCEL arriving mid-load can mark this loader
    // cancelled.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before loading, so the age is measured from when the request started rather than
        // from when reading finished.
        long startMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a positive maximum age rejects files saved too long ago or in the future
          long ageMillis = startMillis - this.loader.timestamp;
          // With the one-day default (86,400,000 ms), a file saved 2 hours earlier (ageMillis =
          // 7,200,000) passes. A timestamp 1 ms ahead gives ageMillis = -1 and is STALE. A limit of 0 or
          // less skips the check.
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent checks for cancellation
          // and publishes it as currentPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // A missing file and a read error both end here and return null.
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads what storeStatus persisted, so it works from any context even while the service isn't
   * running; it gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usakentucky.Radio100140.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Lets other code seed the playlist that EXPAND and SAVE work on without going through LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a null
   * or empty filename, or an IOException instead sets ERROR_SAVING and broadcasts an error that
   * carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        // keeps the IOException catch below legal
        if (false)
          throw (IOException) null;
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * All status changes pass through here, which keeps the field and the stored copy in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }

  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.ixlevan.usakentucky.Radio100140.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made right after this sees the new
        // value; it runs on the worker thread.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status name tells receivers which stage failed; the filename and playlist id extras are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here because onHandleIntent and every broadcast helper use it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A max age of 0 disables the staleness check in loadPlaylist; an intent without this extra gets
   * the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio100140_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onDestroy()
  {
    // A loader doing a save is not marked cancelled during shutdown, while a pending or running
    // load or expansion is.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((ACTION_PREFIX + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
        // A missing extra means 86,400,000 ms, which is one day.
        long maxAgeMillis = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loaded = loadPlaylist(filename, maxAgeMillis);
        // Checked after loading returns, because a CANCEL may arrive while loadPlaylist runs; this
        // replaces whatever status loading set, and the loaded playlist is not published.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loaded != null)
        {
          if (loaded != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // A failed or cancelled load never reaches this line, so the previous current playlist
            // stays in place.
            currentPlaylist = loaded;
            broadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          return;
        }
        // Reaching here means loadPlaylist returned null without cancellation; the status extra
        // (STALE, NOT_FOUND, ERROR_LOADING or LOADING) tells receivers why.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      // EXPAND builds a new playlist from the current one's id, folder and metadata plus four
      // string-array resources named by id extras, then can save it.
      if ((ACTION_PREFIX + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          // All four resource ids must be supplied; each defaults to 0, which is not a valid
          // resource id.
          int filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename also passes this check, in which case savePlaylist later reports
          // ERROR_SAVING.
          if (!"".equals(filename))
          {
            boolean saveRequested = intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (saveRequested)
              saveAfterExpanding = true;
          }
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expand runs so CANCEL or onDestroy can stop it.
              this.expander = new Playlist.PlaylistExpander(current.id, current.folder);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander newExpander = this.expander;
                newExpander.description = current.description;
                newExpander.category = current.category;
                newExpander.author = current.author;
                this.expander.creator = current.creator;
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, so a cancellation during expansion discards the result
          // even when build produced a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; the broadcast below
            // carries the expanded playlist's id.
            AudioService.onPlaylistExpanded(current);
            if (expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              broadcast.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving runs after the EXPANDED broadcast, so receivers see that first and then
            // PLAYLIST_SAVED or an error.
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when there is no current playlist, which happens when neither LOAD nor
        // setCurrentPlaylist has supplied one.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ((ACTION_PREFIX + "action.SAVE").equals(action))
      {
        // savePlaylist sets SAVING again when its inputs are valid; this earlier write marks the
        // stage even when they aren't.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
      (ACTION_PREFIX + "action.CANCEL").equals(action);
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while a load or
   * expansion is still running on the worker; the intent is still handed to super.onStartCommand.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())))
    {
      // Setting the flag as well as the job objects covers a CANCEL that arrives before any loader
      // or expander exists.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
