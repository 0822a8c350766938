/*
 * Shows a radio playlist in a list and controls its playback through a bound audio service. A
 * separate playlist manager service loads, expands and saves the list as JSON, and reports back
 * with local broadcasts. onCreate either builds the playlist directly from resource arrays or asks
 * the manager for it; PlaylistManagerReceiver then installs the result, hands it to the audio
 * service and shows it. onStart binds the audio service and registers three local receivers, and
 * onStop saves the list, unbinds and unregisters them, so the two must stay paired.
 * AudioServiceReceiver updates the controls from the service's state, position and now-playing
 * broadcasts, but only while the service is playing this activity's playlist.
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
 * The activity listens for clicks on the control buttons and for item clicks and context menus
 * from the adapter, so onClick, onItemClick and onCreateItemContextMenu all arrive here.
 * refreshPlaylistView passes this activity to the adapter for both roles.
 */
public class Radio100140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //- context menu groups (also used as permission request codes) ------------------------
    private static final int MENU_CONTEXT_SETRINGTONE = 1;
    /**
     * Values 1 to 3 come back as request codes in onRequestPermissionsResult, where they choose
     * the ringtone type. Any other code goes to the base class, so these values must not collide
     * with codes the base class requests.
     */
    private static final int MENU_CONTEXT_SETNOTIFICATION = 2;
    private static final int MENU_CONTEXT_SETALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACKINFO = 6;
    private static final int MENU_CONTEXT_DOWNLOAD = 11;
    private static final int MENU_CONTEXT_DOWNLOAD_NO_PLAY = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_RESUME = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_RESET = 18;
    private static final int MENU_CONTEXT_DELETE = 19;
    //----------------------------------------------------------------------------------------

    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it and then resumes the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Taken from the binder in playbackConnection and cleared in onDestroy. It is null until the
     * first connection, so each use in this class checks it first.
     */
    private AudioService audioService;

    /**
     * Set in cacheConnection. While it is null, the download, delete and download-without-play
     * handlers start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * The playlist shown in the list. It is replaced as a whole: by the builder in onCreate, by
     * the manager's list in PlaylistManagerReceiver, or by the service's own instance when
     * onServiceConnected finds that isSameAs accepts it.
     */
    private Playlist playlist;

    private int toolbarColor;

    /**
     * -1 means the color has not been read yet, and onCreate then fills it from ColorUtils. Its
     * color name becomes the share text when no track text can be built.
     */
    int accentColor = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Copy of the text last passed to setTrackTitle. It is kept even when the title view is
     * missing, so it can be saved in the bundle and compared with the no_track string by the state
     * receiver.
     */
    private String statusText;

    /**
     * Carry a ringtone request across the explanation dialog, the system settings screen and the
     * permission callback. One holds the request code (1, 2 or 3) and the other the track index;
     * -1 in both means nothing is pending, and the cancel, refuse and finish paths reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    private CacheBinding metadataLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only a default; onStart overwrites it from PodcastPreferences each time the activity becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast that showToast reuses, so a new mode message replaces the text of the toast
     * already on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Replaced in applyThemeColor, which runs from onCreate and again from onToolbarSwatchReady.
     * There themeAccentColor starts as a copy of themeColor and is then derived from the toolbar
     * theme when one exists.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * serviceBindRequested records that bindService was called, and serviceBound that the
     * connection arrived. onStart binds only when both are false, playTrack binds when
     * serviceBound is false, and onStop clears both after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;

    /**
     * Set and cleared by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;

    //- menu parameters --------------------------------------------------------------------
    private boolean ringtoneMenuEnabled = true;

    /**
     * Each enabled flag controls both the context-menu entry in onCreateItemContextMenu and its
     * handler in onContextItemSelected. shareMenuVisible instead decides whether
     * onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    //----------------------------------------------------------------------------------------

    private boolean blinkState = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted by the track-info code run there. showTrackInfo relies on this to touch dialogs from
     * a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation, recorded once in onCreate from the default display.
     */
    private int rotation = -1;

    /**
     * autoPlayTrack is a track index from the launch intent, and autoPlayPending asks to start
     * from the first track. Both are used once, by whichever of refreshPlaylistView or
     * onServiceConnected first has both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set when the framework asks for a non-configuration instance during recreation, and reset in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the track list must go through the playlist manager (load, expand, save) instead
     * of being built directly from resource arrays. It is saved in the bundle, so a recreated
     * activity keeps this decision while the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * This field and the two receiver fields below it are non-null exactly while registered with
     * the local broadcast manager. onStart registers each one when it is null, and onStop
     * unregisters it and sets it to null, so the two steps must stay balanced.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cancelled and cleared in onStop, so a running sync stops between tracks once the activity is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * onCreate reads the bundle instead. This override only forwards to the base class, which also
     * restores managed dialogs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog and its fields, the lookup in progress, the refresh-menu flags
     * and the title text. onCreate reads the same keys back, so a key renamed here must be renamed
     * there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A saved item here tells onCreate that a lookup was running. When the list is expandable,
        // onCreate then asks for a playlist load with a maximum age of zero.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is open.
        // Otherwise no value is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the "material" key to a single static helper shared by every instance of this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();

    /**
     * Returns the class names listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Loads the ad into the same contentAdLayout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Steps run in a set order. Views and the controls stub are set up before the bundle is read,
     * because restoring statusText looks up the title view. The launch-intent extras are read
     * before the playlist branch, because the direct-build path calls refreshPlaylistView, which
     * uses the autoplay flags at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100140_activity_title);

        // The stub is replaced by radio_controls. With the inflated id set to NO_ID, the inflated
        // root keeps the id declared in that layout; if inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation because they are part of the inflated
        // controls. onClick later tells them apart by view id.
        if (playButton == null) {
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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A fixed size lets RecyclerView skip measuring itself again when rows change.
        // savePlaylistState and restoreScrollPosition also read this layout manager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // True when a track-info lookup was running at the moment the state was saved. It forces a
        // fresh playlist load below.
        boolean continuation = false;
        if (savedInstanceState != null) {

            // These keys mirror onSaveInstanceState. A missing string key comes back as null and a
            // missing boolean as false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                continuation = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status is written into the title view at once, so the controls show the
            // same text as before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch extra is used only on a fresh creation. After recreation autoPlayTrack is
            // -1, so rotating the screen does not start the track again.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch asks to play from the first track, except when it comes from the playback
        // notification. In that case no playback from the top is requested.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is loading or expanding, nothing is started here; the manager's
        // broadcast later delivers the list to PlaylistManagerReceiver.
        if (!Radio100140_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100140_track_types, R.array.Radio100140_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age, in milliseconds, goes to the manager. It is 0 when the
                // track-info dialog was open or a lookup was pending, and 86400000 (one day)
                // otherwise. refreshNeeded keeps the refresh menu item for expandable lists.
                loadPlaylist(showingTrackInfo || continuation ? 0L : 86400000L);
            }
            else {
                // A list that needs no expanding is built right away from the four parallel
                // resource arrays and shown. Its id is the class name, the same id expandPlaylist
                // gives its list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100140/radio_playlist_10";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Radio100140_track_files, R.array.Radio100140_track_titles, R.array.Radio100140_track_descriptions, R.array.Radio100140_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start computes the flags here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100140_track_types, R.array.Radio100140_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Starts the refresh progress, or puts it off until the options menu exists.
            if (Radio100140_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // While this screen is showing, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // remember the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The manager receives the playlist object through its static setCurrentPlaylist, not through
     * the intent, so that call must come before startService. The intent carries only the action
     * and the file name, and completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100140.PlaylistManager.action.SAVE", null, this, Radio100140_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100140_playlist.json");
        Radio100140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The reply is a PLAYLIST_LOADED broadcast, after which the list is read from the manager's
     * static current playlist. A PLAYLIST_NOT_LOADED reply triggers expandPlaylist instead.
     */
    private void loadPlaylist(long desiredMaxAge) {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100140.PlaylistManager.action.LOAD", null, this, Radio100140_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100140_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredMaxAge);
        startService(intent);
    }

    /**
     * Background pass over the playlist that reconciles each track's cache entry with the files on
     * disk and with the audio service's live state. It then redraws the list if anything changed.
     * It reads the activity's fields from a worker thread, and activity must be assigned before
     * execute because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100140 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * A loaded entry stays loaded only while storage is available and its file exists; losing
         * storage alone is enough to clear it. An entry in DOWNLOADED is marked downloaded under the
         * same two conditions, or reset to NONE otherwise. The result tells whether any entry was
         * touched.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                // Queued downloads are started only when the network is available.
                boolean isConnected = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is AudioItem.empty().
                    // isCurrentTrack is only read together with isCurrentPlaylist, so that
                    // comparison decides nothing in this case.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // cancel(true) from onStop ends the loop between tracks; the track being
                        // processed still finishes.
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                if (cache.downloaded) {
                                    boolean exists = activity.isFileCached(cache.fileName);
                                    if (!(storageAvailable && exists)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.isFileCached(cache.fileName);
                                    if (storageAvailable && exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A queued entry starts downloading only when its track is
                                // downloadable and not a live stream. A PLAYING or STREAMING entry
                                // that is not the service's current track in this list is marked
                                // STOPPED.
                                CacheItem.CacheState state = cache.state;
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the service's current track, the live state overrides the stored
                            // one. Playing becomes STREAMING or PLAYING depending on isStreaming,
                            // paused becomes PAUSED, and a stopped service leaves the entry
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file and storage check runs. No
                    // download is started and playback states are left untouched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                if (cache.downloaded) {
                                    boolean exists = activity.isFileCached(cache.fileName);
                                    if (storageAvailable && exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.isFileCached(cache.fileName);
                                    if (storageAvailable && exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        /**
         * Does nothing after cancellation. Otherwise it does one full redraw, because the task
         * does not record which rows changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or when there is no cache service. Otherwise the
     * cache service supplies the path and the file's presence on disk decides.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * On the first call it attaches an adapter that uses this activity as its click and
     * context-menu listener; later calls swap the playlist into the existing adapter. It then
     * restores the scroll row and handles any pending autoplay.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100140));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Jumps to the row that savePlaylistState stored under listIndex, so a reloaded or rebuilt
        // list reopens at that position.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            // A track index from the launch intent wins over playing from the start. Playback
            // starts only when the service reports isStopped or is paused on a different playlist,
            // so a paused track of this same list is not restarted. The index is one-shot and is
            // cleared even when nothing was played.
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // Reached only after one of the autoplay branches ran. While the playlist or the
            // service is still missing, neither trigger is used, which leaves them for
            // onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist index first, and the index stays moved even if nothing is sent. Then, if
     * the adapter has an item at that index and the service is bound, it hands over the playlist
     * and sends a play intent for that index.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem clickedItem = adapter != null
                ? ((PlaylistAdapter)adapter).getItem(index)
                : null;

        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi call setTrackTitle
            // with the new now-playing text, because it sets the title only while this reference
            // is null.
            trackTitleView = null;

            // If the service is not connected yet, the same play intent is used to bind it, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // serviceBound is set even if the reference yields null; every later use checks
        // audioService. A service with no playlist or an empty one is given this one. If isSameAs
        // accepts the service's list, this activity adopts the service's instance so that index
        // and state are shared with the player. A different playlist in the service is left
        // playing.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is reconciled below, so it compares against the list this
            // activity held until now. It does nothing unless the service is already playing that
            // list.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
            }

            if (playlist == null || audioService == null) return;

            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else {
                boolean listsMatch = playlist.isSameAs(currentPlaylist);
                if (listsMatch) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            }

            // As in refreshPlaylistView, a pending request is played only when the service is
            // stopped, or paused on a different playlist.
            boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent);
            // Unlike in refreshPlaylistView, both triggers are cleared here even when mayPlay is
            // false.
            if (autoPlayTrack >= 0) {
                if (mayPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (mayPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file first, then preloads this station's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100140_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * True only when the service is bound, a playlist exists and playlist.isSameAs accepts the
     * service's playlist. This gates broadcast handling and every UI update.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Views found on first use. onStop sets trackTitleView and seekBar to null so they are looked
     * up again. A null trackTitleView also tells updatePlaybackUi to set the title.
     */
    private TextView timeCurrentView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each run switches the time text between visible and invisible while playback is paused. Code
     * that stops the blinking sets the view visible again, because it may stop during the
     * invisible phase.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Has an effect only while the service plays this list. The title is written only when
     * trackTitleView is null, and the time shows the service position, with -1 shown as "0:00".
     * While playing, progressRunnable is scheduled one second later to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            String text = currentPosition != -1
                    ? TimeFormatter.format(currentPosition) : "0:00";
            setTimeText(text);

            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Update the playing/paused-state indicators for the track
     * @param isPlayingCurrentTrack true if the track is playing, false otherwise
     */
    private void updatePlayPauseButtons(boolean isPlayingCurrentTrack) {

        // The pause button appears only when the track is playing and the service is on this list;
        // in every other case the play button shows.
        boolean theTrackIsPlaying = isPlayingCurrentTrack && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setVisibility(theTrackIsPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setVisibility(theTrackIsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing, and stops once it does
     * not. With a seek bar it moves both the bar and the time text; without one it updates and
     * posts on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position is known. The bar is given that value and the text
                    // reads "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    setTimeText(currentPosition != -1 ? formatTime(currentPosition) : "0:00");

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private static String formatTime(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Passes the audio service's local broadcasts to the controls. Any broadcast arriving while
     * the service plays another list is dropped, so these controls never follow a playlist from
     * another screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                // valueOf needs an exact PlaybackState name; a null or unknown extra throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar, the time text and the buttons, and ends the
                    // blinking. It also clears the title unless the title already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the now-playing text, and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes the whole set of controls, which also schedules the
                    // progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    default:
                        break;
                }

                // After each state change every row is redrawn, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar follows the reported position when it exists; the time text follows
                // it in both cases.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped clears the title instead, unless the title currently
                // reads no_track. For example, a station name sent after Stopped leaves the title
                // blank.
                String trackName = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }
                }
                setTrackTitle(trackName);
            }
            else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
                // track changed; do nothing for Radio
            }
            else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {

                // The error text replaces the title line; a missing message leaves the title
                // unchanged.
                String msg = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Binds the audio service unless a bind is already requested or connected, and registers the
     * three local receivers. onStop undoes all four, so these steps must stay paired with it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // PLAYER_TYPE 3 matches the playerType 3 set everywhere the service is handed this
            // playlist.
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection arrives
            // even when nothing is playing.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService keeps its reference through onStop, so on returning to the screen this can
        // refresh the controls before the new connection arrives. On the very first start it does
        // nothing.
        updatePlaybackUi();
    }

    /**
     * Applies only to expandable lists, when returning from the background. An EXPANDED status
     * from the manager runs the expansion again, and a SAVED status reloads the file with a
     * one-day maximum age. Other statuses leave the list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100140_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list unless the manager is already saving or expanding. Then it stops the cache
     * sync, unbinds the service, unregisters the receivers, drops the view references and
     * collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio100140_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the visible row and the playlist's state each time the screen is paused.
        savePlaylistState();

        retainingInstance = false;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated; the next onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The track-info lookup is cancelled and cleared before the base class tears down, and the
        // pending item is cleared too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills them each time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {

            default:

                dialog = super.onCreateDialog(dialogId);
                break;

            case DIALOG_TRACKINFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK or by cancelling clears
                                // showingTrackInfo, so a later save no longer records the dialog
                                // as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a lookup is running, cancelling the spinner stops it and removes the
                // dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar when visible. The refresh item is kept only when
     * refreshNeeded is set, and is stored so showRefreshButton can expand it. A progress request
     * made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * When wasHandled is false, the item goes on to the base class. The shuffle entries change the
     * mode and still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuId = item.getItemId();

        boolean wasHandled = true;
        switch (menuId) {
            default:
                wasHandled = false;
                break;

            case R.id.share: {
                // Share text: with a current track, listening_to wraps the now-playing text,
                // followed by the item's URI when it is shareable. Otherwise the current playlist
                // item is formatted. With nothing at all, listening_to wraps the accent color's
                // name.
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // get info from player
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0
                            && !songName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, songName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatTrackTitle(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(send);
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;

            // The repeat entries need a playlist; without one the item goes on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    wasHandled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    wasHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    wasHandled = false;
                break;

            // Sends the service's stop action when the service is bound; otherwise the item is
            // still reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Saves the scroll row first, then asks the manager to rebuild the list from the
            // resource arrays. The progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

        }

        return wasHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Items come from onCreateItemContextMenu, with the action as the group id and the track index
     * as the item id. The switch therefore dispatches on the group, and each case uses menuId as
     * an index into playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuId = item.getItemId();
        if (menuId != -1) {

            boolean wasHandled = true;
            int groupId = item.getGroupId();

            switch (groupId) {
                default:
                    wasHandled = false;
                    break;

                // Ringtone, notification and alarm pass through the same two checks. The system
                // write-settings permission comes first, then the storage permission in
                // setRingtoneWithPermission.
                case MENU_CONTEXT_SETRINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_CONTEXT_SETRINGTONE, menuId);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_CONTEXT_SETRINGTONE, menuId);
                        }
                    }
                    break;

                case MENU_CONTEXT_SETNOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_CONTEXT_SETNOTIFICATION, menuId);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_CONTEXT_SETNOTIFICATION, menuId);
                        }
                    }
                    break;

                case MENU_CONTEXT_SETALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_CONTEXT_SETALARM, menuId);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_CONTEXT_SETALARM, menuId);
                        }
                    }
                    break;

                case MENU_CONTEXT_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            // The share text comes from formatTrackTitle; an unknown index shows
                            // an error toast instead.
                            AudioItem clickedItem = playlist.getItem(menuId);
                            if (clickedItem != null) {
                                String trackInfo = formatTrackTitle(clickedItem);

                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                                }

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Play and resume both go through playTrack at the chosen index.
                case MENU_CONTEXT_PLAY:
                case MENU_CONTEXT_RESUME:
                    playTrack(menuId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_CONTEXT_PAUSE:
                    // Pause and stop act only when the service is playing this list and the chosen
                    // row is its current index.
                    if (audioService != null && playlist != null) {
                        boolean thisIndexIsSelectable = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuId);
                        if (thisIndexIsSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean thisIndexIsSelectable = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuId);
                        if (thisIndexIsSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Reset sets the cached download progress of the chosen track to zero, and stops
                // playback first when that track is playing. Without a cache service, a track that
                // is not current changes nothing and the list is not redrawn.
                case MENU_CONTEXT_RESET: {
                    boolean updateView = false;
                    if (audioService != null && playlist != null) {
                        boolean thisIndexIsSelectable = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuId);
                        if (thisIndexIsSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(menuId), 0);
                            }
                            updateView = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgressBytes(playlist.getUri(menuId), 0);
                            updateView = true;
                        }

                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Stores the item and opens the progress dialog; onPrepareDialog picks up
                // pendingTrackInfoItem and starts the lookup.
                case MENU_CONTEXT_TRACKINFO:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(menuId);
                        if (clickedItem != null) {
                            pendingTrackInfoItem = clickedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Download, then play. A play intent for this index is wrapped in a PendingIntent
                // that the cache service fires when the file is ready. The intent also carries the
                // playlist id, the manager's action prefix and the title when there is one.
                case MENU_CONTEXT_DOWNLOAD:

                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(menuId);
                        if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                            // start download with autoplay
                            int requestCode = IdGenerator.next();

                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // apart. Two PendingIntents with equal intents and the same request
                            // code resolve to one shared token.
                            Playlist currentPlaylist = playlist;
                            String title = clickedItem.title;

                            Intent startPlayer = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                            startPlayer.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", menuId);
                            startPlayer.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                startPlayer.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startPlayer.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100140_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startPlayer.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                            }
                            // lets the audio service load the playlist if it has to
                            Intent intent = Radio100140_PlaylistManager.createLoadIntent(this, "Radio100140_playlist.json");
                            startPlayer.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startPlayer, 0);
                            // With a bound cache service the download starts directly. Otherwise
                            // an intent starts the cache service with the auto-play flag and the
                            // same PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(clickedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", clickedItem.uri);
                                    // save intent as auto-play intent
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without playing, only for downloadable tracks that are not live
                // streams. It calls the bound service directly, or else sends an intent with
                // AUTOPLAY set to false.
                case MENU_CONTEXT_DOWNLOAD_NO_PLAY:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(menuId);
                        if (clickedItem != null) {
                            if (clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                                // download, but do not play when downloaded
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", clickedItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(clickedItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one this entry does nothing.
                case MENU_CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem clickedItem = playlist.getItem(menuId);
                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.uri);
                        }
                    }
                    break;

                // Delete uses the bound service when there is one, and otherwise starts the cache
                // service with a DELETE intent.
                case MENU_CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(menuId);
                        if (clickedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", clickedItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCached(clickedItem.uri);
                            }
                        }
                    }
                    break;

            }

            // Groups not handled here go on to the base class, and items with id -1 go to it
            // directly.
            return wasHandled ? true : super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Maps the request code back to a ringtone type and applies it to the stored track when the
     * first result is granted. The pending state is cleared afterwards in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_CONTEXT_SETRINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_CONTEXT_SETNOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_CONTEXT_SETALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Stores the request first, so the explanation dialog and the permission callback can complete
     * it. Example: with storage already granted and requestCode 3, the track is set as the alarm
     * sound at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int menuId) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = menuId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code, so the callback maps back to the right
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio100140.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                case MENU_CONTEXT_SETRINGTONE:
                    setRingtone(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_CONTEXT_SETNOTIFICATION:
                    setRingtone(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_CONTEXT_SETALARM:
                    setRingtone(menuId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 there is no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Explains why the permission is needed, then opens the system write-settings screen for this
     * package. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, and the
     * request stays pending until then.
     */
    private void requestWriteSettingsPermission(int requestCode, int menuId) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = menuId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is ignored and canWriteSettings is asked again. If the permission is now
        // granted, the request continues into the storage step; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE reports none. The
     * ringtone menu entry and setRingtone both depend on this.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for the ringtone type, the device has a phone radio. Each
     * failure shows a toast; when all pass, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int menuId, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem clickedItem = playlist.isValidIndex(menuId)
                    ? playlist.getItem(menuId) : null;
            if (clickedItem != null) {

                if (clickedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", clickedItem);
                intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws, and
     * setRingtone passes only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
        }
        return getString(resId);
    }

    @Override
    public void onItemClick(int position) {

        // playTrack is a no-op if an item is not valid
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group and the track index as its item id, which
     * onContextItemSelected reads back. The ringtone entry also requires a phone radio, and an
     * invalid index adds no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_CONTEXT_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(MENU_CONTEXT_SETRINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_CONTEXT_SETNOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_CONTEXT_SETALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Gives the manager a playlist with its name, id, source and modes through setCurrentPlaylist,
     * and the four resource array ids in the intent. The manager fills in and saves the list, and
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100140_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio100140/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio100140_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100140_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100140_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100140_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100140_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100140_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshButton();
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 when no row is fully visible. It
     * also stores the playlist's playback state name and current index in this activity's private
     * preferences; commit writes them synchronously.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = firstCompletelyVisibleItemPosition != -1 ? firstCompletelyVisibleItemPosition : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads listIndex back, using 0 when nothing was saved.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity store that holds the scroll row. It
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf needs the stored text to be an exact ShuffleMode name, which is how setShuffleMode
     * writes it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        // The mode saved by setShuffleMode comes first
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * State of the track-info dialog: showTrackInfo fills it, onPrepareDialog shows it, and the
     * bundle carries it across recreation.
     */
    int trackInfoScrollY;

    /**
     * URI of the last live stream whose lookup returned nothing; isNewHtml skips a new lookup for
     * it. volatile makes a write from the lookup callback visible to other threads.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set by onCreateOptionsMenu while the refresh item exists and null otherwise. While it is
     * null, progress requests are put off.
     */
    private MenuItem refreshMenuItem;

    /**
     * For the track-info dialog, fills it from the stored fields. For the progress dialog, starts
     * the lookup that later opens the track-info dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACKINFO) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, line and text only when its value is non-empty, and hides all three
            // otherwise. The title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posting the scroll defers it until the scroll view has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_PROGRESS) {

            final AudioItem item = pendingTrackInfoItem;
            // Without an item, the dialog is removed through a posted runnable, because it is
            // still being prepared at this point.
            if (item == null) {

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio100140.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            // Live streams query the stream status, unless this URI's last lookup failed, in which
            // case an empty result is shown at once. A null result is remembered in lastBadHtml
            // and shown as empty.
            if (item.type.isLiveStream()) {

                if (isNewHtml(item.uri)) {

                    pendingTrackInfoItem = item;
                    StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                        @Override
                        public void onResolved(TrackInfo2 trackInfo) {
                            if (trackInfo == null) {
                                lastBadHtml = item.uri;
                                trackInfo = TrackInfo2.empty();
                            }
                            showTrackInfo(item, trackInfo);
                        }
                    });
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            }
            else {
                this.pendingTrackInfoItem = item;

                // The callback shows the tags that were found, with the item's title and
                // description.
                TrackInfoCallback metadataListener = new Radio100140TrackInfoCallback(this, item);

                // Assets are read through a file descriptor from the app's assets, and any other
                // URI is looked up by RemoteInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(metadataListener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        // Asset paths get the playlist folder as a prefix; for example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                        task.execute(new AssetFileDescriptor[]{fileDescriptor});
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened clears the lookup state, then removes the
                        // spinner and shows an error toast.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(Radio100140.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * The lookup in progress; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Non-null while a lookup is running; it is saved in the bundle so onCreate knows a lookup was
     * interrupted.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Clears the lookup state at once and posts the UI work to the main-thread handler, so a task
     * callback can call it. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastInfo;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String linefeed = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. For example, "Station" and "Tune" give
                        // "Station", a blank line, then "Tune".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + linefeed + linefeed + trackInfo.getSongTitle()
                                : item.title;

                        // The status reads online when status is non-zero. Listener counts and
                        // bitrate are formatted through their string resources and joined with
                        // line separators into the stream-status section.
                        String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcastInfo =
                                status + linefeed +
                                        currentListeners + linefeed +
                                        peakListeners + linefeed +
                                        maxListeners + linefeed +
                                        bitRate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied here, so for results shown through this
                    // method those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for null or for the URI whose last lookup failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable lists and
     * saved in the bundle.
     */
    private boolean refreshNeeded;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressStartPending
     * defers it to onCreateOptionsMenu.
     */
    private void showRefreshButton() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void hideRefreshButton() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Saved in the bundle, so a deferred progress request survives recreation.
     */
    private boolean progressStartPending;

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {

                Playlist.prepare();

                // Both receiver paths assign playlist = newPlaylist before calling this, so this
                // test is made against the new list. Only when it fails is the content compared
                // and the current position carried across. A service playlist that isSameAs rejects
                // is left alone and nothing is handed over.
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it still points at the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an object and then by URI. For example, a current item now at row 4
                    // of the new list makes 4 the new index; an index isValidIndex rejects leaves
                    // the index unchanged.
                    int startingIndex = audioServicePlaylist.getCurrentIndex();
                    if (startingIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(startingIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            startingIndex = newPlaylist.indexOf(current);
                            if (startingIndex == -1) {
                                startingIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            startingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(startingIndex)) {
                        newPlaylist.setCurrentIndex(startingIndex);
                    }
                }

                // copy over playlist state
                newPlaylist.playbackState = audioService.getState();
            }

            // The service receives the new list even when it had none, and playerType is set to 3,
            // as everywhere else the service is handed this list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces playlist with repeat set
     * to OFF and the saved shuffle mode, is synced into the service and shown. A failed load falls
     * back to expansion, and an expanding error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean updateService = true;
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the one shown until now. && binds tighter than ||, so updateService
                // stays true only when the service is bound and either has no playlist or holds
                // one that isSameAs accepts. A missing service always gives false, which keeps the
                // setPlaylist call below from running on null.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist changes, so its playlist fallback uses
                // the old list.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio100140_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved again at once through savePlaylist, which also
                    // makes it the manager's current playlist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls for the new list, and resumes blinking if the service
                    // is paused on it.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null)
                                blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A list that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio100140_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(playlist);

                    // Not saved here, because the expand intent already asked the manager to save
                    // after expanding.
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress stops whether or not the manager returned a list.
                hideRefreshButton();
            }
            else if ("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usakentucky.Radio100140.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this list to the service and plays the list's current index, or index 0
            // when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        //command skip back
        else if (viewId == R.id.prev) {
            // Skipping back goes through the service only when it is playing this list. Otherwise
            // the list's own index moves and the rows are redrawn; with no list a toast appears.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        //command skip forward
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Switches between SEQUENTIAL and SHUFFLE, starting from the saved mode, and confirms
            // with a toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the current
            // mode counts as OFF.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks the time view up on first use; without one the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows nothing for an empty or null message.
     */
    private void showToast(String message) {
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

    /**
     * -1 means take the primary color of the toolbar theme; with no toolbar theme the previous
     * themeColor stays. The accent comes from the same theme, passing themeColor. Then play, pause
     * and stop are tinted, and the title and time text take the new color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {

            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        themeAccentColor = this.themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(this.themeColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(this.themeColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * the bundle.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The body text color goes to
     * applyThemeColor in both cases, and -1 there falls back to the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    /**
     * The mode is set on both this list and the service's list and saved under PLAYLIST_MODE,
     * which getPlaylistMode reads first, so later loads and expansions keep it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and this list and the REPEAT_MODE
     * preference are updated too. PlaylistManagerReceiver resets repeat to OFF on each load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI when it is
     * shareable; with no title, the URI alone is used. For example, title "Song", no artist, album
     * "Live" and year "1999" give "Song (Live, 1999)". The result is wrapped in listening_to.
     */
    private String formatTrackTitle(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    msg = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    msg = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }
}
