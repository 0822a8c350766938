/*
 * Runs a radio station's screen: a track list, play controls and a now-playing line. Playback is
 * done by a bound AudioService, and downloads by AudioCacheService when its reference is set. The
 * playlist is either built in onCreate from resource arrays or obtained from
 * Radio100149_PlaylistManager, which loads or expands it and answers through local broadcasts.
 * onStart binds the player and registers three receivers, and onStop undoes both and saves an
 * expandable playlist, so service updates reach the screen while it is started. Ringtone actions
 * pass through a write-settings step and a storage-permission step, keeping their request code and
 * track index in fields between callbacks.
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
 * The activity is its own row-click and context-menu listener for PlaylistAdapter and the click
 * listener of the play, pause and stop buttons. All of those callbacks run on the main thread, so
 * they read and change the fields below directly, as do the broadcast receivers and the service
 * connection callbacks.
 */
public class Radio100149 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one helper object; isParentReachable asks it
     * with the key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentReachability activityHelper =
            new AndromoActivity.ParentReachability();

    /* metadata shown in the track info dialog */
    String trackInfoTitle;
    /**
     * These fields hold the content of the track info dialog and are kept across recreation
     * through the saved state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live dialog, and onPrepareDialog scrolls back to it after layout. showTrackInfo and
     * updateTrackInfoViews reset it to 0, so a freshly filled dialog opens at its top while a
     * recreated one returns to where the user was.
     */
    int trackInfoScrollY;

    /* item whose track info is being fetched */
    AudioItem pendingItem;
    /**
     * This is the fetch for pendingItem. It is cleared whenever its result is shown or the fetch
     * is cancelled.
     */
    TrackInfoTask pendingTask;
    /* stream whose status page could not be read; its info is not fetched again */
    volatile String lastBadHtml;

    /**
     * Last toolbar background passed to onToolbarSwatchReady that was not 0xffffffff. It is copied
     * onto the music_controls box at the same moment, so the controls match the toolbar colour
     * most recently applied.
     */
    private int toolbarColor;
    /**
     * Copy of the text most recently written by setTrackTitle. The Stopped and now-playing
     * handlers compare it with the no_track string to choose between blanking the title and
     * keeping the placeholder. It is saved as StatusText so onCreate can put the same title back
     * after recreation.
     */
    private String statusText;
    /**
     * True on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * it. Track 0 starts if the service is stopped, or paused on another playlist, and the flag is
     * cleared even when nothing starts.
     */
    private boolean autoPlayPending;
    private boolean rotation;
    /**
     * True when the playlist goes through the playlist manager rather than being built in
     * onCreate. With it set, onStop saves the playlist and onRestart reloads or re-expands it
     * according to the stored status. The value travels across recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * The options menu's refresh item, held only while onCreateOptionsMenu keeps that item. While
     * it is null, showRefreshAction cannot show the spinner and only records the request in
     * startProgressPending, which onCreateOptionsMenu honours once the menu is built.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation. When a manager job is still running on a recreated
     * activity, onCreate leaves it at the restored value instead of computing it again.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo fills the fields until the dialog closes. onPrepareDialog
     * fills dialog 2 only while it is set, and onSaveInstanceState reads the scroll offset only
     * while it is set. After recreation it makes onCreate ask for a playlist no older than 0 ms.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up the title, the per-field heading, divider and text views and the
     * scroll view inside it, and every such lookup is null-checked.
     */
    private View trackInfoView;

    /* resource id of the station name */
    int stationNameId = -1;

    /* service that plays audio */
    private AudioService audioService;

    /* service that downloads/caches audio */
    private AudioCacheService audioCacheService;
    /**
     * Set when cacheConnection receives the cache service and cleared when that connection is
     * lost; audioCacheService itself is not cleared on disconnect.
     */
    private boolean cacheBound;

    /* receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * localBroadcastManager. onStart registers only when a field is null, and onStop unregisters
     * and nulls it. A start and stop pair therefore never registers twice or unregisters a
     * receiver that was never added.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, which always precedes onStart, where the three receivers are registered
     * with it. Broadcasts through it stay inside this app's process and reach receivers on the
     * main thread, which is why the receivers can touch views directly.
     */
    private LocalBroadcastManager localBroadcastManager;

    /* ui */
    protected RecyclerView recyclerView;
    /**
     * Lays out the list and also serves savePlaybackState, which stores its first fully visible
     * row, and restoreScrollPosition, which scrolls back there when a playlist is shown.
     */
    protected LinearLayoutManager layoutManager;

    /* permission requested on API >= 23 after a context menu item is clicked */
    private int permissionRequestCode = -1;
    /**
     * -1 means no permission request is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * The list's data. It stays null until it is built in onCreate or delivered by a manager
     * broadcast. It may later be replaced by a loaded or expanded playlist or by the service's own
     * instance, so the readers here check it for null first.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart; it starts as STREAM, the same default
     * that preference reader returns when nothing is stored.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so rapid shuffle and repeat changes replace one message
     * instead of queueing several. The long error toasts elsewhere are made fresh each time and do
     * not go through it.
     */
    private Toast toast = null;
    /**
     * Starting colours for the controls. onCreate's applyThemeColor(-1) replaces them from the
     * toolbar theme, and onToolbarSwatchReady replaces them again with its title colour.
     */
    private int primaryTextColor = 0xdfffffff;
    private int secondaryTextColor =
            0xdfffffff;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * serviceBinding is set when bindService is requested, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop clears both after unbinding, so
     * the next onStart binds again. playTrack binds only when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Feature switches for the context menu. Each gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected; all start true, and no
     * code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item, which it then pins to the toolbar with an
     * icon; when false, the item is removed from the menu.
     */
    private boolean shareVisible = true;

    /* flashing time display */
    private boolean timeBlinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so it posts to that thread's
     * looper. Runnables posted through it, such as the dialog swap in showTrackInfo and the error
     * notices in onPrepareDialog, run on the main thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    private CacheBinding pendingDialog;

    /* cacheTask data */
    private CacheSyncTask cacheTask;

    /**
     * Rotation of the default display, read once in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /* track to play after service starts */
    private int autoPlayTrackIndex = -1;

    /**
     * This builds the share text for an item. For example, title "Song", artist "Band", no album
     * and year "1999" gives "Song (Band, 1999)", and for a stream the URI follows after a space.
     * An empty title falls back to the URI alone; with neither, the empty string is formatted into
     * listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // s is what gets formatted into listening_to. The branches below only ever replace it:
        // with the decorated title when a title exists, or with the bare URI otherwise.
        String s = "";
        if (audioItem != null) {

            /* format title (artist, album, year) if available */
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis is added only when artist, album or year is present, and commas
                // separate only the parts that are present. For title "Song", artist "Band" with
                // year "1999" gives "Song (Band, 1999)". Album "LP" alone gives "Song (LP)", and
                // all three give "Song (Band, LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                /* if it's a stream append URI */
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                /* use title for formatted string */
                s = title;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                s = audioItem.uri;
            }
        }

        // The row share in onContextItemSelected and the options share for a playlist's current
        // item both take their text from here.
        return getString(R.string.listening_to, s);
    }

    /**
     * Receives the AudioService on the main thread when the bind from onStart or playTrack
     * completes. The order matters: the service is stored, the controls are refreshed, and the
     * service's playlist is reconciled with this one. Only then does any pending autoplay run, so
     * autoplay compares against the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceReference, and the result is
            // checked for null before use below.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();
            serviceBound = true;
            // Runs before the reconciliation below, so it reflects the service's playlist as it
            // stood when the bind completed; it changes nothing unless that playlist is already
            // this one.
            syncPlaybackUi();

            if (audioService != null) {
                // When the activity reconnects to a paused track of this playlist, the time
                // display starts blinking again.
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                    if (ticker != null) {
                        ticker.start();
                    }
                }
            }

            /* get data from service's playlist if needed */
            if (playlist != null) {
                // When the manager has not delivered a playlist yet, all of this is skipped. The
                // manager receivers later merge the new playlist with the service, and
                // refreshPlaylistView runs the autoplay, so a slow load still autoplays once the
                // playlist arrives.
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // An empty service gets this playlist. If the service is already on the same
                    // playlist, its instance is adopted here and in the adapter, so the list shows
                    // the service's current index and state. A service on a different playlist is
                    // left alone.
                    if ((svcPlaylist == null)
                            || (svcPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of this playlist to the service in this class also sets
                        // player type 3; here, as in playTrack, autoplay is switched off too.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(svcPlaylist)) {
                        // From here the activity's field and the service refer to one object. The
                        // current index and playback state that the service changes therefore show
                        // in the list at its next redraw, without any copying.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                    /* if a track index has been specified
                       and it's valid, start playing it */
                    if (autoPlayTrackIndex >= 0) {
                        /* if another playlist is playing leave it alone */
                        if (audioService.isStopped() ||
                                (audioService.isPaused()
                                        && !playlist.isSameAs(audioService.getPlaylist()))) {
                            // Reached when the service is stopped, or paused on a different
                            // playlist. A playing service, or one paused on this same playlist,
                            // keeps its track, and the requested index is dropped without playing.
                            playTrack(autoPlayTrackIndex);
                        }
                        // Both the index and the pending flag are consumed whether or not a track
                        // started. Without that, refreshPlaylistView, which also runs after a
                        // manager broadcast, would attempt the same autoplay a second time.
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    /* else if autoplay is pending start playing track 0 */
                    else if (autoPlayPending) {
                        /* if another playlist is playing leave it alone */
                        if (audioService.isStopped() ||
                                (audioService.isPaused()
                                        && !playlist.isSameAs(audioService.getPlaylist()))) {
                            // Autoplay without an explicit index starts the first row, and the
                            // pending flag is consumed below whether or not it played.
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference, the same hand-off the player
            // connection uses. Once it is set, the context-menu download, cancel and delete
            // actions call the service directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder)
                    service).serviceReference.get();
            cacheBound = true;
            // The cache file is selected before the preload starts.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100149_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingDialog is dropped together with the binding.
            pendingDialog = null;
        }
    };

    /* toggles the time display while playback is paused */
    private BlinkController ticker = new BlinkController(new Runnable() {
        // Each tick flips the time view's visibility, so the time blinks at the ticker's rate.
        // Until the time view has been looked up, this does nothing.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after use and carries over between blinks, so a new blink
                // may open by showing or by hiding the time.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Looked up only by the Stopped broadcast handler and cleared in onStop. While it is null,
     * progress reaches the time text alone, and progressUpdater re-posts itself on the time view
     * instead of on the bar.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText and, unlike trackTitleView and seekBar, never cleared, so the
     * first successful lookup is reused for the life of the activity.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The buttons are looked up in onCreate and, if still null, again in updatePlayPauseButtons.
     * Only play and pause change visibility; stop stays as laid out.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * This re-posts itself every 1000 ms only while the service reports playing, so it stops by
     * itself on pause or stop. A position of -1 shows as 0:00. With no seek bar, it posts on the
     * time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    // Without a seek bar, only the time text changes, and the next run is posted
                    // on the time view, which setTimeText has just looked up.
                    int cp = audioService.getPosition();
                    if (cp != -1) {
                        setTimeText(TimeFormatter.format(cp));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int cp = audioService.getPosition();
                    // The raw position reaches the seek bar even when it is -1; only the time text
                    // maps -1 to 0:00.
                    seekBar.setProgress(cp);
                    if (cp != -1) {
                        setTimeText(TimeFormatter.format(cp));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100149_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here so it is ready for onStart, which always follows onCreate and registers
        // the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100149_activity_title);
        // radio_controls replaces the stub only when the layout still contains it; otherwise the
        // play, pause and stop lookups below search the layout as it stands.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id declared by the root of radio_controls instead of replacing
            // it with an inflated id.
            stub.setInflatedId(View.NO_ID);
            View viewStubView = stub.inflate();
            if (viewStubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These lookups run after the stub is inflated, because views inside the stub's layout
        // cannot be found before then. A missing button is simply left without a listener.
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
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        /*
         * list view and layout manager
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that its own size does not depend on the adapter's contents, which the
        // frequent redraws from broadcasts and cache syncs do not change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the station name id has not been resolved yet. It is used as the fallback share
        // text.
        if (stationNameId == -1) {
            stationNameId = ColorUtils.getAccentColor(this);
        }

        /* restore fields */
        boolean restoredTrackInfoTask = false;

        if (savedInstanceState != null) {
            // This restores the track info dialog state. A non-null GettingTrackInfo item means a
            // fetch was in progress, which makes the playlist load below use a maximum age of 0.
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is LastBad7Html on both save and restore. Changing it on one side only would
            // lose the skipped stream across recreation, and its info would be fetched again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfoTask = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is reapplied so it survives recreation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the old menu existed is requested again, and
            // onCreateOptionsMenu shows it once the recreated menu is built.
            startProgressPending =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            // Restored because, when a manager job is still running after recreation, the branch
            // below sets this only on a fresh start, so the refresh item keeps its former
            // presence.
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* If a track index was specified, play it when service starts,
           unless activity is being recreated. */
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent names no track to play.
            autoPlayTrackIndex = (savedInstanceState == null)
                    ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // fromNotification only affects autoPlayPending below; an explicit AutoPlayTrack index
            // in the same intent is still honoured on a fresh start.
            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        // Autoplay happens only on a fresh launch that did not come from the notification. A
        // recreated activity or a notification tap keeps whatever the service is doing.
        autoPlayPending =
                (savedInstanceState == null) && !fromNotification;

        /* if playlist is being expanded or loaded, don't expand playlist */
        if (Radio100149_PlaylistManager.isLoadingOrExpanding(this)) {
            // A manager job is already running, so no new load or expansion starts here, and its
            // broadcast will deliver the playlist. On a fresh start, the two flags are computed
            // from the resource arrays; after recreation, the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100149_track_types,
                        R.array.Radio100149_track_files);
            }
            // Only an expansion shows the refresh spinner; a load in progress does not, and its
            // PLAYLIST_LOADED broadcast hides nothing.
            if (Radio100149_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        /* if the playlist is expandable, load it with maximum age */
        else if (Playlist.isExpandable(this, R.array.Radio100149_track_types,
                R.array.Radio100149_track_files)) {
            // needRefreshAction keeps the refresh item in the menu, and choosing that item saves
            // the list position and runs expandPlaylist.
            playlistExpandable = true;
            needRefreshAction = true;
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. A maximum age of 0 is used instead
            // while track info is showing or was being fetched before recreation.
            loadPlaylistWithAge(
                    (showingTrackInfo || restoredTrackInfoTask) ? 0 :
                            86400000); // 1 day
        }
        /* otherwise expand playlist without saving */
        else {
            // A playlist that is not expandable is built in place from the resource arrays. It
            // never goes through the playlist manager, and onStop does not save it.
            playlistExpandable = false;
            Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
            expander.name = "Radio100149/radio_playlist_19";
            // The fields below are set on the object addTracks returns, and build is called on
            // that object, not on expander.
            Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Radio100149_track_files,
                    R.array.Radio100149_track_titles,
                    R.array.Radio100149_track_descriptions,
                    R.array.Radio100149_track_types);
            tracks.source =
                    Playlist.PlaylistSource.AUTOMATIC;
            // A saved PLAYLIST_MODE preference wins. Without one, neither playlist nor
            // audioService is set yet at this point in onCreate, so getPlaylistMode falls through
            // to SEQUENTIAL.
            tracks.shuffleMode =
                    getPlaylistMode();
            tracks.repeatMode =
                    Playlist.RepeatMode.OFF;

            // The id is this class's name, and the name is Radio100149/radio_playlist_19, both the
            // same as in expandPlaylist.
            tracks.id = getClass().getName();

            playlist = tracks.build();
            // refreshPlaylistView installs the adapter. The service is not yet bound at this point
            // in onCreate, so its autoplay step is skipped, and onServiceConnected performs
            // autoplay when the bind from onStart completes.
            refreshPlaylistView();
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * A private preferences file opened by name, holding PLAYLIST_MODE and REPEAT_MODE. It is
     * separate from getPreferences, the activity's own file, where savePlaybackState puts the list
     * position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending. On restore, its presence marks that the
        // fetch was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Written even when null; a null value restores as null and leaves isNewHtml treating
        // every stream as new.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise
        // nothing is saved under this key, and restore falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The track info fields are saved whether or not the dialog shows, so their values survive
        // recreation in every case and onPrepareDialog can refill dialog 2 from them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner that was requested but not yet shown is shown once the recreated menu
        // exists.
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressPending);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 is the track info dialog and is refilled from the trackInfo fields every time it is
     * shown. Dialog 3 is the progress dialog, and preparing it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        /* restore the track info view */
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and onCreateDialog has inflated the
            // content view; the fields themselves come from showTrackInfo or from the restore in
            // onCreate.
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText(((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field is shown together with its heading and divider only when
                    // non-empty. Otherwise all three are set to GONE, so no blank space is left.
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album, year and shoutcast follow the same rule as artist: shown with heading
                    // and divider when non-empty, and all three GONE otherwise. Fields never set
                    // stay null and collapse the same way.
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // showTrackInfo sets this to the empty string when the stream info is null or
                    // TrackInfo2.empty(), so that case collapses the block.
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // This is posted so the saved scroll offset is applied after the
                                // dialog has been laid out. The offset is only restored when a
                                // description is present.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        // trackInfoScrollY is read when the runnable runs, after
                                        // layout, not when it is posted, so an offset restored on
                                        // recreation is the one applied.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Copied into a final local so the listeners and the error runnable keep the item
            // after pendingItem is cleared by a cancel or by showTrackInfo.
            final AudioItem theItem = pendingItem;
            if (theItem != null) {
                // Live streams get their info from the stream URI through StreamInfoTask. Other
                // tracks go through a TrackInfoTask, which reads either the bundled asset's file
                // descriptor or the URI.
                if (theItem.type.isLiveStream()) {
                    // A live item whose URI equals lastBadHtml opens the dialog straight away
                    // with empty stream info instead of starting another StreamInfoTask.
                    if (isNewHtml(theItem.uri)) {
                        // execute new download
                        pendingItem = theItem;
                        // Radio100149$15 is built with this activity and the item. The task is
                        // stored in pendingTask before it starts, so cancelling the progress
                        // dialog can stop it; its only parameter is the item's URI.
                        StreamInfoTask.Listener streamInfoListener =
                                new Radio100149$15(this, theItem);
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(streamInfoListener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {theItem.uri});
                    }
                    else {
                        // TrackInfo2.empty() leads showTrackInfo to the title-only form with an
                        // empty shoutcast block, which onPrepareDialog collapses.
                        showTrackInfo(theItem, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = theItem;
                    TrackInfoCallback trackInfoListener =
                            new Radio100149$16(this, theItem);
                    TrackInfoTask trackInfoTask = null;
                    // For bundled assets, the file is opened here on the main thread, and
                    // AssetInfoTask receives the descriptor, not a path. pendingTask is set before
                    // opening so the catch can clear it.
                    if (theItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = trackInfoTask;
                        try {
                            String fileUri = theItem.uri;
                            String audioFolder =
                                    playlist != null ? playlist.folder : null;
                            // An audio folder prefixes the asset path: folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3". A null or empty folder uses the URI as
                            // it is.
                            if ((audioFolder != null)
                                    && !"".equals(audioFolder)) {
                                fileUri = audioFolder + "/" + fileUri;
                            }
                            // openFd throws when the asset is missing or cannot be opened as a
                            // descriptor, for example when it is stored compressed. The catch then
                            // clears both pending fields, so a later cancel finds nothing.
                            trackInfoTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(fileUri)});
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (this.handler != null) {
                                // The failure is reported from a runnable posted to the handler,
                                // so it runs after this prepare returns and the progress dialog is
                                // on screen; Radio100149$17 is given the item.
                                this.handler.post(new Radio100149$17(this, theItem));
                            }
                        }
                    }
                    else {
                        // Any item that is neither a live stream nor an asset has its info read
                        // from the URI string by RemoteInfoTask.
                        trackInfoTask = new RemoteInfoTask(trackInfoListener);
                        pendingTask = trackInfoTask;
                        trackInfoTask.execute(new String[] {theItem.uri});
                    }
                }
            }
            else {
                // With no item there is nothing to fetch. The notice is posted so it runs after
                // the progress dialog being prepared has been shown.
                if (handler != null) {
                    handler.post(new Radio100149$18(this));
                }
            }
        }
    }

    /**
     * This is true for a non-null URI that differs from lastBadHtml, and false for null.
     */
    private boolean isNewHtml(String url) {
        // equals is called on url, so a null lastBadHtml makes every non-null URI new. For
        // example, with lastBadHtml set to stream A, A gives false and any other stream B gives
        // true.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * This fills the track info fields from a stream info result and swaps the progress dialog for
     * the track info dialog on the handler thread. Artist, album and year are always cleared, and
     * the description always comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        /* stop any pending download */
        pendingTask = null;
        // Both pending fields are cleared at once, before the posted runnable runs. A cancel of
        // the progress dialog in between therefore finds no task to cancel, and the saved state no
        // longer records a fetch.
        pendingItem = null;

        /* show track info on UI thread */
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one with its own cancel listener.
                    removeDialog(3);
                    // Stream info is compared by reference with TrackInfo2.empty(). A
                    // non-empty song title goes under the item title with a blank line between,
                    // for example "Station", an empty line, then "Song".
                    if ((info != null) &&
                            (info != TrackInfo2.empty())) {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title +
                                        nl + nl + info.getSongTitle() : item.title;

                        // The shoutcast block has five lines separated by the platform line
                        // separator: online or offline, current with unique listeners, peak
                        // listeners, maximum listeners and bitrate. A status of 0 reads offline,
                        // and any other value online.
                        trackInfoShoutcast =
                                getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                        nl + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                        nl + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                        nl + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                        nl + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields just set
                    // here, including the reset scroll offset, so the dialog opens at the top.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Forgets the fetch whose result is being shown, so a later cancel of the progress dialog
     * finds no task to cancel.
     */
    void resetTrackInfo() {
        pendingTask = null;
    }

    /**
     * Forgets the item whose track info is being shown; the dialog reads the trackInfo fields.
     */
    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    /**
     * Makes the track info dialog show its new fields from the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        // A click plays the row at once through playTrack, which also moves the playlist's current
        // index even when the service is not yet bound.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            /* get selected audio item */
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; groups 1 to 4 are ringtone, notification sound, alarm
                // sound and share. The item id is the list position, which onContextItemSelected
                // reads back as the track index.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item drops only the track info entry and uses a generic header; the
                // ringtone, sound and share entries still follow under the same rules.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when it is enabled and the device has telephony.
            // Notification and alarm sounds need no telephony.
            if (ringtoneEnabled && hasTelephony()) {
                // Telephony is queried each time the menu opens, so a device without a phone never
                // sees this entry; setAsRingtone checks it again for the ringtone type.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int messageId = 0;

        // The item id carries the list position set in onCreateItemContextMenu, not a menu
        // resource id; the group id selects the action. An id of -1 goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: { /* set as ringtone */
                    // Each case marks the item handled even when its feature switch is off, so a
                    // disabled entry is consumed without effect instead of reaching super.
                    handled = true;
                    if (ringtoneEnabled) {
                        // The write-settings grant is checked first. Without it, the user is sent
                        // to the system screen, and the storage permission step resumes from
                        // onActivityResult with request code 50.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2: { /* set as notification sound */
                    // Notification and alarm sounds take the same two steps as the ringtone, write
                    // settings and then storage, with request codes 2 and 3 in place of 1.
                    handled = true;
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3: { /* set as alarm sound */
                    handled = true;
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }

                case 4: { /* share */
                    handled = true;
                    Intent intent = null;
                    if (shareEnabled) {
                        // This shares the text of the chosen row, not of what the service is
                        // currently playing.
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ColorUtils.getColorName(this, stationNameId));
                                }

                                // ACTION_SEND with text/plain goes to any app that accepts plain
                                // text; no chooser is forced, so a default app may receive it
                                // directly.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                messageId =
                                        R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // A missing playlist or item shows a toast and sends nothing;
                            // messageId only records which message was shown.
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: { /* item title: show track info */
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog(3), because preparing
                            // dialog 3 reads it to pick and start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: { /* download if necessary and play */
                    handled = true;
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Live streams and items that cannot be downloaded are skipped without
                            // a message.
                            if (!audioItem.isDownloadable()
                                    || audioItem.type.isLiveStream()) {
                                break;
                            }

                            // The notification id and the load intent's request code both come
                            // from IdGenerator, so each PendingIntent gets its own request code.
                            // With flags 0, PendingIntent.getService would otherwise return an
                            // existing matching PendingIntent, old extras included.
                            int notificationId = IdGenerator.next();
                            // The play intent is not sent now: it is wrapped in contentIntent and
                            // handed to the cache service together with the download request,
                            // marked for autoplay.
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.ixlevan.usakentucky.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                            // The playlist id and the manager's action prefix travel with the play
                            // request.
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID",
                                    playlist.id);
                            playIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100149_PlaylistManager.getActionPrefix());
                            // A null or empty title is left out rather than sent as an empty
                            // extra.
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE",
                                        title);
                            }
                            // Besides the play extras, the play intent carries a PendingIntent
                            // that loads Radio100149_playlist.json through the playlist manager.
                            Intent loadIntent =
                                    Radio100149_PlaylistManager.createLoadIntent(this,
                                            "Radio100149_playlist.json");
                            playIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));
                            PendingIntent contentIntent = PendingIntent.getService(
                                    this, notificationId, playIntent, 0);

                            if (contentIntent != null) {
                                // download if necessary and play
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            contentIntent);
                                }
                                else {
                                    Intent startDownloadIntent = new Intent(
                                            "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    startDownloadIntent.putExtra(
                                            "com.ixlevan.usakentucky.extra.FROM_URI",
                                            audioItem.uri);
                                    startDownloadIntent.putExtra(
                                            "com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                    startDownloadIntent.putExtra(
                                            "com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT",
                                            contentIntent);
                                    startService(startDownloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                messageId =
                                        R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: { /* queue download */
                    handled = true;
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (!audioItem.isDownloadable()
                                    || audioItem.type.isLiveStream()) {
                                break;
                            }

                            // A queued download carries AUTOPLAY false, so it only downloads.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri);
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.ixlevan.usakentucky.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: { /* cancel download */
                    handled = true;
                    if (playlist != null) {
                        // Cancelling a download needs the bound cache service; without it, nothing
                        // happens.
                        if (audioCacheService != null) {
                            AudioItem audioItem =
                                    playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row, exactly as a row click does.
                case 14:
                case 15: { /* play */
                    handled = true;
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: { /* pause */
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only on the row that is the current track of the
                            // playlist the service is playing. For any other row they do nothing.
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                boolean indexMatches =
                                        playlist.isCurrentIndex(trackIndex);
                                if (indexMatches) {
                                    // Autoplay is switched off and player type 3 set on the
                                    // service before its own pause action is sent as an intent
                                    // through startService.
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent =
                                            new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 17: { /* stop */
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                boolean indexMatches =
                                        playlist.isCurrentIndex(trackIndex);
                                if (indexMatches) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent =
                                            new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 18: { /* cancel */
                    handled = true;
                    boolean updateView = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // The current track is stopped and its cached progress reset to 0. For
                            // any other track, only the progress is reset, and only while the
                            // cache service is bound.
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // stopPlayback is a direct call, unlike the pause and stop cases
                                // above, which send intents to the service.
                                audioService.stopPlayback();

                                // Resetting the cached progress to 0 bytes needs the cache
                                // service, but the stop above happens whether it is bound or not.
                                if (audioCacheService != null)
                                    audioCacheService.setProgressBytes(
                                            playlist.getUri(trackIndex),
                                            0);
                                updateView = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(
                                        playlist.getUri(trackIndex),
                                        0);
                                updateView = true;
                            }

                            // The list is redrawn only when something was stopped or reset; an
                            // unmatched row without a cache service changes nothing.
                            if (updateView) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                case 19: { /* delete */
                    handled = true;
                    if (playlist != null) {
                        /* get selected audio item */
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Without a bound cache service, the delete is sent as an intent and
                            // still takes effect.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.ixlevan.usakentucky.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                                audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                    break;
                }
            }
            // Known groups return true. An unknown group goes on to super.
            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated with no parent because the dialog supplies one; the reference is kept
                // so onPrepareDialog can fill the same view each time the dialog shows.
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info,
                                null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the running fetch and
                                // forgets its item. With no task running, it only dismisses.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    // removeDialog here, as in showTrackInfo, makes the next
                                    // showDialog(3) build a new progress dialog rather than reuse
                                    // the cancelled one.
                                    removeDialog(3);
                                }
                            }
                        });

                dialog = progressDialog;
                break;

            // Other ids fall through to the base class's dialogs.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible off, the share item is removed from the menu entirely rather than
        // hidden.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);

            /* Make sure the share item is on screen with an icon */
            if (share != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow menu,
                // and the icon gives it something to show there.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. A spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            // Keeping the reference lets showRefreshAction and hideRefreshAction expand and
            // collapse the item later. Removing the item instead nulls the reference, so neither
            // touches the menu.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a player type changed in settings applies when the user comes
        // back to this screen.
        streamType = PodcastPreferences.getPlayerType(this);

        /* start and connect to player service */
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a repeated onStart before the
            // connection arrives does not bind a second time.
            serviceBinding = true;
            Intent startPlayerIntent = new Intent(
                    "com.ixlevan.usakentucky.audio.action.START", null,
                    this, AudioService.class);
            startPlayerIntent.putExtra(
                    "com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                    3);
            // The START action and player type 3 ride on the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not running, and it then lives at least as long as this
            // binding.
            bindService(startPlayerIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        /* register to receive player events */
        if (audioReceiver == null) {
            // One filter covers the five AudioService broadcasts, which AudioServiceReceiver tells
            // apart by action; TRACK_CHANGED is received but changes nothing there.
            IntentFilter filter = new
                    IntentFilter(
                    "com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        /* register to receive ringtone events */
        if (ringtoneReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* register to receive playlist manager events */
        if (playlistReceiver == null) {
            // The action names carry the Radio100149 prefix, so only this station's manager
            // broadcasts reach the receiver.
            IntentFilter filter = new
                    IntentFilter(
                    "com.ixlevan.usakentucky.Radio100149.PlaylistManager."
                            + "broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100149.PlaylistManager."
                    + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100149.PlaylistManager."
                    + "broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100149.PlaylistManager."
                    + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100149.PlaylistManager."
                    + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start, audioService is still null, so this does nothing until
        // onServiceConnected. After onStop the reference stays in place, so on a restart the
        // controls refresh at once, before the new bind completes.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        /* save playlist if it could be changed later */
        if (playlistExpandable) {
            // A save is skipped while a save or an expansion is running; an expansion already
            // saves on its own, because expandPlaylist sends SAVE_AFTER_EXPANDING.
            if (!Radio100149_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cacheTask is cancelled so its background loop stops at the next item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        /* disconnect from player service */
        if (serviceBound) {
            // unbindService does not trigger onServiceDisconnected, so both flags are reset here
            // by hand; otherwise onStart would never bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        /* unregister player event receiver */
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        /* unregister ringtone event receiver */
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        /* unregister playlist manager event receiver */
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /* reset views */
        trackTitleView = null;
        // With trackTitleView dropped, the next syncPlaybackUi rewrites the title from the
        // service; the seek bar is found again only by a Stopped broadcast.
        seekBar = null;

        /* hide Refresh menu item */
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A status still recorded as EXPANDED is expanded again. A SAVED playlist is reloaded with
        // a maximum age of 86400000 ms, one day.
        if (playlistExpandable) {
            AdManager.refresh();
            // readStatus returns the stored PlaylistStatus; LOADING, the error states and every
            // other status lead to no action here.
            PlaylistStatus status = Radio100149_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithAge(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaybackState();

        // rotation is cleared on every pause and set again by
        // onRetainCustomNonConfigurationInstance when the activity is kept across a configuration
        // change.
        rotation = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        rotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The pending track info fetch is cancelled, and the service reference is dropped along
        // with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;

        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so they also reach super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists.
                if (playlist != null) {
                    // Repeat from the menu goes through setRepeatMode without a toast, unlike the
                    // repeat indicator, which passes a message.
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                break;

            case R.id.stop:
                /* if something is playing, stop it */
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaybackState();
                // The expansion result arrives as PLAYLIST_EXPANDED, which replaces the playlist
                // and hides the spinner that expandPlaylist shows.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String text = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder, and stream URIs are appended. Without a current track, the
                // playlist's current item is used, and as a last resort the station name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        // For example, a now-playing text "Song" gives listening_to formatted with
                        // "Song", and a shareable current item then appends a space and its URI.
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (ai.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += ai.uri;
                        }
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no current track, and the text then falls back
                    // to the station name below.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        text = getNowPlayingText(audioItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ColorUtils.getColorName(this, stationNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands the service this activity's playlist first, replacing whatever it
                    // was playing, unlike pause and stop, which act on the service as it is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startStreamIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Playback starts from the playlist's current index, or from 0 when there is
                    // no playlist.
                    startStreamIntent.putExtra("com.ixlevan.usakentucky.extra."
                                    + "TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startStreamIntent.putExtra("com.ixlevan.usakentucky.extra."
                                    + "PLAYER_TYPE",
                            3);
                    startService(startStreamIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseStreamIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseStreamIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopStreamIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopStreamIntent);
                }
                break;
            }

            case R.id.prev: {
                // While the service plays this playlist, previous and next go through the service.
                // Otherwise only the local cursor moves and the list is redrawn; with no playlist,
                // an error toast appears.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevStreamIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevStreamIntent);
                    break;
                }

                if (playlist != null) {
                    // Only the playlist's current index moves and nothing starts playing; the
                    // redraw moves the row mark only when the playlist's state is not Stopped.
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextStreamIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextStreamIntent);
                    break;
                }

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.indicator_shuffle: {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, reading the current
                // mode through getPlaylistMode, and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
                // starts from OFF, so the first press selects ONE_TRACK, which setRepeatMode still
                // sends to a bound service and saves.
                Playlist.RepeatMode repeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the context-menu groups that started the request, and
            // they map to the ringtone, notification and alarm types.
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Request code 3 is the alarm request, but the ringtone type passed on is 4.
                    // That is the value getRingtoneTypeName maps to the alarm sound, and passing 3
                    // would make it throw. Codes 1 and 2 pass through unchanged.
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other codes go to the base class, yet the pending fields below are cleared for
                // them too.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // On return from the write-settings screen, the request code and track index
                // stored by requestWriteSettingsPermission continue into the storage permission
                // step only if the grant is now present. Otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        // The base class sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The request code and track index are stored first because the permission result arrives
        // later in a separate callback, which reads them back. A value of -1 in either means
        // nothing is pending.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // ContextCompat reports the storage grant on every API level; below API 23, that is the
        // install-time grant.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            /* should show an explanation? */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale is due, a dialog explains the request first, and only its OK
                // button goes on to the system prompt; dismissing it drops the pending request.
                String message = getString(
                        R.string.file_save_permission_request);

                DialogInterface.OnClickListener l =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] permissions = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };

                                // The same listener is attached to both buttons, so the pressed
                                // button is told apart here by which. Any button other than
                                // positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field as it is at click
                                        // time, and the answer arrives in
                                        // onRequestPermissionsResult, which reads
                                        // permissionTrackIndex.
                                        ActivityCompat.requestPermissions(Radio100149.this,
                                                permissions, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cl =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                showPermissionDialog(message, l, cl);
            }
            else {
                /* request permission now */
                String[] permissions = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // With no rationale needed, the system prompt appears directly and the answer
                // comes back in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else {
            // When storage permission is already granted, the sound is set at once and the pending
            // request is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // This uses the same mapping as onRequestPermissionsResult: request code 3
                    // becomes ringtone type 4, while 1 and 2 stay as they are.
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored so onActivityResult can continue into requestRingtonePermission when the user
        // returns from the system screen with the grant.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener l =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the
                                // user lets this app write Settings.System; it is started for
                                // result code 50, which onActivityResult handles.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cl =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

        showPermissionDialog(message, l, cl);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener l,
                                      DialogInterface.OnCancelListener cl) {
        // OK and cancel share one click listener, which must branch on the button id it receives;
        // the cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cl)
                .create()
                .show();
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused so rapid changes replace its text instead of queueing more
            // toasts. Null or empty text shows nothing.
            if (toast == null) {
                // Created with empty text and LENGTH_SHORT; every later call only swaps the text
                // and shows it again.
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color) {
        // -1 and 0xffffffff are the same int, so onCreate's applyThemeColor(-1) takes this branch
        // and uses the toolbar theme's primary color. Any other value is used as the text color
        // directly, and a theme id of 0 keeps the previous color.
        if (color == 0xffffffff) {
            int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            primaryTextColor = color;
        }

        // The secondary color starts equal to the primary and changes only when a toolbar theme is
        // set.
        secondaryTextColor = primaryTextColor;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    primaryTextColor);
        }

        // These are new local lookups that shadow the playButton and pauseButton fields. SRC_IN
        // paints each icon's opaque pixels in the primary colour, while the title and time views
        // take it as their text colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryTextColor);
        }

        TextView trackTimeCurrentText =
                (TextView) findViewById(R.id.time_current);
        if (trackTimeCurrentText != null) {
            trackTimeCurrentText.setTextColor(primaryTextColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int title) {
        // A background of 0xffffffff leaves the controls background unchanged. The title color is
        // still passed on, and there the same value selects the theme color.
        if (bg != 0xffffffff) {
            toolbarColor = bg;

            /* change background of music controls box to match toolbar */
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for type 1 only.
        if (!isStorageMounted()) {
            // Each failed check shows a toast and stops there without starting SetRingtoneService;
            // the type name in the messages comes from getRingtoneTypeName.
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else {
            /* get selected audio item */
            AudioItem item = null;
            // The index is checked before getItem, so a track index left over from an earlier
            // playlist gives the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            /* can't set a live stream as a ringtone */
            else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            }
            /* cannot set ringtone on devices without telephony */
            else if (!hasTelephony() &&
                    (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            }
            /* set as ringtone from file */
            else {
                // SetRingtoneService gets the item, the playlist's folder and the type; its answer
                // comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String msg) {
        if (playlist != null) {
            // The mode is written to both the local and the service playlist and persisted, so it
            // holds for whichever one is playing.
            playlist.shuffleMode = playlistMode;
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            // When onServiceConnected has made the two playlists one object, this second write
            // simply repeats the first.
            svcPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously on the calling thread, so the mode is stored before
                // the toast appears.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            // The repeat mode goes to the service first, then to the local playlist, and is
            // persisted under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void playTrack(int trackIndex) {
        // The current index is set even when the item lookup below fails. Playing needs both an
        // adapter item and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's getItem checks the index, so an out-of-range index, or a call before
        // refreshPlaylistView has installed the adapter, plays nothing.
        AudioItem audioItem =
                adapter != null
                        ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this playlist before the play intent is sent, so TRACK_INDEX is
                // read against it rather than against whatever the service held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);
                // Clearing the cached title view is what makes syncPlaybackUi write the new
                // track's title, because it only sets the title while trackTitleView is null.
                trackTitleView = null;

                /* If the audio service isn't bound yet, bind it. */
                if (!serviceBound) {
                    serviceBinding = true;
                    // The play intent doubles as the bind intent, so the bind carries the same
                    // action and track index.
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
                /* Otherwise make sure the title and time text are synced. */
                else {
                    syncPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String statusText) {
        // statusText is saved in onSaveInstanceState and reapplied in onCreate.
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Only types 1, 2 and 4 are accepted; any other type throws IllegalArgumentException, so
     * callers must map alarm requests to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return getString(messageId);
    }

    /* adopts the service's current track and state for a newly loaded playlist */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // When the service is on some other playlist that is not the same as the new one, this
        // returns without touching the service at all. Otherwise the service's current track is
        // located in the new playlist, the service's playback state is copied onto it, and the
        // service is switched to it with player type 3. If the service has no playlist, the new
        // one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so playlist and newPlaylist are the
                // same object here. A service playlist equal to it skips the index search and goes
                // straight to copying the state.
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. If it is -1 or points elsewhere, the item is searched for in
                    // the new playlist, first as an item and then by URI. With no current item the
                    // index becomes -1.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service's index is -1 but its current item sits
                            // at row 4 of the new playlist, indexOf finds 4; if only the URI
                            // matches, indexOfUri finds it instead.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service state is copied whenever the service has a playlist, so the row mark
                // reflects the real playing or paused state even for a freshly loaded list.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service without a playlist receives the new one here as well, with the state left
            // at whatever the new playlist carries.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Handles AudioService's local broadcasts on the main thread while the activity is started,
     * keeping the buttons, title, time and list in step with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            /* handle state change broadcasts */
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra(
                        "com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                // The extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws on a null or unknown name, and nothing here catches it.
                switch (AudioService.PlaybackState.valueOf(
                        stateExtra)) {
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is found here, in the Stopped case only, and then kept
                            // until onStop clears it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (ticker != null) {
                            if (timeCurrentView != null) {
                                ticker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop, the title is cleared unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // syncPlaybackUi rewrites the time and, while playing, schedules
                        // progressUpdater; the buttons then show pause, since the receiver only
                        // gets here for this playlist.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (ticker != null) {
                            if (timeCurrentView != null) {
                                ticker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Preparing:
                        // Preparing shows the pause button and zero progress before any audio
                        // plays, and puts the service's now-playing text in the title straight
                        // away.
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (ticker != null) {
                            if (timeCurrentView != null) {
                                ticker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Only the paused state starts the blink. Every other state stops it and
                    // leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (ticker != null) {
                            ticker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state broadcast redraws the list so the current row's playing or paused
                // mark follows the new state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            /* handle position changed broadcasts */
            else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(
                    action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usakentucky.extra.SEEK_POSITION",
                            0);

                    int cp = seekPosition;
                    seekBar.setProgress(cp);

                    // The time text shows the broadcast position as sent, or 0 when the extra is
                    // missing.
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usakentucky.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            /* handle now playing text changed broadcasts */
            else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. While stopped with a real title
                // shown, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                // setTrackTitle also updates statusText, which later now-playing and Stopped
                // broadcasts compare with the no_track string.
                setTrackTitle(text);
            }

            /* handle track changed broadcasts */
            else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(
                    action)) {
            }

            else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves it as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's broadcasts. A load or an expansion ends with the manager's
     * playlist becoming this activity's playlist and, when the service was on the old one, the
     * service's too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* handle playlist loaded broadcasts */
            if ("com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // samePlaylist is worked out against the old playlist, before the loaded one
                // replaces it. Moving this below the assignment would compare the service's
                // playlist with the new one instead.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A service with no playlist also counts as same, so it is handed the new
                    // playlist below.
                    if ((svcPlaylist == null) ||
                            svcPlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode mode = getPlaylistMode();

                // getLoadedPlaylist reads the manager's static slot, the same slot savePlaylist
                // and expandPlaylist fill before sending their intents.
                Playlist loadedPlaylist =
                        Radio100149_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist always starts with repeat off and the shuffle mode from
                    // getPlaylistMode, and it is saved right away.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // mergeServicePlaylist runs before refreshPlaylistView, so the list is first
                    // drawn with the service's current index and state.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The save right after the load writes the playlist back with repeat OFF and
                    // the chosen shuffle mode, so the stored file matches what is shown.
                    savePlaylist();
                    if (samePlaylist) {
                        // samePlaylist is only set when audioService was non-null above, so the
                        // service is still present here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (ticker != null) {
                                    // A loaded playlist that the service is paused on starts the
                                    // time blinking, the same check onServiceConnected makes on
                                    // reconnect.
                                    ticker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // If no saved playlist could be loaded, it is expanded from the resources instead.
                expandPlaylist();
            }
            else if ("com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same steps as a load, except that nothing is saved and the controls are not
                // synced; expandPlaylist already asked the manager to save after expanding.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist == null) ||
                            svcPlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100149_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner ends with the expansion, whether or not a playlist came
                // back.
                hideRefreshAction();
            }
            else if ("com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            }
            else if ("com.ixlevan.usakentucky.Radio100149.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // This local statusText shadows the field. It must name a PlaylistStatus constant,
                // since valueOf throws on any other value. Only ERROR_EXPANDING changes the UI.
                String statusText = intent.getStringExtra(
                        "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* handle ringtone set broadcasts */
            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            /* handle error broadcasts */
            else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void refreshPlaylistView() {
        // Before the list view exists, nothing is refreshed, and the autoplay below waits as well.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // The activity is the context and both listeners, so row clicks and context menus come
            // back to onItemClick and onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio100149));
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The stored first visible row is restored every time a playlist is shown, not only the
        // first time, so a reload returns to the saved place.
        restoreScrollPosition();

        /* if the caller specified a track index to play, try to start it */
        if (playlist != null) {
            // Autoplay here needs the service; without it, onServiceConnected runs the same checks
            // once bound.
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                    /* if another playlist is playing leave it alone,
                     * otherwise play track */
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)){
                        // The same rule as in onServiceConnected: a stopped service, or one paused
                        // on another playlist, is taken over, and a busy service is left alone.
                        playTrack(autoPlayTrackIndex);
                    }
                    // The explicit index is used up even when it was not played.
                    autoPlayTrackIndex = -1;
                }
                /* otherwise autoplay track 0 */
                else if (autoPlayPending) {
                    boolean samePlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                    /* if another playlist is playing leave it alone,
                     * otherwise play track */
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)){
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared whenever the service is available, even when nothing
                // was started.
                autoPlayPending = false;
            }
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlevan.usakentucky.Radio100149.PlaylistManager."
                        + "action.EXPAND", null,
                getApplicationContext(),
                Radio100149_PlaylistManager.class);
        // The playlist handed to the manager here is built without addTracks. The track arrays
        // travel in the intent, and the result is saved after expanding.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Radio100149/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist current = expander.build();
        // The skeleton playlist is stored in the manager's static slot before startService, so it
        // is in place before the EXPAND intent can be handled.
        Radio100149_PlaylistManager.setLoadedPlaylist(current);

        // The track arrays go as resource ids rather than contents, and SAVE_AFTER_EXPANDING asks
        // the manager to store the result in Radio100149_playlist.json.
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                        + "extra.FILES_RES_ID",
                R.array.Radio100149_track_files);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                        + "extra.TITLES_RES_ID",
                R.array.Radio100149_track_titles);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                        + "extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100149_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                        + "extra.TRACK_TYPES_RES_ID",
                R.array.Radio100149_track_types);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                + "extra.FILENAME", "Radio100149_playlist.json");
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                + "extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void loadPlaylistWithAge(long maxAge) {
        // Asks the manager to load Radio100149_playlist.json no older than maxAge. The answer is
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        Intent loadIntent = new Intent(
                "com.ixlevan.usakentucky.Radio100149.PlaylistManager."
                        + "action.LOAD", null,
                this,
                Radio100149_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                        + "extra.FILENAME",
                "Radio100149_playlist.json");
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager."
                        + "extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws on a stored name that is not a ShuffleMode constant; only a missing key
        // gives null and reaches the fallbacks below.
        Playlist.ShuffleMode mode = (savedMode != null)
                ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Without a saved mode, the order is the activity's playlist, then the service, then
        // SEQUENTIAL. For example, with no playlist and an unbound service, SEQUENTIAL is
        // returned.
        if (mode == null) {
            if (playlist != null) {
                mode =
                        playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode =
                        audioService.getShuffleMode();
            }
            else {
                mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // getPreferences opens the activity's own file, named after the class, separate from the
        // file getPrefs opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The stored index is the first fully visible row saved by savePlaybackState, or 0
            // when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // scrollToPosition brings the stored row into view without animation.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = 0;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            /* save local playback state */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // listIndex is always written; the playback state name and current index
                        // are written only when a playlist exists, and their earlier values stay
                        // otherwise.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // isSameAs decides rather than reference equality, so a reloaded copy of the same playlist
        // still counts as playing.
        boolean playlistLoaded = (audioService != null);
        // This is false whenever the service is not bound.
        return playlistLoaded ? ((playlist != null) &&
                playlist.isSameAs(
                        audioService.getPlaylist())) : false;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager phone =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return phone == null ||
                phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is refused.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // If the menu has not been created yet, startProgressPending makes onCreateOptionsMenu
        // show the spinner later.
        if (refreshItem != null) {
            // expandActionView shows the refresh item's action view, and hideRefreshAction
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared even before the menu exists, so a later menu build shows no
        // spinner.
        startProgressPending = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only for this playlist. Play and pause are never both visible.
        playing = playing ? isPlayingCurrentPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void syncPlaybackUi() {
        if (audioService != null) {
            // Everything is skipped unless the service plays this playlist, so another playlist's
            // position and title never appear here.
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is rewritten only when the view reference has been dropped by
                    // playTrack or onStop. While a reference is held, the title is left to the
                    // now-playing broadcasts.
                    if (trackTitleView == null) {
                        String title =
                                audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int playbackTime = audioService.getPosition();
                    setTimeText((playbackTime != -1)
                            ? TimeFormatter.format(playbackTime) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Only the first tick is posted here, a second out; progressUpdater
                            // posts the rest while the service plays.
                            timeCurrentView.postDelayed(progressUpdater,
                                    1000);
                        }
                    }
                }
                else {
                    // With no current track, only the time resets to 0:00; the title stays as it
                    // was.
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(
                        audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usakentucky.Radio100149.PlaylistManager.action.SAVE",
                null, this,
                Radio100149_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100149_playlist.json");
        // The playlist goes into the manager's static slot just before the SAVE intent, the same
        // hand-off expandPlaylist uses.
        Radio100149_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * This reconciles the cache service's per-item state with the playlist in the background. It
     * reports whether any entry changed so onPostExecute can redraw the list. The loop stops at
     * the next item once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... arg0) {
            boolean requeryCursor = false;

            if (playlist != null) {
                if (audioCacheService != null) {
                    // netAvail holds NetworkState.isStorageAvailable and gates the file checks;
                    // autoDL holds NetworkState.isAvailable and gates resuming queued downloads.
                    boolean netAvail = NetworkState.isStorageAvailable();
                    boolean autoDL = NetworkState.isAvailable();
                    if (audioService != null) {
                        boolean playing = playlist.isSameAs(
                                audioService.getPlaylist());
                        // When another playlist is playing, currentItem is AudioItem.empty(), so
                        // no entry counts as current.
                        AudioItem currentItem = playing ?
                                audioService.getCurrentItem() :
                                AudioItem.empty();
                        int numEntries = playlist.size();
                        for (int i = 0; !isCancelled() && (i < numEntries); ++i) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrent = item.isSameAs(currentItem);

                                /* synchronize state for item */
                                if (audioCacheService.hasEntry(uri)) {
                                    CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        // A downloaded entry stays valid only when storage is
                                        // available, the file name is non-empty and the cached
                                        // file exists. Otherwise it is marked not downloaded.
                                        boolean valid = netAvail &&
                                                (audioCacheService != null) &&
                                                ((cacheItem.fileName != null)
                                                        && (cacheItem.fileName.length() > 0))
                                                && (new File(audioCacheService.getCachedFilePath(cacheItem.fileName))
                                                .exists());
                                        if (!valid) {
                                            audioCacheService.setDownloaded(uri, false);
                                            requeryCursor = true;
                                        }
                                    } else if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        // An entry in DOWNLOADED state without the downloaded flag
                                        // gets the flag when valid and falls back to NONE when
                                        // not. Either way, the list is redrawn.
                                        boolean valid = netAvail &&
                                                (audioCacheService != null) &&
                                                ((cacheItem.fileName != null)
                                                        && (cacheItem.fileName.length() > 0))
                                                && (new File(audioCacheService.getCachedFilePath(cacheItem.fileName))
                                                .exists());
                                        if (valid) {
                                            audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        requeryCursor = true;
                                    }

                                    /* resume or stop if needed */
                                    CacheItem.CacheState cacheState =
                                            cacheItem.state;
                                    // Queued entries resume only with auto download on, and never
                                    // for live or non-downloadable items.
                                    if (autoDL &&
                                            (cacheState ==
                                                    CacheItem.CacheState.QUEUED)) {
                                        // Resuming calls download with the item's URI, the same
                                        // call the queue-download menu action makes.
                                        if (item.isDownloadable() &&
                                                !item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri);
                                        }
                                    } else if ((cacheState ==
                                            CacheItem.CacheState.PLAYING) ||
                                            (cacheState ==
                                                    CacheItem.CacheState.STREAMING)) {
                                        // PLAYING or STREAMING on any entry other than the
                                        // service's current track becomes STOPPED.
                                        if (!(playing && isCurrent)) {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            requeryCursor = true;
                                        }
                                    }
                                }

                                /* set current item state */
                                if (playing && isCurrent) {
                                    // The current item is set to STREAMING or PLAYING while
                                    // playing and to PAUSED while paused; any other service state
                                    // leaves it as it is.
                                    CacheItem.CacheState cacheState;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                        audioCacheService.setStatus(uri, cacheState);
                                        // Each pass that finds the current item playing or paused
                                        // reports a change, so the list is redrawn every time.
                                        requeryCursor = true;
                                    } else if (audioService.isPaused()) {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                        audioCacheService.setStatus(uri, cacheState);
                                        requeryCursor = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the player service, only the download flags are checked, and
                        // playback states are left as they are.
                        int numEntries = playlist.size();
                        for (int i = 0; !isCancelled() && (i < numEntries); ++i) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;

                                /* synchronize state for item */
                                if (audioCacheService.hasEntry(uri)) {
                                    CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean valid = netAvail &&
                                                (audioCacheService != null) &&
                                                ((cacheItem.fileName != null)
                                                        && (cacheItem.fileName.length() > 0))
                                                && (new File(audioCacheService.getCachedFilePath(cacheItem.fileName))
                                                .exists());
                                        if (!valid) {
                                            audioCacheService.setDownloaded(uri, false);
                                            requeryCursor = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = netAvail &&
                                                (audioCacheService != null) &&
                                                ((cacheItem.fileName != null)
                                                        && (cacheItem.fileName.length() > 0))
                                                && (new File(audioCacheService.getCachedFilePath(cacheItem.fileName))
                                                .exists());
                                        if (valid) {
                                            audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        requeryCursor = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (playlist != null) {
                }
            }

            return requeryCursor;
        }

        @Override
        protected final void onPostExecute(Boolean status) {
            /* if successful and not cancelled */
            if (!isCancelled() && status) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        // The redraw runs on the main thread in onPostExecute, after the
                        // background pass has finished.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
