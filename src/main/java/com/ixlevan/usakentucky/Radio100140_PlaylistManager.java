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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand on the main thread, so it can reach a job that is already running. Results
 * go out as local broadcasts named ACTION_PREFIX plus "broadcast.".
 */
public class Radio100140_PlaylistManager extends IntentService
{
  static final String ACTION_PREFIX = "com.ixlevan.usakentucky.Radio100140.PlaylistManager.";

  /**
   * Static, so the playlist outlives this service instance. It changes only after a successful
   * load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy cancel these on the main thread while
   * onHandleIntent uses them on the worker.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by CANCEL and never reset, so every later LOAD and EXPAND in this instance ends as
   * cancelled.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio100140_PlaylistManager()
  {
    super("Radio100140_PlaylistManager");
  }

  /**
   * Returns null when the load is stale, missing, unreadable, cancelled or failed. A cancelled or
   * failed load leaves the status as it was.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // Age is measured from when loading began, not from when it finished.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a positive maximum age rejects files saved too long ago or in the future
          long l2 = l1 - this.loader.timestamp;
          // With the one-day default (86,400,000 ms), a file saved 2 hours earlier (l2 =
          // 7,200,000) passes. A timestamp 1 ms ahead gives l2 = -1 and is STALE. A limit of 0 or
          // less skips the check.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified before currentPlaylist is updated and before PLAYLIST_LOADED
          // goes out.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file gets its own status, separate from a read error, and logs nothing.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Lets other components query the persisted status without a service reference. Returns UNKNOWN
   * if nothing was stored. valueOf needs a PlaylistStatus name, which storeStatus always writes.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.ixlevan.usakentucky.Radio100140.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String str = PlaylistStatus.UNKNOWN.name();
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", str));
    }
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
   * broadcast. An IOException ends the same way after logging.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader lets a CANCEL reach this save. onDestroy leaves it alone while the status
      // is SAVING.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        // keeps the IOException catch below legal
        if (false)
          throw (IOException) null;
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Field and preferences change together. commit is synchronous, so getStatus sees the new value
   * once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }

  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ixlevan.usakentucky.Radio100140.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Receivers learn which step failed from the status name. A null filename or id is left out.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A max age of 0 disables the staleness check, so this intent never yields STALE. Intents
   * without the extra get a one-day limit.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, paramContext, Radio100140_PlaylistManager.class);
    localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  @Override
  public void onDestroy()
  {
    // On shutdown a load is cancelled, but a save in progress is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Each branch sets its in-progress status first, so the static is...() helpers report the work
   * while it runs.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ((ACTION_PREFIX + "action.LOAD").equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str10 = paramIntent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty name fails before any loader is created.
        if ((str10 == null) || ("".equals(str10)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str10, null);
          return;
        }
        Playlist localPlaylist1 = loadPlaylist(str10, l);
        // Cancellation wins over a returned playlist: the result is dropped and currentPlaylist is
        // kept.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str10, null);
          return;
        }
        if (localPlaylist1 != null)
        {
          if (localPlaylist1 != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = localPlaylist1;
            localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", str10);
            localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          return;
        }
        // The status tells receivers why, for example STALE or NOT_FOUND.
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", str10);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ((ACTION_PREFIX + "action.EXPAND").equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null)
        {
          String str2 = localPlaylist2.id;
          // All four resource ids must be supplied, because each is looked up with getStringArray.
          // A missing extra defaults to 0.
          int i = paramIntent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
          boolean bool1 = false;
          // A save needs SAVE_AFTER_EXPANDING. A null filename still passes here and then fails in
          // savePlaylist as ERROR_SAVING.
          if (!"".equals(str3))
          {
            boolean bool2 = paramIntent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (bool2)
              bool1 = true;
          }
          Playlist localPlaylist3 = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist2.id);
            return;
          }
          else if (localPlaylist2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // Metadata is copied from the current playlist. Tracks come from the four resource
              // arrays.
              this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.folder);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander1 = this.expander;
                localPlaylistExpander1.description = localPlaylist2.description;
                localPlaylistExpander1.category = localPlaylist2.category;
                localPlaylistExpander1.author = localPlaylist2.author;
                Playlist.PlaylistExpander localPlaylistExpander2 = this.expander;
                localPlaylistExpander2.creator = localPlaylist2.creator;
                Playlist.PlaylistExpander localPlaylistExpander3 = this.expander;
                localPlaylist3 = localPlaylistExpander3.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          // Checked after building, so a cancel during expansion discards the result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion, before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist3 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist3;
              localIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            // Runs after the EXPANDED broadcast in the same job, so the status moves EXPANDED,
            // SAVING, then SAVED or ERROR_SAVING.
            if (bool1)
              savePlaylist(localPlaylist3, str3);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
          return;
        }
        // There is no current playlist, so the error carries neither filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ((ACTION_PREFIX + "action.SAVE").equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the last load or expansion left. The cancelled flag is not checked here.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
      (ACTION_PREFIX + "action.CANCEL").equals(str1);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // The CANCEL intent is still passed to super, so it is queued and later ignored by
    // onHandleIntent.
    if ((paramIntent != null) && ((ACTION_PREFIX + "action.CANCEL").equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
