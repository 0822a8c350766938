/*
 * Shows a radio playlist in a RecyclerView and drives playback through an AudioService that the
 * activity binds to. The playlist is built straight from string-array resources, or, when those
 * resources must be expanded, it is loaded, expanded and saved by Radio100144_PlaylistManager,
 * which answers through local broadcasts. The lifecycle order matters. onCreate builds the views
 * and the playlist. onStart binds the audio service and registers three local receivers. onStop
 * saves the playlist, cancels the cache pass, unbinds the service and unregisters the receivers.
 * Track-info dialogs and system-sound requests keep their progress in fields, which survive
 * recreation through the saved-instance bundle and the permission callbacks.
 */
package com.ixlevan.usakentucky;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own PlaylistAdapter listener. Button taps come
 * back to onClick, row taps to onItemClick, and long-press menus to onCreateItemContextMenu and
 * onContextItemSelected, all on this instance.
 */
public class Radio100144 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one lookup object. isParentReachable asks it
     * whether a parent activity can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentReachability parentLookup =
            new AndromoActivity.ParentReachability();

    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop. A null field therefore means that receiver is not registered right now, and
     * onStart uses that null check to avoid registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Play the first track once the playlist and service are ready
    private boolean autoPlayPending;

    /**
     * May be replaced after creation: by the service's own instance when onServiceConnected finds
     * the same playlist there, or by the manager's shared playlist after a load or expand
     * broadcast. Loading is asynchronous, so most methods check it for null before use.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in audioConnection and set to null again in onDestroy. It stays null
     * until the bind completes, so every command path checks it first and does nothing without it.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection once the cache service connects. When cacheService is null, the
     * context-menu download, download-and-play and delete actions start AudioCacheService with an
     * explicit intent instead of calling it directly.
     */
    private CacheBinding cacheHandle;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starts at -1, and onCreate fills it from ColorUtils.getAccentColor. Both share paths pass it
     * to ColorUtils.getColorName to build the fallback text when there is nothing else to share.
     */
    int stationId = -1;

    /**
     * Together with pendingTrackIndex, this holds a system-sound request while permission prompts
     * are open. applyRingtoneAction and requestWriteSettingsPermission set both fields. The
     * permission-result and activity-result callbacks read them, and every exit resets both to -1,
     * the value that means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamPreference = PlayerType.STREAM;

    /**
     * Created on first use in showToast and reused afterwards, so each shuffle or repeat message
     * swaps the text of one Toast object instead of creating another.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls before the screen is
     * shown and onToolbarSwatchReady calls again later.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Holds the last muted swatch color from onToolbarSwatchReady, which is also applied to the
     * music controls' background.
     */
    private int toolbarColor;

    /**
     * serviceBound becomes true only inside onServiceConnected. bindRequested becomes true as soon
     * as bindService is called, so onStart does not issue a second bind while the first is still
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected. shareActionEnabled separately decides whether the toolbar Share
     * action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flip state for the blink runnable. Each tick shows the time label when the flag is true and
     * hides it when false, then inverts the flag.
     */
    private boolean labelVisible = false;

    /**
     * Built with the Looper of the thread that constructs the activity. Runnables posted through
     * it from showTrackInfo and onPrepareDialog therefore run on the UI thread, even when the call
     * starts in a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * The track index from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. It is consumed and reset by onServiceConnected or refreshPlaylistAdapter, whichever
     * first runs with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The display rotation recorded during onCreate, or -1 when no default display was returned.
     */
    private int lastRotation = -1;

    // -------------------------------------------------------------------------------------------
    //  onCreate
    // -------------------------------------------------------------------------------------------

    // This method is called when the activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Delegate to superclass implementation
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Radio100144_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the radio_controls layout. With the inflated id set to NO_ID,
        // the inflated root keeps the id from its own layout instead of taking one from the stub.
        // If inflation returns nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Make group views easily accessible
        if (playButton == null) {
            // The button fields are null on a new instance, so they are looked up here and given
            // this activity as their click listener. updatePlayPauseButtons repeats the same lazy
            // lookup in case the views were not found yet.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Connect to the RecyclerView and give it a Layout Manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged calls do not force it to measure itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so on a new instance this branch always runs and fills it from
        // ColorUtils.
        if (stationId == -1) {
            stationId = ColorUtils.getAccentColor(this);
        }

        // Decides how old a stored playlist may be when loading. If the track-info dialog was open
        // or a track-info request was pending, loadPlaylist gets a max age of 0. Otherwise it gets
        // 86400000 ms (24 × 60 × 60 × 1000, one day).
        boolean savedShowingTrackInfo = false;

        // Is this page being recreated with a non-null data bundle?
        if (savedInstanceState != null) {
            // Every key read here must match, letter for letter, the key written in
            // onSaveInstanceState. A missing key yields false, null, or the default given, such as
            // 0 for TrackInfoScrollY.
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track means progress dialog 3 was up when the activity was
            // destroyed. It also forces the zero max age for the playlist load below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Going through setTrackTitle restores both the statusText field and the title
                // view, instead of only the field.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;

        // Does launching intent contain a command to play a specific track?
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Autoplay from the intent applies only when there is no saved state. After recreation
            // the index stays -1, so a rebuilt activity does not start the requested track again.
            autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Automatic play of track 0 is armed only on a fresh start that did not come from a
        // notification. The first of onServiceConnected or refreshPlaylistAdapter that has both a
        // playlist and a service clears it.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // When the manager is idle, the playlist is prepared here. Otherwise a load or expand is
        // already running, and its broadcast will deliver the playlist to PlaylistManagerReceiver
        // later.
        if (!Radio100144_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check for resource tracks in the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100144_track_types,
                    R.array.Radio100144_track_files);

            // Expandable resources go through the manager. loadPlaylist starts its LOAD action,
            // and the PLAYLIST_LOADED broadcast supplies the playlist, while PLAYLIST_NOT_LOADED
            // triggers an expand. needRefresh keeps the Refresh item in the options menu.
            if (playlistExpandable) {
                // Load/expand playlist if called for
                needRefresh = true;

                // Load playlist
                loadPlaylist(savedShowingTrackInfo ? 0L : 86400000L);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the playlist right away from four parallel string
                // arrays (files, titles, descriptions, types). The name, source, repeat mode and
                // id match those that expandPlaylist gives its builder.
                builder.name = "Radio100144/radio_playlist_14";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio100144_track_files,
                        R.array.Radio100144_track_titles,
                        R.array.Radio100144_track_descriptions,
                        R.array.Radio100144_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved PLAYLIST_MODE preference when present, so the
                // user's last shuffle choice carries over. Repeat always starts OFF.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The playlist id is this activity's fully qualified class name, the same id that
                // expandPlaylist assigns.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Set playlist in RecyclerView adapter and restore previous scroll position
                refreshPlaylistAdapter();
            }
        } else {
            // Check for resources in playlist and set as expandable
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, these flags are computed from
                // resources. After recreation they were already restored from the bundle above.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100144_track_types,
                        R.array.Radio100144_track_files);
            }

            // Only an expand shows the refresh spinner. startRefreshAnimation defers it to
            // onCreateOptionsMenu if the menu has not been built yet.
            if (Radio100144_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // When a volume button is pressed, change the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try displaying a mobile ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation angle
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_ constants, 0 through 3.
            lastRotation = display.getRotation();
        }

        // Give the play and pause buttons the local theme color
        applyThemeColor(-1);
    }

    /**
     * A background pass over the playlist that brings each item's cache entry in line with
     * storage, file presence and the service's playback state. It returns Boolean true when any
     * entry changed, so onPostExecute redraws the list. Everything is reached through owner, which
     * must be set before execute, and onStop cancels and drops the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100144 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean itemChanged = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                // Get whether storage is available and the network is up
                boolean isWifiConnected = NetworkState.isStorageAvailable();
                // Network availability decides only whether QUEUED entries may start downloading
                // in this pass.
                boolean isOnline = NetworkState.isAvailable();

                // With a service, the pass also moves the current item's entry to the playback
                // state and stops stale playing entries. Without one, only the downloaded flags
                // are reconciled.
                if (owner.audioService != null) {
                    // Is the current playlist playing?
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // Get the track that's currently playing
                    AudioItem currentItem = isPlaylistPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // Loop through playlist from start to end
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // The loop condition re-checks isCancelled each time, so cancel(true) from
                        // onStop ends the scan between items. Null items are skipped.
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // This is true only for the item matching the service's current item. When
                        // the service plays another playlist, currentItem is AudioItem.empty().
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Is the item in the cache?
                        if (owner.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                            // A flagged entry stays downloaded only with storage available and its
                            // file present. Otherwise it is marked not downloaded.
                            if (cacheItem.downloaded) {
                                // Example: the flag is downloaded, storage is available and the
                                // file exists, so nothing changes. With storage available but the
                                // file missing, setDownloaded(uri, false) runs and a redraw is
                                // requested.
                                if (!(isWifiConnected && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is resolved one way or the
                                // other. The flag is set when the file is present, otherwise the
                                // state drops to NONE so the item can be downloaded again. Both
                                // outcomes count as a change.
                                if (isWifiConnected && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    // Mark as needing to be downloaded again
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only while online, and only for
                            // downloadable tracks that are not live streams. An entry still marked
                            // PLAYING or STREAMING that is no longer the current item of the
                            // playing playlist is marked STOPPED.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                // Have cache service download the cacheable item
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isCurrent)) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // The current item of the playing playlist is set to STREAMING or PLAYING
                        // while audio plays, and to PAUSED while paused. This runs even when the
                        // item has no cache entry. A stopped service leaves the entry unchanged.
                        if (isPlaylistPlaying && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service, the same downloaded-flag reconciliation runs as above,
                    // without touching playback states or starting queued downloads.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (owner.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // Same storage-and-file rule as above. Entries that already match are
                            // skipped and do not count as changes.
                            if (cacheItem.downloaded) {
                                // Entries whose flag still matches storage and the file are
                                // skipped with continue, so they do not count as changes.
                                if (isWifiConnected && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isWifiConnected && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            }

            // Returned as a boxed Boolean and never null, so the cast and unboxing in
            // onPostExecute cannot fail.
            return itemChanged;
        }

        /**
         * Nothing is released on cancellation. AsyncTask does not call onPostExecute for a
         * cancelled task, and onPostExecute also checks isCancelled itself.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;

            // A full data-set change redraws every row, so each row's status indicator follows the
            // cache states updated in the background.
            if (!isCancelled() && itemChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Does the cache hold a file for the given path?
    private boolean isCachedFilePresent(String path) {
        // The order of the checks matters. A null service, a null path or an empty path returns
        // false before getCachedFilePath is called. Otherwise the file the service maps the name
        // to is checked for existence.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Wraps a runnable that toggles the current-time label. It is started while audio is paused:
     * on service connect, on the Paused broadcast and after a playlist load. It is stopped on
     * Preparing, Stopped and Playing, each of which also forces the label back to visible, so
     * stopping never leaves it hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Toggle the blink label's visibility
            if (currentTimeView != null) {
                // Example: with labelVisible false, the label is set INVISIBLE and the flag
                // becomes true. The next tick sets it VISIBLE and the flag becomes false.
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Called on the main thread when a bind from onStart or playTrack completes. It takes the
     * service, reflects its state on screen, reconciles the two playlists and performs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Reflect service state in the user interface
            updateProgressDisplay();

            // Is the audio of this playlist paused?
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // While paused, the time label blinks.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance, so both sides share one current index and
            // the adapter is pointed at it. If the service's playlist is null or empty, the local
            // one is pushed to the service. A different non-empty playlist in the service is left
            // in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Replace old local playlist with service playlist
                        playlist = servicePlaylist;
                        // The player type 3 and setAutoPlay(false) go together at each hand-off
                        // here. Player type 3 is also the value sent in every PLAYER_TYPE extra
                        // this class builds.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Replace adapter's copy of the playlist
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // mayPlay is true when the service is stopped, or when it is paused on some other
                // playlist. Example: paused on this same playlist gives false, so coming back to
                // the screen does not restart the paused track.
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !matches);
                // An explicit index from the intent takes priority over plain autoplay of track 0.
                // Both are cleared whether or not playback actually started, so autoplay happens
                // at most once per visit.
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay desired - play the track
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // Turn off autoplay for this visit
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay desired - play the track
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is told which cache file to use and to preload this
     * screen's own cache file. The reference and the cacheBound flag are set first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // Select the cache
            cacheService.selectCache("audio_cache.dat");

            // Preload the cache
            cacheService.preloadCache("Radio100144_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheHandle along with the flag. cacheService itself is not cleared here.
            cacheHandle = null;
        }
    };

    /**
     * Asks the playlist manager to load Radio100144_playlist.json, with ageMs as the maximum age
     * extra. onCreate passes 0 or one day, and onRestart one day. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMs) {
        // Load playlist
        Intent loadIntent = new Intent("com.ixlevan.usakentucky.Radio100144.PlaylistManager.action.LOAD",
                null, this, Radio100144_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100144_playlist.json");
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);

        startService(loadIntent);
    }

    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its fields,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * This field and the track-info text fields below it go into the saved bundle, so dialog 2 can
     * be refilled after recreation. onPrepareDialog hides any section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills
     * dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched behind progress dialog 3. It is set by the Track info
     * menu entry and cleared when a result arrives, on cancel, on asset errors and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Kept so that cancelling dialog 3, or destroying the activity, can cancel the running info
     * task.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored through the bundle and compared in isNewHtml. It is declared volatile, so
     * a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    // Display info about specified track
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // These fields are cleared on the calling thread, before anything is posted. The dialog
        // and field updates are posted through handler, so they run on the UI thread whichever
        // thread invoked this method.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            // Post work to UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog
                    removeDialog(3);

                    // Compose track info
                    if (info != null && info != TrackInfo2.empty()) {
                        // The platform line separator, which is "\n" on Android.
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "News" with song title "Live" gives "News", two line
                        // breaks, then "Live". An empty song title leaves just "News".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + info.getSongTitle() : item.title;

                        // A non-zero info.status selects the online string and zero selects the
                        // offline one. Listener counts and bitrate follow on separate lines.
                        String statusString = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Populate Shoutcast heading area
                        trackInfoShoutcast =
                                statusString + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        // Null info, or the TrackInfo2.empty() marker, gives a title-only dialog.
                        // The empty trackInfoShoutcast makes onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Clear the remaining fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A freshly fetched dialog starts scrolled to the top. Only a dialog restored
                    // after recreation keeps its saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show track info dialog
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs its checks in a fixed order: external storage, playlist present, valid index, not a
     * live stream, and telephony for ringtones. At the first failure it shows a toast and returns.
     * Only after every check passes does it start SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSystemSound(int trackIndex, int ringtoneOrNotifyOrAlarmType) {
        // Is there external storage?
        boolean mediaPresent = isExternalStorageMounted();

        if (!mediaPresent) {
            int messageId = R.string.unable_to_set_no_external_storage;
            // getSoundTypeName accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
            // TYPE_ALARM. Any other type reaching a failure toast throws IllegalArgumentException.
            String soundTypeName = getSoundTypeName(ringtoneOrNotifyOrAlarmType);
            String message = getString(messageId, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        boolean tracklistFound = playlist != null;
        if (!tracklistFound) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item from the tracklist
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        // A null item here covers both an invalid index, such as a pending index of -1, and a
        // playlist slot holding null.
        if (item == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // A live stream can't be used as a system sound
        if (item.type.isLiveStream()) {
            int messageId = R.string.unable_to_set_live_stream;
            String soundTypeName = getSoundTypeName(ringtoneOrNotifyOrAlarmType);
            String message = getString(messageId, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs a device with telephony
        if (!hasTelephony() && ringtoneOrNotifyOrAlarmType == RingtoneManager.TYPE_RINGTONE) {
            // hasTelephony returns true when no TelephonyManager is available, so only a device
            // that reports PHONE_TYPE_NONE is refused a ringtone.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Try to set item as ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item travels as an extra and the service receives it as a copy. The folder lets the
        // service resolve asset paths the same way onPrepareDialog does.
        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneOrNotifyOrAlarmType);

        startService(intent);
    }

    /**
     * Takes an internal code, 1 for ringtone, 2 for notification and 3 for alarm (the same numbers
     * as the context-menu group ids), plus the track index. Both are stored as pending first. Then
     * it either requests WRITE_EXTERNAL_STORAGE with the code as request code, or, if that
     * permission is held, maps the code to the RingtoneManager type and calls setAsSystemSound.
     */
    private void applyRingtoneAction(int ringtoneOrNotifyOrAlarmType, int trackIndex) {
        pendingRingtoneType = ringtoneOrNotifyOrAlarmType;
        pendingTrackIndex = trackIndex;

        // Check for filesystem write permission
        int storagePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // While the permission is missing, the pending fields must survive until
        // onRequestPermissionsResult, which maps request codes 1 to 3 back to the sound type.
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // Does user need an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user. After dismissal, perform request in callback.
                String message = getString(R.string.file_save_permission_request);

                // One click listener serves both buttons of the rationale dialog. Positive sends
                // the permission request. The negative button and a back-cancel clear the pending
                // action, so no stale request fires later.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100144.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // Dismiss the pending action
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismiss the pending action
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneOrNotifyOrAlarmType);
            }
        } else {
            // Map internal value to system value for ringtone, notification sound, or alarm
            switch (ringtoneOrNotifyOrAlarmType) {
                // Codes other than 1 to 3 match no case and set nothing, but the pending fields
                // are still cleared after the switch.
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear saved state
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to save the playlist as Radio100144_playlist.json. The playlist is
     * not put in the intent: it goes through Radio100144_PlaylistManager.setSharedPlaylist, and
     * that call comes before startService sends the SAVE action.
     */
    private void savePlaylist() {
        // Save playlist
        Intent saveIntent = new Intent("com.ixlevan.usakentucky.Radio100144.PlaylistManager.action.SAVE",
                null, this, Radio100144_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100144_playlist.json");

        // Hand the playlist to the manager
        Radio100144_PlaylistManager.setSharedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Updates the seek bar and time label from the service once, then reposts itself every 1000 ms
     * for as long as the service reports playing. A pause or stop therefore ends the loop on the
     * next tick. The repost goes through the seek bar when it exists, else through the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Get the time display and seek control
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current position
                    int position = audioService.getPosition();

                    // Is there a valid position?
                    if (position != -1) {
                        // Set seek bar's progress
                        seekBar.setProgress(position);

                        // Set current time display
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position, meaning none is available, is passed straight to the seek
                        // bar while the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Is audio currently playing?
                    if (audioService.isPlaying()) {
                        // Repeat again in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Get current position
                    int position = audioService.getPosition();

                    // Is there a valid position?
                    if (position != -1) {
                        // Set current time display
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Is audio currently playing?
                    if (audioService.isPlaying()) {
                        // Repeat again in one second
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows Pause and hides Play only when isPlaying is true and the service holds this activity's
     * playlist. In every other case, including while another screen's playlist is playing, it
     * shows Play and hides Pause. A button that cannot be found is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Is this playlist the one that is playing?
        boolean useIndex = isPlaying && isPlayingThisPlaylist();

        // Get reference to play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Play button should be visible when not playing
        if (playButton != null) {
            if (useIndex) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get reference to Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Pause button should be visible when playing
        if (pauseButton != null) {
            if (useIndex) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For live streams, onPrepareDialog
     * uses it to choose between fetching stream info and showing an empty info dialog at once.
     */
    private boolean isNewHtml(String uri) {
        // Are we getting fresh HTML?
        boolean isFresh = uri != null && !uri.equals(lastBadHtml);
        return isFresh;
    }

    /**
     * A row tap plays the tapped track through playTrack. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Dismiss invalid track numbers
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added entry uses the track position as item id and an action code as group id, which
     * onContextItemSelected reads back: 6 for track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid position adds nothing. A null item gets a generic header and no info
     * entry, but still gets the sound and share entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when the flag is set and hasTelephony reports a
            // phone type.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the view id. Play, Pause and Stop send the matching action to the service.
     * Prev and Next go to the service only when it holds this playlist; otherwise they move the
     * local index and redraw. The shuffle indicator toggles between two modes, and the repeat
     * indicator cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play does nothing until the service is bound. It hands over the playlist and starts
            // the service's play action at the playlist's current index, or at 0 when there is no
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // When another playlist is playing, or none is, only the local current index moves and
            // the list redraws. No audio command is sent.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE. Any other mode switches to SEQUENTIAL, and the
            // matching message is shown.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Without a playlist the
            // cycle reads OFF, so the tap sets ONE_TRACK, which setRepeatMode still applies to the
            // service and saves in the preferences.
            Playlist.RepeatMode repeatMode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item ids are track positions; -1 marks an item that did not come from onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 match the entries added by onCreateItemContextMenu. Groups 11 to 19
        // are handled the same way, with the item id as track position, but
        // onCreateItemContextMenu never adds them.
        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            // Stores the chosen track and opens progress dialog 3. onPrepareDialog then starts the
            // info task for pendingTrack.
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrack = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound type first needs permission to write system settings on API 23 and later.
            // Without it the user is sent to the system screen, and onActivityResult resumes the
            // action from the pending fields.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // When the built text is empty, the body falls back to the
                            // listening_to string with the station's color name.
                            String nowPlaying = buildNowPlayingText(selected);
                            String body = nowPlaying.length() == 0 ?
                                    getString(R.string.listening_to,
                                            ColorUtils.getColorName(this, stationId)) : nowPlaying;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download then play. A PLAY PendingIntent for AudioService carries the index, player
            // type, playlist id, manager prefix, an optional title, and a nested PendingIntent
            // that reloads the playlist file. It goes to the cache service, or, when that is not
            // bound, to a DOWNLOAD intent with autoplay on.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, a PendingIntent with the same request code and an equivalent
                        // intent would be reused rather than created afresh.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100144_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100144_PlaylistManager.createLoadIntent(this,
                                "Radio100144_playlist.json");
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without playing. It calls the bound cache service directly, or starts
            // AudioCacheService with autoplay off when none is bound. Live streams and items that
            // cannot be downloaded are ignored.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(selected.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service. Without it the entry does
            // nothing.
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the tapped row is the current track of the playlist the
            // service holds. Any other row is ignored.
            case 16:
                // Pause the track
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the entry's stored progress bytes to 0. If the row is the one playing,
            // playback is stopped first. The list redraws only when something changed.
            case 18:
                // Clear the track's cache entry, stopping it first if it is playing
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgressBytes(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgressBytes(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // to AudioCacheService when none is bound.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass. Every group handled above returns true, even
            // when a guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Called by the framework before restoring the view state array
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Delegate to superclass implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back, so the names must stay identical on both sides.
     * GettingTrackInfo is written only while a request is pending, and TrackInfoScrollY only while
     * dialog 2 shows. Otherwise onCreate gets null and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is captured here, so onPrepareDialog can scroll back to
                // it after recreation.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Called by the framework before calling onStart()
    @Override
    public void onStart() {
        // Delegate to superclass implementation
        super.onStart();

        // Get the preference type (cache or stream)
        streamPreference = PodcastPreferences.getPlayerType(this);

        // Aren't we bound to the service already or in the process of requesting it?
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so another onStart while the bind is pending does not bind
            // again. BIND_AUTO_CREATE creates the service if needed. The intent's action and extra
            // reach the service's onBind, not onStartCommand.
            bindRequested = true;

            // Bind this activity to the service
            Intent startIntent = new Intent("com.ixlevan.usakentucky.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Is the audio broadcast receiver uninitialized?
        if (audioReceiver == null) {
            // Create audio receiver intent filter
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            // The audio receiver acts on STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED
            // and ERROR. TRACK_CHANGED is delivered but matches none of its branches.
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register receiver with local broadcast manager
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Is the ringtone broadcast receiver uninitialized?
        if (ringtoneReceiver == null) {
            // Create ringtone receiver intent filter
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            // These are the ringtone service's success and error broadcasts. SetRingtoneReceiver
            // takes no action on either.
            ringtoneFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register receiver with local broadcast manager
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Intent filter listens for playlist manager broadcasts
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // PLAYLIST_SAVED is included in the filter, but PlaylistManagerReceiver has no branch
            // for it.
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register receiver with local broadcast manager
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the current playback state right away instead of waiting for a broadcast. It does
        // nothing until the service is bound.
        updateProgressDisplay();
    }

    // Called by the framework when the activity is no longer visible
    @Override
    public void onStop() {
        // Delegate to superclass implementation
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio100144_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding. An expand
            // started by expandPlaylist already asks the manager to save afterwards.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) makes the scan loop stop between items. Setting the field to null marks
            // that no pass is running.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Is this activity currently bound to the audio service?
        if (serviceBound) {
            // unbindService runs only once the connection was made. Both flags are then reset, so
            // the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the audio service receiver
        if (audioReceiver != null) {
            // Unregistered and set to null, so the next onStart builds and registers fresh
            // receivers.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so setTrackTitle and the Stopped handler look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Called by the framework when an activity result is received
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 comes from the write-settings screen opened by
            // requestWriteSettingsPermission. If the permission is now granted, the saved type and
            // index resume through applyRingtoneAction, which may in turn ask for storage
            // permission. Otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneAction(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Delegate to superclass implementation
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the internal sound codes used by applyRingtoneAction. An empty
        // grantResults array means the request was interrupted, so nothing is set. The pending
        // fields are cleared after the switch on every path, including the superclass path.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear saved state
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Called by the framework before onStart() when the activity is restarted
    @Override
    protected void onRestart() {
        // Delegate to superclass implementation
        super.onRestart();

        // Check for downloaded playlist if expandable
        if (playlistExpandable) {
            AdManager.refresh();

            // Only expandable playlists are checked. An EXPANDED status runs expandPlaylist again,
            // and SAVED reloads the file when it is older than one day. Any other status does
            // nothing.
            PlaylistStatus status = Radio100144_PlaylistManager.readStatus(this);

            // Is playlist expanded?
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                // Is playlist saved?
                if (status == PlaylistStatus.SAVED) {
                    // Load playlist if older than one day
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    // Called by the framework when an activity is sent to the background
    @Override
    public void onPause() {
        // Delegate to superclass implementation
        super.onPause();

        // Stores the scroll position, playback state and current index on every pause.
        // restoreListScroll reads listIndex back whenever the adapter is refreshed.
        saveListState();

        // Cleared on each pause and set in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    // Called by the framework when the activity returns to the foreground
    @Override
    public void onResume() {
        // Delegate to superclass implementation
        super.onResume();
    }

    // Called by the framework when an activity is destroyed (to free resources)
    @Override
    public void onDestroy() {
        // Cancel information task if running
        if (infoTask != null) {
            // The info task is cancelled and released, and the pending track and service
            // references are dropped before the superclass tears down.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        // Delegate to superclass implementation
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        // Delegate to superclass implementation
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * needRefresh decides whether the Refresh item is kept in the options menu.
     * startProgressWhenReady records a spinner request made before the menu existed.
     * refreshMenuItem is that Refresh item once the menu is inflated.
     */
    protected boolean needRefresh;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the menu inflater
        MenuInflater mi = getMenuInflater();

        // Generate the standard menu items
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // Set up Share action
        if (shareActionEnabled) {
            // With sharing enabled, the Share action is forced onto the toolbar with its share
            // icon. With sharing disabled, the item is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set New icon on Share menu item
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share menu item
            menu.removeItem(R.id.share);
        }

        // If expanding has not yet concluded, show the Refresh action as a progress bar
        if (!needRefresh) {
            // Without needRefresh, the Refresh item is removed and refreshMenuItem is set to null,
            // so startRefreshAnimation only sets the flag. Otherwise a spinner requested before
            // the menu existed starts now.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }

        // Delegate to superclass implementation
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Handles the options menu items.
     *
     * @param item menu item that was selected
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false retValue lets the superclass handle the item too. The shuffle items always
        // return false, and the repeat items return false only when there is no playlist.
        boolean retValue;

        // Handle the selected menu item
        switch (item.getItemId()) {
            // This screen has no jump-to-current-track; the item only shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expand replaces the adapter's playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                saveListState();

                // Expand the playlist
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                retValue = true;
                break;

            case R.id.share:
                // Get now playing text
                String nowPlaying = "";
                // The share text prefers the service's now-playing text plus a shareable URI, then
                // the local playlist's current item, then the station fallback. Example: text
                // "Song A" with a shareable uri u gives listening_to("Song A"), a space, then u. A
                // now-playing text equal to no_track is skipped.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String body = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to, ColorUtils.getColorName(this, stationId)) : nowPlaying;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(sendIntent);

                retValue = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retValue = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retValue = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                } else {
                    retValue = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                } else {
                    retValue = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                } else {
                    retValue = false;
                }
                break;

            // Stop is sent only when a service is bound, but the item reports handled either way.
            case R.id.stop:
                // Is the AudioService available?
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;

            default:
                // Not handled here
                retValue = false;
                break;
        }

        // Delegate to superclass implementation
        return retValue || super.onOptionsItemSelected(item);
    }

    /*
     * Changes repeat mode and optionally displays a message as a Toast popup.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the service's repeat mode
        if (audioService != null) {
            // Repeat mode is applied to the service, the local playlist and the REPEAT_MODE
            // preference, in that order. Playlists built here or delivered by the manager are set
            // to OFF, not to this stored value.
            audioService.setRepeatMode(repeatMode);
        }

        // Set the local copy
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Get shared preferences
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and blocks until the preference file is saved.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and then reused, with its text replaced for each message. A null
     * or empty message shows nothing.
     */
    private void showToast(String message) {
        // Display message string
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Changes shuffle mode and optionally displays a message as a Toast popup.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the local copy
        if (playlist != null) {
            // Unlike the repeat mode, PLAYLIST_MODE is read back by getPlaylistMode whenever a
            // playlist is built or loaded, so shuffle carries over. The service's playlist object
            // has its field set directly, not through a service call.
            playlist.shuffleMode = shuffleMode;
        }

        // Get the service's copy
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Get shared preferences
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delegate to superclass implementation
        return super.onPrepareOptionsMenu(menu);
    }

    private volatile boolean retainingConfig;

    /**
     * Cancelled and set to null in onStop. null means there is no pass to cancel.
     */
    private CacheSyncTask cacheSyncTask;

    // Handler for messages from the Audio Cache Service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive takes no action for any intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handler for messages from the Audio Service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts count only while the service holds this activity's playlist. Anything about
         * another playlist returns at once, leaving the title, buttons and list untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Is this action intended for the selected playlist?
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state value
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");

                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                // Handle the current player state
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // The STATE extra must name a PlaybackState constant, since Enum.valueOf
                    // throws for a null or unknown name before any case runs. Preparing already
                    // counts as playing for the buttons, so Pause shows while the track prepares
                    // and the time resets to 0:00.
                    case Preparing:
                        // Set the track title field
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // This handler is the only place that looks up seekBar. The title is cleared
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateProgressDisplay starts the one-second progressUpdater loop while the
                    // service reports playing.
                    case Playing:
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the time label blinks and Play shows.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Redraw the list (Pause indicator)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list redraws after every state change, whichever case ran, so each row's
                // play or pause indicator follows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // Has the seek bar been initialized?
                if (seekBar != null) {
                    // Get the current seek position, set the progress, and set the current time
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    // The seek bar is updated only if the Stopped handler has looked it up. The
                    // time label is updated in both branches.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped, unless the title currently shows no_track.
                // Example: stopped with title "Old", new text "X" gives an empty title; stopped
                // with title no_track gives "X".
                String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Keep the title field empty while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // Get the error message
                String message = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");

                // Display the error message in the title field
                if (message != null) {
                    // The error message replaces the track title. A null message leaves the title
                    // as it is.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. Both branches
     * are empty, so neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's shared playlist, reset repeat to OFF, apply the
     * saved shuffle mode, sync with the service and rebind the adapter. LOADED also saves and
     * refreshes the progress display. NOT_LOADED falls back to expanding. An ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Was the playlist loaded?
            if ("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, against the old local playlist. It is true
                // when the service holds no playlist or the same one, and in that case the new
                // instance is handed to the service below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat is always off; shuffle comes from the saved mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get shared playlist
                Playlist loadedPlaylist = Radio100144_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the activity unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist with the service
                    updateLocalPlaylist(playlist);

                    // Refresh the recycler view adapter
                    refreshPlaylistAdapter();

                    // Save playlist
                    savePlaylist();

                    // Hand the playlist to the service if needed
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // With the new playlist in place, the title, time and buttons are refreshed,
                    // and the time label blinks again if the service is paused on this playlist.
                    updateProgressDisplay();

                    // Is the audio currently paused?
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist instead
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the LOADED branch: decided against the old local playlist before
                // it is replaced.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat is always off; shuffle comes from the saved mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100144_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist with the service
                    updateLocalPlaylist(playlist);

                    // Refresh the recycler view adapter
                    refreshPlaylistAdapter();

                    // Hand the playlist to the service if needed
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the refreshing action
                stopRefreshAnimation();
            } else if ("com.ixlevan.usakentucky.Radio100144.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get status
                String statusName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Get status and take actions
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // PlaylistStatus.valueOf throws for a name outside the enum. ERROR_EXPANDING
                    // is the only status that has an effect.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Syncs the given playlist with the one held by the audio service
    private void updateLocalPlaylist(Playlist localPlaylist) {
        // Aligns a newly delivered playlist with the service's and then makes it the service's
        // playlist. When the service holds a different object that isSameAs it, the local current
        // index is set to the service's current track, found by position, then by item, then by
        // URI, and the playback state is copied. If the service holds an unrelated playlist, the
        // method returns without handing anything over.
        if (audioService == null || localPlaylist == null) {
            return;
        }

        // Is the service playlist valid?
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // The comparison is against the field playlist. Every caller here passes that same
            // field as localPlaylist.
            if (!servicePlaylist.equals(playlist)) {
                // Does the local playlist match the service playlist?
                if (!servicePlaylist.isSameAs(localPlaylist)) {
                    return;
                }

                // Sync the current track info
                int currentIndex = servicePlaylist.getCurrentIndex();
                // Example: the service's index is 2 but its current item differs from item 2. The
                // item is then looked up in the local playlist with indexOf, then with indexOfUri.
                // When it is not found the index is -1, and the local current index is left as it
                // was.
                if (currentIndex == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // Get the current item from the service
                    AudioItem currentItem = audioService.getCurrentItem();

                    // Get the track index of the current item in the local playlist
                    if (currentItem != null) {
                        currentIndex = localPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = localPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // Set the local playlist's track index
                if (localPlaylist.isValidIndex(currentIndex)) {
                    localPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // Set the playback state
            localPlaylist.playbackState = audioService.getState();
        }

        // Update the playlist in the service
        audioService.setPlaylist(localPlaylist);
        // Reached when the service's playlist is null, matches this one, or was synced above. A
        // null service playlist is replaced without any syncing.
        audioService.playerType = 3;
    }

    // -------------------------------------------------------------------------------------------
    //  Internal methods
    // -------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        // Does a parent activity reference exist?
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100144_activity_title);
    }

    private static String getEventKey() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into contentAdLayout once the superclass reports a
        // delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A mutedColor of -1 means no swatch, so the controls' background is left alone. titleColor
     * then goes to applyThemeColor, where -1 falls back to the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int titleColor) {
        // Is there a valid color to deploy?
        if (mutedColor != -1) {
            // Save Toolbar color
            toolbarColor = mutedColor;

            // Set color of the music controls' background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleColor);
    }

    /**
     * Sets the text and button colors to the desired color.
     *
     * @param newColor color to use, or -1 for the theme's color
     */
    private void applyThemeColor(int newColor) {
        // Was a valid color passed?
        if (newColor == -1) {
            // No color passed so get the theme color
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A resId of 0 means the toolbar_theme attribute did not resolve, and themeColor then
            // keeps its previous value.
            if (resId != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = newColor;
            }
        } else {
            // Save the new color
            themeColor = newColor;
        }

        // Reset the accent color to the new theme color
        accentColor = themeColor;

        // Get the accent color
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // accentColor starts equal to themeColor and is replaced by the theme's accent when
        // toolbar_theme resolves.
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        // Find the Play and Pause buttons by resource ID
        ImageView playButton = (ImageView) findViewById(R.id.play);

        // Is the Play button available?
        if (playButton != null) {
            // Set Play button color
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Views are looked up by id on each call, so tinting works whether or not the fields are
        // set. These locals shadow the fields with the same names. SRC_IN tints only the icon's
        // opaque pixels.
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        // Is the Pause button available?
        if (pauseButton != null) {
            // Set Pause button color
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        // Is trackTitle available?
        if (trackTitle != null) {
            // Set trackTitle color
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        // Is currentTime available?
        if (currentTime != null) {
            // Set currentTime color
            currentTime.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        // Is the Stop button available?
        if (stopButton != null) {
            // Set Stop button color
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The body is empty and the superclass is not called, so leaving the screen triggers no
     * leave-hint handling here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Initialize return value
        Dialog dialog;

        // These are managed dialogs. Dialog 2 is the track-info alert built around trackInfoView,
        // and dialog 3 is the indeterminate progress dialog shown while info loads. Each is
        // created on first showDialog and reused until removeDialog destroys it. onPrepareDialog
        // refills it before each showing.
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the dialog supplies the frame. Keeping it in
                // the field lets onPrepareDialog and onSaveInstanceState reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and a cancel clear the flag, so onPrepareDialog and the
                                // next saved bundle stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel the information task along with the dialog
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Is an information task running?
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Delegate to superclass implementation
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section (artist, album, year, the trackInfoShoutcast block and
        // description) shows its heading, divider and text only when its string is non-empty;
        // otherwise all three are GONE. showTrackInfo sets artist, album and year to empty
        // strings.
        switch (id) {
            case 2:
                // Are we showing track info?
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the track title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title is replaced by the track_has_no_title string.
                        String title = trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    // Set the artist name
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album name
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text. Only then does the saved offset have content
                            // to scroll through.
                            final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Dialog 3 starts the fetch for pendingTrack. Live streams use StreamInfoTask when
            // isNewHtml allows, and otherwise show an empty result at once. Asset tracks open a
            // file descriptor for AssetInfoTask, and every other track uses RemoteInfoTask. With
            // no pending track, the dialog is removed.
            case 3: {
                // Is a pending track to be processed?
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Is this actually new HTML?
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;

                            StreamInfoTask.Listener listener =
                                    new StreamInfoTask.Listener() {
                                        @Override
                                        public void onResolved(TrackInfo2 info) {
                                            // Show track information
                                            showTrackInfo(track, info);
                                        }
                                    };

                            // Start retrieving track information
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{track.uri});
                        } else {
                            // Show track information
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;

                        // Asset and remote lookups report through a Radio100144_TrackInfoCallback
                        // that is given this activity and the track, instead of the inline
                        // listener used for streams.
                        TrackInfoCallback listener = new Radio100144_TrackInfoCallback(this, track);

                        if (track.isAsset()) {
                            // Start retrieving track information
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;

                            try {
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder uses the uri unchanged.
                                String assetPath = track.uri;

                                // Get the folder name
                                String folder = playlist != null ? playlist.folder : null;

                                // Calculate the full path of the file
                                String filePath = folder == null || "".equals(folder) ?
                                        assetPath : folder + "/" + assetPath;

                                // Open the file
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);

                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and pending track are
                                // dropped. A posted runnable then removes the progress dialog and
                                // shows an info dialog with no stream details.
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss progress dialog
                                            removeDialog(3);

                                            // Show track info dialog
                                            showTrackInfo(track, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Start retrieving track information
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // Removal is posted so it runs after the current showDialog call finishes, not
                    // while the same dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss progress dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Utility methods
    // -------------------------------------------------------------------------------------------

    // Builds the share text for a track
    private String buildNowPlayingText(AudioItem item) {
        // Builds share text from the title, details and URI, and always wraps the result in the
        // listening_to format string, even when it stays empty. Details go in parentheses as
        // artist, album, year, separated by commas. Example: title "T", artist "A", year "Y" gives
        // "T (A, Y)". Album "B" alone gives "T (B)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // The title is non-empty on this path, so a shareable URI always follows a space.
                // Without a shareable URI only the title is used.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the URI alone is shared. If that is also missing, the text stays
                // empty inside listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds a playlist shell from a builder given this screen's name and id, the saved shuffle
     * mode and repeat OFF, with no tracks added. It parks the shell in the manager's shared slot,
     * then starts the EXPAND action with the four resource-array ids, the JSON filename and a
     * save-afterwards flag. PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        // Expand playlist
        Intent expandIntent = new Intent("com.ixlevan.usakentucky.Radio100144.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100144_PlaylistManager.class);

        // Create the playlist builder
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio100144/radio_playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Hand the playlist to the manager
        Radio100144_PlaylistManager.setSharedPlaylist(builder.build());

        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100144_track_files);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100144_track_titles);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100144_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100144_track_types);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100144_playlist.json");

        // Save the playlist after expanding
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Begin expansion animation
        startRefreshAnimation();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the PlaylistAdapter on first use, with this activity as context and both listeners,
     * or swaps the playlist into the existing adapter. It then restores the saved scroll. Once
     * both the playlist and the service exist, it runs any pending autoplay under the same rules
     * as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int defaultTrackLayout = R.layout.audio_list_row_radio100144;

            // Connect the adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, defaultTrackLayout);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scroll position
        restoreListScroll();

        // Should changing tracks be handled now that the playlist is known?
        if (playlist == null || audioService == null) {
            return;
        }

        // Should the track specified in the intent be played?
        if (autoPlayTrackIndex >= 0) {
            // Compare playlist in service with local playlist
            boolean matches = playlist.isSameAs(audioService.getPlaylist());

            // Is the player still loading or is it paused and the playlists do not match?
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                // The requested index plays only when the service is stopped, or paused on another
                // playlist. Both autoplay fields are then cleared whether or not playback started.
                playTrack(autoPlayTrackIndex);
            }

            // Turn off autoplay for this visit
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            // Compare playlist in service with local playlist
            boolean matches = playlist.isSameAs(audioService.getPlaylist());

            // Is the player still loading or is it paused and the playlists do not match?
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(0);
            }

            // Turn off autoplay for this visit
            autoPlayPending = false;
        }
    }

    /*
     * Sets current track, updates now-playing view, and instructs AudioService to play.
     */
    private void playTrack(int trackIndex) {
        // Set the current track in the local playlist
        if (playlist != null) {
            // The local current index is set even when no service is bound, so the chosen row
            // still becomes current.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is fetched from the adapter. With no adapter, or a null item for this index,
        // nothing is sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Set the service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            // Issue a play command to the AudioService
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            // Set the start track index
            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);

            // Send command to service
            startService(intent);

            // Look up the title view again on next use
            trackTitleView = null;

            // Bind or rebind service
            if (!serviceBound) {
                // If not yet bound, the same play intent is also used to bind. serviceBound stays
                // false until onServiceConnected runs.
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }
    }

    private boolean canWriteSettings() {
        // Get current version of OS
        int sdkVersion = Build.VERSION.SDK_INT;

        // Is this version 23 (Marshmallow) or higher?
        if (sdkVersion >= Build.VERSION_CODES.M) {
            // check if permission to adjust settings has been granted
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        } else {
            // Older versions don't require the permission
            return true;
        }
    }

    /**
     * Records the pending request, then shows the rationale dialog. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Cancel or a back-dismiss drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneOrNotifyOrAlarmType, int trackIndex) {
        pendingRingtoneType = ringtoneOrNotifyOrAlarmType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String packageName;

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            packageName = "com.ixlevan.usakentucky";

                            // open the Manage Write Settings panel
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            // Dismiss the pending action
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissed without selection - treat like user clicked Cancel button
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });

    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. A back-press goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Display dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts RingtoneManager types only. The internal alarm code 3 would throw here, since
     * RingtoneManager.TYPE_ALARM is 4. Callers pass the mapped constants.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    // Start the refresh animation
    private void startRefreshAnimation() {
        // Expanding the Refresh action view shows its progress form. Before the menu exists, the
        // request is only recorded, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Menu item hasn't been inflated yet - start the animation after it is created
            startProgressWhenReady = true;
        }
    }

    // Stop the refresh animation
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared on every stop, so a request made before the menu existed is not
        // replayed after an expand has finished.
        startProgressWhenReady = false;
    }

    private SeekBar seekBar;
    private TextView currentTimeView;

    private void updateProgressDisplay() {
        // Does nothing unless the service holds this playlist. The title is refreshed only while
        // the title view is not yet cached. The time shows the position, or 0:00 when none is
        // available. The one-second loop starts while audio plays, and the Play or Pause button is
        // set.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Set the track title field
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get current position
                int seconds = audioService.getPosition();

                // Is there a valid position?
                if (seconds != -1) {
                    setCurrentTimeText(TimeFormatter.format(seconds));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Is audio currently playing?
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Repeat again in one second
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Show the Play or Pause button
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private TextView trackTitleView;
    /**
     * Holds the last title set, even when no view was found. It is saved in the bundle and
     * compared against no_track by the Stopped and now-playing handlers.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            int resId = R.id.track_title;
            trackTitleView = (TextView) findViewById(resId);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The test used by the receivers, the buttons and the progress display. It is false whenever
     * the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        // Is the service playing this activity's playlist?
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
        // per-activity file that getPreferences uses in saveListState and restoreListScroll.
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Takes the first available of: the saved PLAYLIST_MODE, the local playlist's mode, the
     * service's shuffle mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListState() {
        // Save list view position
        if (layoutManager != null) {
            // Get list scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is saved as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Get activity preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    // Save list scroll position
                    prefsEdit.putInt("listIndex", listIndex);

                    // Save player state and track number
                    if (playlist != null) {
                        // The playback state name and current index are stored alongside the
                        // scroll position whenever a playlist exists.
                        String stateName = playlist.playbackState.name();
                        prefsEdit.putString("playerState", stateName);
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit changes
                    prefsEdit.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing has been saved, and jumps to that row without animation.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True when the track resources must be loaded or expanded by the manager. It is restored from
     * the bundle and checked in onStop and onRestart.
     */
    protected boolean playlistExpandable;
}
