/*
 * Loads, expands and saves a playlist one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and
 * SAVE actions. Every step records a PlaylistStatus in a volatile field and in shared preferences,
 * so the static inspectors can read progress from any context. The static currentPlaylist links
 * the actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. CANCEL is
 * acted on in onStartCommand on the main thread, where it marks the loader and expander held in
 * fields as cancelled while onHandleIntent may still be using them, then stops the service.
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

public class Radio100163_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance within the process. It is set by a successful
     * LOAD or EXPAND and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread. The broadcasts copy
     * its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100163.PlaylistManager.action.LOAD",
                null, context, Radio100163_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 makes loadPlaylist accept a playlist of any age, overriding the
        // one-day default that applies when this extra is absent.
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


	//##################################################################################
	// PUBLIC AND PRIVATE SHARED FUNCTIONS
	//----------------------------------------------------------------------------------
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns a playlist only when the loader neither failed nor was cancelled and its
        // timestamp is within maxAgeMillis. Otherwise it returns null, with status STALE,
        // NOT_FOUND or ERROR_LOADING, or with status still LOADING if the loader failed or was
        // cancelled without throwing.
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled while load runs.
        this.storage = new Playlist.PlaylistLoader();
        long now;
        long diff;
        if (this.storage != null) {
            try {
                // Taken before load, so the age is measured from when the load started.
                now = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: now 10,000, timestamp 4,000 and a maximum of 5,000 give a diff of
                    // 6,000, so the status is STALE. A timestamp later than now gives a negative
                    // diff, which is also STALE unless the maximum is 0 or less.
                    diff = now - storage.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || diff >= 0 && diff <= maxAgeMillis) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads what saveStatus last persisted, so it reflects the last step of whichever instance ran
     * last, even after the service has stopped. It returns UNKNOWN when no status has been saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlevan.usakentucky.Radio100163.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    /**
     * Matches the start of the action and broadcast names in this class. The extra keys use a
     * different prefix that lacks the Radio100163 part.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usakentucky.Radio100163.PlaylistManager.";
    }

    //----------------------------------------------------------------------------------
	// END PUBLIC AND PRIVATE SHARED FUNCTIONS
	//##################################################################################

    static void setCurrentPlaylist(Playlist playlist) {
        Radio100163_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. On success the status goes to SAVED and
     * PLAYLIST_SAVED is sent. If the input is invalid or save throws IOException, the method falls
     * through to ERROR_SAVING and an ERROR broadcast. While the status is SAVING, onDestroy leaves
     * this loader alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usakentucky.Radio100163.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlevan.usakentucky.Radio100163.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is persisted by the time
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Takes the status name from the field, so callers call setStatus first. The file name and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usakentucky.Radio100163.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio100163_PlaylistManager.currentPlaylist;
    }

    //##################################################################################
	// Status inspectors of the Radio100163_PlaylistManager class
	//----------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return Radio100163_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Test if the playlist manager is currently loading or expanding.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = Radio100163_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    // Test if the playlist manager is currently saving or expanding.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = Radio100163_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    //----------------------------------------------------------------------------------
	// END Status inspectors of the Radio100163_PlaylistManager class
	//##################################################################################

	
	//##################################################################################
	// Constructors of the Radio100163_PlaylistManager class
	//----------------------------------------------------------------------------------
	// Default constructor
	public Radio100163_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio100163_PlaylistManager");
    }
	//----------------------------------------------------------------------------------
	// END Constructors of the Radio100163_PlaylistManager class
	//##################################################################################


	
	//##################################################################################
	// EVENTS
	//----------------------------------------------------------------------------------
    // Creates the local broadcaster.
	@Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	// Cancels unfinished loader work (unless saving) and a running or pending expander.
	@Override
	public void onDestroy() {
	      if ((status != PlaylistStatus.SAVING) && (storage != null))
	      {
	        Playlist.PlaylistLoader loader = storage;
	        // Only a pending or running loader is marked cancelled. A finished loader keeps its
	        // state. The loader's state is written directly, while the expander is stopped through
	        // cancel().
	        if ((!loader.isPending()) && (!storage.isRunning())) {
	        	// do nothing
	        } else {
	          // set cancelled!
	          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	      }
	      if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
	      {
	        expander.cancel();
	      }
	      super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	  {
	    Resources resources = null;
	    int filesResId = 0;


	    if (intent != null)
	    {
	      String action = intent.getAction();
	      // LOADING is set first so the inspectors report it for the whole load.
	      if ("com.ixlevan.usakentucky.Radio100163.PlaylistManager.action.LOAD".equals(action))
	      {
	    	  setStatus(PlaylistStatus.LOADING);
		      String fileName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
		      // Defaults to one day
		      long maxAgeMillis = intent.getLongExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

		      // A missing or empty file name ends the load before any loader is created.
		      if ((fileName == null) || ("".equals(fileName)))
		      {
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(fileName, null);
		        return;
		      }
		      Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
		      // Checked after the load, so even a playlist that loaded is discarded and reported
		      // as CANCELLED_LOADING. The expander check reads the field left by an earlier EXPAND
		      // in this instance.
		      if ((this.cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled())))
		      {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(fileName, null);
		        return;
		      }
		      // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
		      // ERROR_LOADING, or LOADING when the loader failed or was cancelled without
		      // throwing.
		      if (playlist == null)
		      {
                Intent broadReceive = new Intent();
                broadReceive.setAction("com.ixlevan.usakentucky.Radio100163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadReceive.addCategory(Intent.CATEGORY_DEFAULT);
		        broadReceive.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS", this.status.name());
                broadReceive.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", fileName);
		        broadcaster.sendBroadcast(broadReceive);
		      }
		      else
		      {
                if (playlist != null) {
                    // if the loadPlaylist returned a non-null value, then we should
                    // broadcast that we loaded the playlist
                    Intent broadReceive = new Intent();
                    broadReceive.setAction("com.ixlevan.usakentucky.Radio100163.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadReceive.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;

                    // put the filename and playlist ID in the intent
                    broadReceive.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", fileName);
                    broadReceive.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    // send the intent
                    broadcaster.sendBroadcast(broadReceive);
                }
		      }

	      } else {
	    	  if ("com.ixlevan.usakentucky.Radio100163.PlaylistManager.action.EXPAND".equals(action)) {
		          setStatus(PlaylistStatus.EXPANDING);

			      Playlist sourcePlaylist = currentPlaylist;
			      // With no source playlist, the ERROR broadcast carries only the STATUS extra.
			      if (sourcePlaylist == null) {
		              setStatus(PlaylistStatus.ERROR_EXPANDING);
		              broadcastError(null, null);
			      }
			      else {

			      String playlistId = sourcePlaylist.id;
			      // A missing extra gives an id of 0, and getStringArray throws
			      // Resources.NotFoundException for an id with no resource, so all four array ids
			      // must be supplied.
			      filesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", 0);
			      String[] files = null;
			      int titlesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", 0);
			      String[] titles = null;
			      int descriptionsResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			      String[] descriptions = null;
			      int trackTypesResId = intent.getIntExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			      String[] trackTypes = null;


                  String fileName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME");
				  // Needs the flag to be true and a file name other than "". A null file name
				  // passes this test, because "".equals(null) is false, and savePlaylist then
				  // rejects it with ERROR_SAVING.
				  boolean saveAfterExpanding = !"".equals(fileName)
						  && intent.getBooleanExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                  Playlist expandedPlaylist = null;

                  // The service flag is checked only once, before expanding. A cancel that arrives
                  // during expand is seen through expander.isCancelled below.
                  if (cancelled) {
	                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                  broadcastError(null, sourcePlaylist.id);
	            	  expandedPlaylist = null;
	            	  return;
	              } else if (sourcePlaylist != null) {
                      	resources = getResources();
                      	if (resources != null) {
                              	// Kept in the field so CANCEL and onDestroy can reach it. It
                              	// starts from the source metadata, and expand adds the resource
                              	// arrays.
                              	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                              	if (expander != null) {
                              		 // The four arrays are passed to expand in this order: files,
                              		 // titles, descriptions, trackTypes.
                              		 files = resources.getStringArray(filesResId);
                              		 titles = resources.getStringArray(titlesResId);
                              		 descriptions = resources.getStringArray(descriptionsResId);
                              		 trackTypes = resources.getStringArray(trackTypesResId);
                              		 Playlist.PlaylistExpander currentExpander = expander;
                              		 currentExpander.description = sourcePlaylist.description;
                              		 currentExpander.author = sourcePlaylist.author;
                              		 currentExpander.category = sourcePlaylist.category;
                              		 currentExpander.creator = sourcePlaylist.creator;
                                	 // The source's description, author, category and creator are
                                	 // copied onto the expander before expand, so build carries
                                	 // them into the new playlist.
                                	 expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                              	 }
                      	} else {
                      		expandedPlaylist = null;
                      	}

                  }

                    // A cancel that arrives during expand takes precedence: any expanded result is
                    // dropped and reported as CANCELLED_EXPANDING.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                    }
                    else
                    {
                      if (expandedPlaylist != null)
                      {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, and the call happens before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null)
                        {
                          Intent broadReceive = new Intent();
                          broadReceive.setAction("com.ixlevan.usakentucky.Radio100163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                          broadReceive.addCategory(Intent.CATEGORY_DEFAULT);


                          currentPlaylist = expandedPlaylist;


                          broadReceive.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                          broadcaster.sendBroadcast(broadReceive);
                        }
                        // The save runs on the same thread after the EXPANDED broadcast, so the
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, fileName);
                        }
                      }
                      else
                      {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                      }
                    }
			      }

		    } else {
		    	if ("com.ixlevan.usakentucky.Radio100163.PlaylistManager.action.SAVE".equals(action)) {
				      this.setStatus(PlaylistStatus.SAVING);
				      // Saves whatever currentPlaylist holds. A null playlist or a missing file
				      // name ends in ERROR_SAVING.
				      this.savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME"));
	          } else {
		    		  if ("com.ixlevan.usakentucky.Radio100163.PlaylistManager.action.CANCEL".equals(action)) {
		    			  // Cancelling is handled in onStartCommand
		    		  }
			      }
	          }
	      }
	    }
	  }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      // Runs on the main thread and can run while onHandleIntent is working, which is how CANCEL
      // reaches the loader and expander in use. The intent is still handed to super, and
      // onHandleIntent does nothing with it. stopSelf with no id stops the service, and onDestroy
      // then runs.
      if ((intent != null) && ("com.ixlevan.usakentucky.Radio100163.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
        this.cancelled = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }

    //----------------------------------------------------------------------------------
	// END EVENTS
	//##################################################################################

}
