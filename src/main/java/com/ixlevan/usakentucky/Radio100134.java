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

public class Radio100134 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Private preference file that holds only the PLAYLIST_MODE and REPEAT_MODE keys. It is
     * separate from getPreferences(), which restoreListPosition and saveListPosition use for the
     * scroll index and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentReachability helper whether this screen's parent can be
        // reached, passing the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code, so the set
        // of parents can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getLogTag() {
        // Evaluates to "radio_event"; the activity type is lower-cased before the suffix is added.
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean sFlag = true;
    /**
     * Static, so every instance of this activity and every recreation after a configuration change
     * share one reachability helper.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Background colour from the most recent toolbar swatch; onToolbarSwatchReady also paints the
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved in the
     * instance state so a recreated activity shows the dialog again, and it is cleared when the
     * dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView and onPrepareDialog restores it; it is reset to 0 whenever fresh info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2) and filled again
     * on every onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * trackInfoTitle through trackInfoDescription are the texts shown by the track info dialog.
     * Any that are null or empty cause their heading, divider and text views to be hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before the progress dialog (id 3) is shown,
     * cleared once a result arrives or the fetch is cancelled, and saved as a parcelable so a
     * recreated activity can restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, if any, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup came back null or empty. isNewBadHtml compares
     * against it so the same stream is not queried again, and it is saved in the instance state
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Stays -1 until onCreate fills it from ColorUtils.getAccentColor; it is then passed to
     * ColorUtils.getColorName to build the fallback share text.
     */
    int defaultTitleIndex = -1;
    /**
     * The playlist this screen shows. It can be replaced by the AudioService's own instance when
     * the two match, or by the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding audioCacheServiceConnectionTarget;
    /**
     * pendingSoundType and pendingTrackIndex carry a set-as-sound request through the permission
     * dialogs and the system settings screen. -1 means no request; types 1, 2 and 3 mean ringtone,
     * notification and alarm, and the type also serves as the permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colour used to tint the playback controls and texts; applyToolbarColors replaces this
     * default with a theme or toolbar colour.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is set only in onServiceConnected. serviceBindRequested stops onStart and
     * playTrackAt from both calling bindService while a connection is still pending, and both
     * flags are reset when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean playlistIsExpandable;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to start
     * once both the playlist and the service are available, and it is cleared after that check.
     */
    private boolean autoPlayPending;
    private boolean blinkState = false;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, held so its expandable action view can show or
     * hide a loading state. It is null until the menu is created or when no refresh action is
     * needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction request made before the menu existed, so onCreateOptionsMenu
     * can apply it later; it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true only when the playlist comes
     * from the expandable resource arrays.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Used to post dialog updates from metadata callbacks onto the thread that created this
     * activity.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Last text put in the track title view, kept so it survives recreation and can be compared
     * against the "no track" string.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1.
     * Whichever of onServiceConnected or refreshAdapter first finds both the playlist and the
     * service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback service binding. On connect it refreshes the UI, reconciles this screen's playlist
     * with the service's, and runs any pending auto-play; on disconnect only the bound flag is
     * cleared.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceReference, and the null
            // checks below allow for that lookup returning nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist reconciliation, so it reflects whatever the
            // service was already playing.
            syncPlaybackUi();
            // If the service is paused on this playlist, the elapsed time starts blinking at once
            // rather than after the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciliation: if the service holds a non-empty playlist that isSameAs this one,
            // this screen adopts the service's object so the current index and state carry over;
            // if the service holds none or an empty one, this playlist is pushed to it. A
            // different non-empty playlist on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every call site in this class writes player type 3 to the service and
                        // turns auto-play off before controlling playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared
                // whether or not playback starts, so a launch request is acted on at most once.
                if (autoPlayTrack >= 0) {
                    // Because && binds tighter than ||, this plays when the service is stopped, or
                    // when it is paused on a playlist that is not this one. Playback already
                    // running or paused on this playlist is not interrupted.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending check below, which was already
                    // cleared above.
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last reference after a disconnect; only the bound flag
            // changes, so onStop will not try to unbind.
            serviceBound = false;
        }
    };

    /**
     * Cache service binding, used by the download menu actions and by CacheSyncTask through
     * audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache index is selected first, and then this screen's own cache file is
            // preloaded into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100134_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the target lets a later bind start from a clean state.
            audioCacheServiceConnectionTarget = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each run flips visibility. blinkState starts false, so the first tick hides the time and
        // the next shows it again, and so on while BlinkController keeps calling.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position, then posts itself again 1000
     * ms later only while the service is playing, so the loop ends on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. SeekBar clamps the -1 to its minimum,
                    // and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; title only gives "Song"; no title falls back to the URI. A
     * shareable URI is appended after a space, and the whole result is wrapped in the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists, in order, whichever of artist, album and year are
                // non-empty, separated by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // Applied in every case, so even an item with no title and no URI produces the
        // listening_to text around an empty string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is already
     * granted, sets the sound at once. When a request is made, onRequestPermissionsResult finishes
     * the job, using the sound type as the request code.
     */
    private void requestStoragePermissionAndSetSound(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user refused before, an explanation dialog comes first; OK then makes the
            // system request and Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType equals the type passed in, so the
                                        // request code is again 1, 2 or 3 and matches the cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio100134.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu type to the RingtoneManager constant: 1 is ringtone, 2 notification, 3
            // alarm. Any other value does nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared because the request was handled directly, without a permission round trip.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
     * given number of milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void reloadPlaylist(long duration) {
        Intent loadIntent = new Intent("com.ixlevan.usakentucky.Radio100134.PlaylistManager.action.LOAD", null, this,
                Radio100134_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100134_playlist.json");
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(loadIntent);
    }

    /**
     * Callback path for live-stream info. It clears the fetch state at once, then on the main
     * thread replaces the progress dialog with the track info dialog built from the stream's
     * status fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String statusLines = "";
                    String title;
                    // A null result or the shared empty TrackInfo2 (compared by reference) gives a
                    // dialog with only the playlist title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", a
                            // blank line, then "Tune", using the platform line separator.
                            title = item.title + newline + newline + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status reads as online; each status line ends with a
                        // separator except the last, the bitrate.
                        statusLines += getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        statusLines += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + newline;
                        statusLines += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        statusLines += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        statusLines += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = statusLines;
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections and shows the status block instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows the pause button and hides play only when show is true and the service holds this
     * playlist; otherwise play is shown and pause hidden. Both buttons are looked up lazily and
     * skipped if absent from the layout.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isPlaying = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the last stream that returned no info; null
     * is never treated as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise it checks the
     * cached path on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the object currently shown here, no index
                // matching is needed; only the playback state is copied below.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist with different content is left in place, and the method
                    // returns without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if it still points at the service's
                    // current item. Otherwise it searches the new list for that item, then for its
                    // URI. Example: the service is on an item now at position 4 of the new list,
                    // so 4 becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the live playback state so rows and controls show the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Used on Android M and later when the app cannot modify system settings. It opens this
     * package's write-settings page with request code 50, and onActivityResult resumes the pending
     * set-as-sound request from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies the shuffle mode to both this playlist and the service's, then saves it under
     * PLAYLIST_MODE with a synchronous commit, so getPlaylistMode reads the new value at once. A
     * toast appears only for a non-empty message, so the options menu's choices stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode, and the
     * value is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the time view up lazily and keeps it; onStop does not clear this reference.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * A primaryColor of -1 asks for the toolbar theme's primary colour instead. If the theme
     * attribute is unset, the accent keeps its previous value, which starts as 0xdfffffff. The
     * accent then tints the play, pause and stop icons and colours the title and time texts.
     */
    private void applyToolbarColors(int primaryColor) {
        int themeId = 0;
        if (primaryColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        // secondaryColor starts equal to the accent and is replaced by the theme's accent colour
        // when a toolbar theme exists.
        secondaryColor = accentColor;
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView stopImageView = findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set media file as ringtone, notification sound, or alarm sound
    private void setAsSound(int index, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and for ringtones a phone radio. Each failure shows its own toast, and only when all
        // pass is the copy handed to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes position current, then, if the adapter has an item there and the service is bound,
     * hands over the playlist and sends a play intent with the index. recyclerView must already
     * exist here.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next syncPlaybackUi write the service's
            // now-playing text, since it only sets the title when this reference is null.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no binding exists yet; otherwise the
            // UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even if the view is missing, so the text still survives recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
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
        String typeName = getString(resId);
        return typeName;
    }

    /**
     * Builds an empty playlist shell with this screen's name, id, saved shuffle mode and repeat
     * OFF, and publishes it as the manager's current playlist before starting the EXPAND service.
     * The manager fills it from the four resource arrays and saves it to the JSON file, and
     * PLAYLIST_EXPANDED then reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander pe;
        intent = new Intent("com.ixlevan.usakentucky.Radio100134.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100134_PlaylistManager.class);
        pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio100134/radio_playlist_4";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio100134_PlaylistManager.setCurrentPlaylist(
                pe.build());
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100134_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100134_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100134_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100134_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100134_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the loading state on the refresh action, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. If the service is bound, it runs the same auto-play check as
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter == null) {
                listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100134);
                recyclerView.setAdapter(listAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // As in onServiceConnected, && binds tighter than ||: play when stopped, or
                    // when paused on some other playlist.
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playingSame) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Falling through to the next line also clears autoPlayPending, so a specific
                    // track request cancels the play-from-start request too.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playingSame) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing pending there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Order of preference: saved PLAYLIST_MODE, then this playlist's mode, then the service's,
     * then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode pm = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (pm == null) {
            if (playlist != null) {
                pm = playlist.shuffleMode;
            } else if (audioService != null) {
                pm = audioService.getShuffleMode();
            } else {
                pm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return pm;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, with 0 when missing, and scrolls the
     * list there.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current track index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time text visible, so it is never left hidden between
     * ticks. Nothing happens if the time view was never looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Shows position zero on the seek bar and time text, finding the seek bar first if needed.
     */
    private void resetProgressViews() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state; most UI updates and all broadcasts are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSame = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isSame;
    }

    /**
     * Before Android M no runtime check exists, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Compares against the "mounted" state string that Environment reports when shared storage is
     * usable.
     */
    private static boolean isExternalStorageMounted() {
        boolean isSdCard = false;
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            isSdCard = true;
        }
        return isSdCard;
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise startProgressWhenReady
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        boolean needsProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsProgress = false;
        }
        startProgressWhenReady = needsProgress;
    }

    /**
     * Also clears any deferred request, so a later menu rebuild does not show the loading state
     * again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only when the service holds this playlist. With a current track it
     * sets the title (only when the title view is not cached), the elapsed time, and, while
     * playing, starts progressUpdater one second out. Without a track it shows "0:00".
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Play and pause buttons follow the service's live playing state, not the caller's.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist must be published to the manager before the SAVE intent starts, because the
     * service saves the manager's current playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usakentucky.Radio100134.PlaylistManager.action.SAVE",
                null, this, Radio100134_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100134_playlist.json");
        Radio100134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Set play/pause/stop button color when toolbar color is available
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background colour was found, so the controls bar keeps its current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsContainer = findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        // The title colour becomes the accent; -1 makes applyToolbarColors fall back to the theme.
        applyToolbarColors(titleColor);
    }

    /**
     * Called when a list item is clicked. Plays the clicked track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getLogTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the context menu for a list item is created.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry encodes its action in the group id and the playlist position in the item id,
        // which onContextItemSelected decodes. Group 6 is track info, 1 to 3 set-as-sound, 4
        // share, and the ringtone entry appears only on devices with telephony.
        if ((playlist != null && playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; -1 and unknown groups go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Track info shows the progress dialog first; onPrepareDialog(3) starts the fetch
                // for pendingTrackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Each sound type first needs write-settings access, and then storage access,
                // before setAsSound runs.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares a plain-text line built by buildNowPlayingText, falling back to a
                // colour-name based listening_to text when that line is empty.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null) {
                                String sharedText = buildNowPlayingText(audioitem);
                                if (sharedText.length() == 0) {
                                    String track = ColorUtils.getColorName(this, defaultTitleIndex);
                                    track = getString(R.string.listening_to, track);
                                    sharedText = track;
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {

                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track, then start playing it once it is cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes are drawn, one for the load PendingIntent
                            // and one for the play PendingIntent, so the two are not treated as
                            // the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries the index, player type, playlist id, manager
                            // prefix, optional title and a pending load intent. It runs only after
                            // the cache service finishes the download.
                            Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100134_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio100134_PlaylistManager.createLoadIntent(this,
                                    "Radio100134_playlist.json");
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // The download goes straight to the bound cache service, or
                                // through a DOWNLOAD start intent with the auto-play extras when
                                // it is not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }
                                getLogTag();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without auto-play, only for downloadable items that are not
                // live streams.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent queueIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; otherwise the request is ignored.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrackAt(position);
                    getLogTag();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the service is on this playlist
                // and the row is its current track.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets the saved download progress of the track to zero bytes. For the current
                // track of the playing playlist it first stops playback, and it redraws the list
                // only if something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean performReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(position), 0);
                            }
                            performReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgressBytes(playlist.getUri(position), 0);
                            performReset = true;
                        }
                        if (performReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly, or through a DELETE start intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the selection as handled, even when its guard skipped
            // the action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. If permission was granted,
        // the pending request continues with the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSetSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getLogTag();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (vid == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, and shows a
                // toast for the new state.
                Playlist.ShuffleMode newMode = getPlaylistMode();
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(newMode, message);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(newMode, message);
                }
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
                // this playlist's mode or OFF when there is no playlist.
                Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = null;
                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, message);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100134_activity_title);
        // The controls come from a ViewStub. An inflated id of NO_ID lets the inflated root keep
        // its own id, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, because it is used without a null check here
        // and in several methods below.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = ColorUtils.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog and refresh-action state. A saved pending item counts as restoring
        // track info, so onPrepareDialog(3) will start the lookup again.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extras apply only to a fresh launch, so a recreated activity does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh launch from a notification does not auto-play; the notification path leaves
        // playback as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is idle: an expandable playlist is loaded from its saved JSON file (at
        // most 86,400,000 ms, one day, old, or with age 0 when track info is being shown or
        // restored), while a fixed playlist is built from the resource arrays right here.
        if (!Radio100134_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio100134_track_types,
                    R.array.Radio100134_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                reloadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio100134/radio_playlist_4";
                Playlist.PlaylistExpander filled = pe.addTracks(this, R.array.Radio100134_track_files,
                        R.array.Radio100134_track_titles,
                        R.array.Radio100134_track_descriptions,
                        R.array.Radio100134_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. Only a
            // fresh start recomputes the refresh flags, and an expand in progress shows the
            // loading state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio100134_track_types, R.array.Radio100134_track_files);
            }
            if (Radio100134_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Applies theme colours until a toolbar swatch provides the real ones.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // shareState records whether the item was handled here; unhandled ids fall through to the
        // superclass.
        boolean shareState = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            shareState = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshAdapter can restore it when
            // the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            getLogTag();
            getActivityTitleForAnalytics();
            shareState = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                String message = null;
                setRepeatMode(newMode, message);
                shareState = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                String message = null;
                setRepeatMode(newMode, message);
                shareState = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                String message = null;
                setRepeatMode(newMode, message);
                shareState = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = null;
            setPlaylistMode(newMode, message);
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            String message = null;
            setPlaylistMode(newMode, message);
        } else if (itemId == R.id.share) {
            String shareText = "";
            // The share text prefers the service's now-playing text, skipping the "no track"
            // placeholder, plus a shareable URI; next this playlist's current item; and finally
            // the colour-name fallback.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    String noTrack = getString(R.string.listening_to, title);
                    shareText = noTrack;
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                String track = ColorUtils.getColorName(this, defaultTitleIndex);
                track = getString(R.string.listening_to, track);
                shareText = track;
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            shareState = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            shareState = true;
        }
        return shareState || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs: each id is created once and then prepared on every showDialog.
     * removeDialog(3) discards the progress dialog, so the next show creates and prepares it
     * again, which is what starts each new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Confirming or cancelling clears the flag, so the dialog is not
                            // brought back after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner cancels the running task and forgets the item, so no
                    // result dialog follows.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for expandable playlists, and a deferred loading request
        // is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,
                menu,
                false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback does not target this destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position on every pause keeps it available to refreshAdapter after any
        // restart.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. Each optional section's heading,
        // divider and text are shown only for non-empty text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = trackInfoTitle;
                    // An empty title shows the track_has_no_title string instead.
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // Starts the lookup for the pending item. Live streams use StreamInfoTask unless this
            // URI already failed; assets use AssetInfoTask; everything else uses RemoteInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    if (isNewBadHtml(uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResolved(TrackInfo2 info) {
                                // A failed stream lookup records the URI, so the next request for
                                // it shows the basic dialog at once.
                                if (info == null || info == TrackInfo2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result leaves every field null, so the dialog shows the
                            // item's own title and description with the other sections hidden.
                            final String title = (info != null) ? info.title : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String album = (info != null) ? info.album : null;
                            final String year = (info != null) ? info.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // The track's own title is used when the metadata title is
                                        // missing or empty.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            String assetDir = playlist != null ? playlist.folder : null;
                            if (assetDir != null && !"".equals(assetDir)) {
                                uri = assetDir + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing is pending (for example, the fetch finished during recreation), so the
                // spinner is removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionAndSetSound and match the sound
        // types. The pending request is cleared afterwards whether permission was granted, refused
        // or the code was unknown.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status means the list was expanded
        // but not yet saved, so it is expanded again; a SAVED status reloads the file if it is
        // under 24 × 60 × 60 × 1000 = 86,400,000 ms old.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Radio100134_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                long reloadAge = 24 * 60 * 60 * 1000;
                reloadPlaylist(reloadAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also stores the pending item, the failed stream URI and the dialog texts, so onCreate
        // can rebuild the track info state.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog, since trackInfoScrollY is not
                // updated while the user scrolls.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts by reading the player type, then binds the playback service once, registers the
        // three local receivers if they are not registered, and refreshes the controls.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 3 is used only for binding; onServiceConnected
            // then decides whether anything plays.
            Intent playerIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // All three receivers are registered with LocalBroadcastManager, so they hear only
            // broadcasts sent inside this app.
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable
                && !Radio100134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackServiceConnection);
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
        // Cached views are dropped, and the next syncPlaybackUi looks them up again and rewrites
        // the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcast messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist, so another screen's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and zeroes the progress before
                        // the service starts playing.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressViews();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping clears the title unless it is the "no track" placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is applied directly from the broadcast, with the time text
                // formatted from it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String posString = TimeFormatter.format(seekPosition);
                    setTimeText(posString);
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    String posString = TimeFormatter.format(seekPosition);
                    setTimeText(posString);
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" placeholder. A non-empty text arriving while
                // the service is stopped and the title is not that placeholder blanks the title
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text and are kept in statusText like any other
                // title.
                String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcast messages from SetRingtoneService.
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
     * Receives broadcast messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist only
                // if it has none, or one that matches this screen's old playlist.
                boolean changeAudio = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        changeAudio = true;
                    }
                }
                // A loaded playlist always starts with repeat OFF and the saved shuffle mode.
                Playlist.RepeatMode srm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist pl = Radio100134_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = srm;
                    playlist.shuffleMode = savedPlaylistMode;
                    // Order: reconcile with the service first so its track index carries over,
                    // then redraw the list, save the file, and push to the service when needed.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (changeAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the paused blink are refreshed because the adopted playlist
                    // may already be playing or paused.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that the manager has already saved the file, and
                // the refresh action's loading state is then hidden.
                boolean changeAudio = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        changeAudio = true;
                    }
                }
                Playlist.RepeatMode srm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist pl = Radio100134_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = srm;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (changeAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, by hiding the loading state.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute, since
         * both background and UI steps use it.
         */
        Radio100134 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is unboxed here; true means at least one cache entry changed
            // and the list needs redrawing.
            Boolean listUpdateRequired = (Boolean) result;
            if (!isCancelled() && listUpdateRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist pl = activity.playlist;
            // Nothing is done unless a playlist exists and the cache service is bound, and the
            // loops stop early once the task is cancelled.
            if (pl != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean onWifi = NetworkState.isAvailable();
                // With a bound player, cache states are also matched to what is playing; without
                // one, only the downloaded flags are checked against the disk.
                if (activity.audioService != null) {
                    boolean playingSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared against,
                    // so no row counts as the playing one.
                    AudioItem playingItem = playingSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int alen = activity.playlist.size();
                    for (int i = 0; i < alen && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String doUri = audioItem.uri;
                            boolean doSame = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasEntry(doUri)) {
                                CacheItem dlItem = activity.audioCacheService.getCacheItem(doUri);
                                // An entry marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses that flag.
                                if (dlItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(dlItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(doUri, false);
                                        result = true;
                                    }
                                } else if (dlItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(dlItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(doUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(doUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = dlItem.state;
                                // Queued downloads start only with a network, and never for live
                                // streams or items that cannot be downloaded.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingSame || !doSame)) {
                                    activity.audioCacheService.setStatus(doUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it as
                            // it is.
                            if (playingSame && doSame) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(doUri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    int alen = activity.playlist.size();
                    for (int i = 0; i < alen && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem dlItem = activity.audioCacheService.getCacheItem(uri);
                                if (dlItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(dlItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (dlItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(dlItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }
    }
}
