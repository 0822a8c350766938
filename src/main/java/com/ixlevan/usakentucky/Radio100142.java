/*
 * Runs a radio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for downloaded copies, and exchanges playlists with Radio100142_PlaylistManager through service
 * intents and local broadcasts. When the track arrays need expanding, the manager loads or expands
 * the playlist in the background and answers with PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts;
 * the receiver then passes the result to the audio service through syncServicePlaylist. Otherwise
 * onCreate builds the playlist directly from resource arrays. onStart binds the service and
 * registers three receivers, and onStop undoes both, so service broadcasts only reach the screen
 * between those calls. State broadcasts drive the title, elapsed time, seek bar, play/pause
 * buttons and the blinking paused time. A per-track context menu offers track info,
 * ringtone/notification/alarm sounds behind write-settings and storage permissions, sharing, and
 * cache actions.
 */
package com.ixlevan.usakentucky;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows.
 */
public class Radio100142 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * True when the track types and files need expansion by the playlist manager. It is kept
     * across recreation, makes onStop save the playlist, and makes onRestart reload or re-expand
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * onServiceConnected or refreshAdapter, whichever first has both a playlist and a service, to
     * start track 0.
     */
    private boolean autoPlayPending;
    private boolean resumedFromConfigChange = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it in from ColorUtils.
     */
    int accentColor = -1;
    /**
     * Background of the music controls, taken from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;
    private Toast toast = null;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * The menu group and track whose sound change is waiting on a permission dialog or the
     * write-settings screen; -1 in both means nothing is pending. Every outcome path resets both
     * to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, and the Stopped and
     * now-playing branches compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    private Playlist playlist;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set when bindService is issued and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder on connect and cleared only in onDestroy, so it can outlive an unbind
     * in onStop; every use checks it for null.
     */
    private AudioService audioService;
    private CacheBinding pendingLoader;
    private boolean cacheBound = false;
    /**
     * Cancelled and dropped in onStop so a background pass does not keep touching the activity
     * after it stops.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * The four flags below gate both the entries that onCreateItemContextMenu adds and the
     * handling of those groups in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private boolean blinkOn = false;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only when
     * there is no saved state, so a rotation never replays it, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound change.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: the track info sheet, and the progress dialog shown while the
     * info is being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. The first three are also passed as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int RINGTONE_CONTEXT_MENU = 1;
    private static final int NOTIFICATION_CONTEXT_MENU = 2;
    private static final int ALARM_CONTEXT_MENU = 3;
    private static final int SHARE_CONTEXT_MENU = 4;

    /**
     * onContextItemSelected handles these groups, but onCreateItemContextMenu adds only
     * TRACK_INFO_MENU among them.
     */
    private static final int TRACK_INFO_MENU = 6;
    private static final int DOWNLOAD_AND_PLAY_ITEM_MENU = 11;
    private static final int DOWNLOAD_ITEM_MENU = 12;
    private static final int REMOVE_ITEM_MENU = 13;
    private static final int PLAY_ITEM_MENU = 14;
    private static final int PLAY_LIVE_ITEM_MENU = 15;
    private static final int PAUSE_ITEM_MENU = 16;
    private static final int STOP_ITEM_MENU = 17;
    private static final int RESET_ITEM_MENU = 18;
    private static final int DELETE_ITEM_MENU = 19;

    /**
     * Created with the constructing thread's looper, so runnables posted by showTrackInfo and the
     * lookup failure paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with whatever
     * the service already holds, then consumes any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            // The binder hands over its serviceReference; get() can yield null, which is why the
            // steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            // A paused service on this same playlist resumes the blinking time, because no Paused
            // broadcast arrives to start it after a rebind.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, simply takes ours without
                // auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play is allowed when the service is stopped, or when it is paused on a
                // different playlist; && binds tighter than ||. Example: service paused on this
                // playlist gives false || (true && false) = false, so reopening the screen does
                // not restart or override a paused track.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;

                // An explicit track index takes priority over the generic start at track 0; both
                // requests are cleared, so auto-play happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: it selects the shared cache file, then preloads this
     * activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceReference.get();

            cacheBound = true;

            String cacheFileName;

            cacheFileName = "audio_cache.dat";
            cacheService.selectCache(cacheFileName);

            cacheFileName = "Radio100142_cache.dat";
            cacheService.preloadCache(cacheFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Defers to the shared checker, keyed by the "material" string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100142_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background, so the controls keep the background they have.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Text and icon tint are applied even when no background color arrived; -1 here makes
        // applyToolbarTheme fall back to the theme color.
        applyToolbarTheme(textColor);
    }

    private void applyToolbarTheme(int textColor) {
        // With no text color given, the primary color of the R.attr.toolbar_theme overlay is used.
        // Without that attribute the previous color stays; initially that is 0xdfffffff, white at
        // alpha 223 of 255 (about 87%).
        if (textColor != -1) {
            toolbarTextColor = textColor;
        } else {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int themeWrapperColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));

                toolbarTextColor = themeWrapperColor;
            }
        }

        // The accent starts equal to the text color and is replaced by the theme overlay's accent
        // when the toolbar_theme attribute resolves, with the text color passed along.
        toolbarAccentColor = toolbarTextColor;

        // if there's a theme wrapper attr, use it to override the accent color
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int tintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarTextColor);

            toolbarAccentColor = tintedColor;
        }

        // SRC_IN keeps only the icon's shape and paints it in the text color, so the play, pause
        // and stop icons match the title and time text.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarTextColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarTextColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The in-content ad is loaded into contentAdLayout after the superclass has run its own
        // delayed ad step.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives playback broadcasts from AudioService. It is registered in onStart and unregistered
     * in onStop, so nothing is applied while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // NOTE: if no longer playing, ignore any further broadcasts
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so the service must send
                // one of the PlaybackState constant names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState) {
                    // Playing refreshes the whole UI, which also schedules the once-a-second
                    // progress updates, then stops blinking and forces the time visible, since the
                    // blink may have left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and resets the seek bar and
                    // the time to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused starts the blinking time, which signals the pause until another state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // always clear the title for a stopped stream
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; the time text is updated whether
                // or not a seek bar exists.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");

                // An empty or missing title shows the no_track string. Example: a non-empty title
                // arriving while the service is Stopped and the screen shows something other than
                // no_track is replaced by "", which keeps a stopped stream's title blank.
                if (newTitle != null && newTitle.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                } else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");

                // An error message, when present, takes the place of the track title.
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists produced by Radio100142_PlaylistManager. The manager passes them through
     * its static current-playlist slot instead of the intent, so each branch reads
     * getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                // The service is updated only when it exists and holds either no playlist or one
                // matching ours, so a load never replaces a different playlist the service holds.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // A loaded playlist always starts with repeat off, and takes the shuffle mode from
                // the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio100142_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current playlist and the UI untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: sync the service's state into the new playlist, show it,
                    // write it back to the file, and only then refresh the playback controls from
                    // the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist asked the
                // manager to save after expanding; the refresh progress is hidden in every case.
                boolean updateService = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio100142_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local that shadows the statusText field; it holds the manager's PlaylistStatus
                // name, not a title.
                String statusText = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track and playback state
     * of the service's matching playlist.
     */
    private void syncServicePlaylist(Playlist updated) {
        // With no service or a null playlist nothing happens. If the service has no playlist, the
        // new one is handed over without any index or state matching.
        if (audioService != null && updated != null) {
            Playlist existing = audioService.getPlaylist();

            if (existing != null) {
                Playlist.prepare();

                // The comparison is against the playlist field, not the parameter. When the
                // service holds an object equal to it, index matching is skipped and only the
                // playback state is copied. A service playlist that is not the same list as the
                // update returns early, leaving the service untouched.
                if (!existing.equals(playlist)) {
                    if (!existing.isSameAs(updated)) {
                        return;
                    }

                    // The service's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is searched in the update, first as
                    // an item and then by uri. Example: the service plays an item whose uri sits
                    // at position 4 of the update, so newIndex becomes 4.
                    int newIndex = existing.getCurrentIndex();

                    if (newIndex == -1 ||
                            !AudioItem.areSame(existing.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = updated.indexOf(oldItem);
                            if (newIndex == -1) {
                                newIndex = updated.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the current item is gone, leaves the
                    // update's own current index unchanged.
                    if (updated.isValidIndex(newIndex)) {
                        updated.setCurrentIndex(newIndex);
                    }
                }

                updated.playbackState = audioService.getState();
            }

            audioService.setPlaylist(updated);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100142_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the radio controls layout. NO_ID leaves the inflated root's
            // own id as it is instead of giving it the stub's id.
            viewStub.setLayoutResource(R.layout.radio_controls);

            viewStub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = viewStub.inflate();

            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // All three buttons report to onClick; the fields may be null when the layout lacks a
        // button.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it feeds the share fallback text.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        boolean trackInfoRequested = false;

        // Keys here mirror those written in onSaveInstanceState. A non-null pendingItem means a
        // track-info lookup was in progress, so it counts as a request to show track info.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // Auto-play comes only from a fresh launch; after recreation autoPlayTrack is -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null &&
                !launchedFromNotification;

        // Skipped while the manager is already loading or expanding; its broadcast will bring the
        // playlist instead.
        if (!Radio100142_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100142_track_types,
                    R.array.Radio100142_track_files);

            if (playlistExpandable) {
                // needRefresh makes onCreateOptionsMenu keep the refresh item.
                needRefresh = true;

                // The maximum age is 86400000 ms, 24 hours. It drops to 0 when a track-info dialog
                // is being restored or requested.
                loadPlaylist(showingTrackInfo ||
                        trackInfoRequested ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // Built with the same name, source, modes and id that expandPlaylist uses for the
                // manager-built list.
                builder.name = "Radio100142/radio_playlist_12";
                builder = builder.addTracks(this, R.array.Radio100142_track_files, R.array.Radio100142_track_titles, R.array.Radio100142_track_descriptions,
                        R.array.Radio100142_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy, a recreated activity keeps its restored expandable flag;
            // only a fresh launch computes it. A running expansion shows the refresh progress at
            // once.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100142_track_types,
                        R.array.Radio100142_track_files);
            }
            if (Radio100142_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));     // in-content ad

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the text color from the toolbar theme overlay.
        applyToolbarTheme(-1);
    }

    /**
     * Saves the list scroll position and playback snapshot into the activity's preferences
     * whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        resumedFromConfigChange = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values written here are read back by onCreate under the same keys.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while track info is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        resumedFromConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; serviceBinding covers the gap until onServiceConnected.
        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 3, the same type set on
            // every other service call here.
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");

            receiverIntentFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");

            receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_LOADED");

            receiverIntentFilter.addAction("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverIntentFilter.addAction("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverIntentFilter.addAction("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            receiverIntentFilter.addAction("com.ixlevan.usakentucky.Radio100142.PlaylistManager.broadcast.ERROR");

            receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverIntentFilter);
            }
        }

        // Uses the service reference kept from an earlier bind, so the controls update before the
        // new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file unless the manager is already saving
        // or expanding it.
        if (playlistExpandable) {
            if (!Radio100142_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An unbind is only issued when the connection actually completed; a bind still pending
        // keeps serviceBinding set.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these views makes setTrackTitle and the Stopped branch look them up again, and
        // makes updatePlaybackUi reload the title on return.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled and the pending item dropped so no callback
        // reaches a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists the ad is refreshed and the manager's last status decides the
        // follow-up.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100142_PlaylistManager.getStatus(this);

            // EXPANDED starts a fresh expansion; SAVED reloads the file with the 24-hour maximum
            // age; any other status changes nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handler to start the blinking mode of the paused time text view.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time text between visible and hidden; how often it runs is up to
            // BlinkController.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Puts an empty playlist carrying this screen's name, source, modes and id into the manager's
     * shared slot, then asks the manager to expand the resource arrays into it. The manager is
     * asked to save the result after expanding. The PLAYLIST_EXPANDED branch of the receiver reads
     * the result back from the same slot.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlevan.usakentucky.Radio100142.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio100142_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio100142.this);
        builder.name = "Radio100142/radio_playlist_12";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.id = getClass().getName();

        // NOTE: all playlists share this reference, so don't set this for more than one at a time
        Radio100142_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids of the parallel files, titles, descriptions and types arrays are sent
        // instead of the arrays themselves.
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100142_track_files);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100142_track_titles);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100142_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100142_track_types);

        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100142_playlist.json");

        expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, then consumes a pending auto-play using the same
     * rule as onServiceConnected. With no bound service the request stays pending for the
     * connection callback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100142));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track index wins. Example: autoPlayTrack 3 with a stopped service plays
            // track 3, and then both requests are cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences that hold the audio player modes.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the stored preference first, then the playlist, then the service,
     * and SEQUENTIAL last. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String modeName = getPreferences2().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListPosition() {
        // restore last scroll position of list
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to the top row when no index was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, such as an empty list, and that is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playlist's state name and current index are stored next to the scroll
                    // position; commit writes synchronously.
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
     * True only when a service is available and holds a playlist that matches this screen's; every
     * playback control and broadcast handler checks this.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                playlistActive = true;
            }
        }

        return playlistActive;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usakentucky.Radio100142.PlaylistManager.action.SAVE", null, this, Radio100142_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100142_playlist.json");

        // The manager saves whatever sits in its shared slot, so the slot must be set before the
        // service starts.
        Radio100142_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);

        return ret;
    }

    /**
     * Builds the share text for a track. Example: title "Song", album "A" and year "1999" give
     * "Song (A, 1999)", with " " plus the uri added when the uri is shareable. A missing title
     * gives the uri alone. The result is always wrapped in the listening_to string, even for a
     * null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String nameTitle = name + " (";

                    if (haveAlbum) {
                        nameTitle += album;

                        if (haveArtist) {
                            nameTitle += ", " + artist;
                        }
                        if (haveYear) {
                            nameTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        nameTitle += artist;

                        if (haveYear) {
                            nameTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        nameTitle += year;
                    }
                    nameTitle += ")";

                    name = nameTitle;
                }

                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
                nowPlayingText = name;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Stores the request, then either dispatches at once when storage write access is granted, or
     * asks for it. The menu group is reused as the request code so onRequestPermissionsResult can
     * pick the sound type.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog comes first; OK requests the
            // permission, while Cancel, back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100142.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
            }
        } else {
            // Only the three sound groups do anything; the pending request is cleared either way.
            switch (permissionRequestType) {
                case RINGTONE_CONTEXT_MENU:
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CONTEXT_MENU:
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CONTEXT_MENU:
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsStr, int[] grantResults) {
        // Only the first grant result is checked. Example: requestCode 2 with a granted result
        // sets the track as the notification sound.
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_CONTEXT_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_CONTEXT_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissionsStr, grantResults);
                break;
        }

        // Cleared after any request code, including those passed on to the superclass.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for this package.
     * onActivityResult continues with the stored type and track when access was given.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so a rapid series of messages replaces the text instead of
            // queuing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);

                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Access is checked again, because the settings screen reports no result of its
                // own. When granted, the flow continues into the storage permission step with the
                // stored values.
                boolean canWrite = canWriteSettings();

                if (canWrite) {
                    if (permissionRequestType != -1 &&
                            permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track position as their item id and the action as their group id,
        // as set in onCreateItemContextMenu.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean consumed = true;

        switch (item.getGroupId()) {
            case TRACK_INFO_MENU: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored for onPrepareDialog, which starts the lookup when the
                        // progress dialog opens.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case RINGTONE_CONTEXT_MENU:
                // Setting a sound is a chain: write-settings access first, then storage
                // permission, then setAsRingtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_CONTEXT_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_CONTEXT_MENU, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_CONTEXT_MENU:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_CONTEXT_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_CONTEXT_MENU, trackIndex);
                    }
                }
                break;
            case ALARM_CONTEXT_MENU:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_CONTEXT_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_CONTEXT_MENU, trackIndex);
                    }
                }
                break;
            case SHARE_CONTEXT_MENU: {
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);

                            // Fallback share text built from the accent color's name.
                            if (message.length() == 0) {
                                String urlText = ColorUtils.getColorName(this, accentColor);
                                message = getString(R.string.listening_to, urlText);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            case DOWNLOAD_AND_PLAY_ITEM_MENU: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code. A PendingIntent matching an
                        // existing one by intent and request code returns the old instance and,
                        // with flags 0, keeps its old extras, so reusing a code would replay a
                        // stale track index.
                        int autoPlayIntentId = IdGenerator.next();

                        Playlist storedPlaylist = playlist;
                        String title = audioItem.title;

                        Intent startIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if (storedPlaylist != null) {
                            startIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", storedPlaylist.id);
                        }
                        startIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100142_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                        }
                        // A nested PendingIntent lets AudioService reload this playlist's file
                        // from the manager when the deferred play fires.
                        Intent loadIntent = Radio100142_PlaylistManager.startActionLoad(this, "Radio100142_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        startIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent resultPendingIntent = PendingIntent.getService(this, autoPlayIntentId, startIntent, 0);

                        if (resultPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested through a start intent carrying the auto-play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, resultPendingIntent);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", resultPendingIntent);      // use PendingIntent to communicate with a service

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_ITEM_MENU: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are ignored.
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case REMOVE_ITEM_MENU: {
                // Only possible while the cache service is bound; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case PLAY_ITEM_MENU:
            case PLAY_LIVE_ITEM_MENU:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_ITEM_MENU: {
                // Pause applies only when the chosen row is the current track of the playlist the
                // service holds.
                if (audioService != null &&
                        playlist != null) {
                    boolean activePlaylist = false;

                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSameAs(currentPlaylist) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        activePlaylist = true;
                    }
                    if (activePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case STOP_ITEM_MENU: {
                if (audioService != null &&
                        playlist != null) {
                    boolean activePlaylist = false;

                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSameAs(currentPlaylist) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        activePlaylist = true;
                    }
                    if (activePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case RESET_ITEM_MENU: {
                if (audioService != null &&
                        playlist != null) {
                    boolean activeList = false;

                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSameAs(currentPlaylist) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        activeList = true;
                    }

                    boolean resetDone = false;

                    // An active track is stopped and its saved progress set to zero. For an
                    // inactive track only the progress is zeroed, which needs the bound cache
                    // service.
                    if (activeList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgressBytes(playlist.getUri(trackIndex), 0);
                        }

                        resetDone = true;
                    } else if (cacheService != null) {
                        cacheService.setProgressBytes(playlist.getUri(trackIndex), 0);

                        resetDone = true;
                    }
                    if (resetDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_ITEM_MENU: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Uses the bound service when available, otherwise a DELETE start intent
                        // for the same uri.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, but only while a
                        // task is recorded.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are hidden together when its value is
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = trackTitle;
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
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

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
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

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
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

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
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

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout; scrolling before
                                // layout would have no content height to scroll to.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem lookupItem = pendingItem;

                if (lookupItem != null) {
                    // Live streams are queried only when the uri differs from lastBadHtml;
                    // otherwise the sheet opens with TrackInfo2.empty() and no listener data.
                    if (lookupItem.type.isLiveStream()) {
                        if (isNewHtml(lookupItem.uri)) {
                            pendingItem = lookupItem;

                            StreamInfoTask.Listener streamCallback = new Radio100142$15(this, lookupItem);
                            StreamInfoTask mediaResolver = new StreamInfoTask(streamCallback);

                            metadataTask = mediaResolver;

                            mediaResolver.execute(new String[]{lookupItem.uri});
                        } else {
                            showTrackInfo(lookupItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = lookupItem;

                        TrackInfoCallback fileCallback = new Radio100142$16(this, lookupItem);

                        // File tracks read metadata from a bundled asset, with the playlist folder
                        // prefixed when set, or from the uri.
                        if (lookupItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                            metadataTask = assetTask;

                            try {
                                String assetPath = lookupItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;

                                if (folderName != null && !"".equals(folderName)) {
                                    assetPath = folderName + "/" + assetPath;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio100142$17(this, lookupItem));
                                }
                            }
                        } else {
                            RemoteInfoTask htmlTask = new RemoteInfoTask(fileCallback);
                            metadataTask = htmlTask;

                            htmlTask.execute(new String[]{lookupItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example after a cancel, also ends through a posted
                    // callback.
                    if (handler != null) {
                        handler.post(new Radio100142$18(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called when a lookup finishes. It clears the lookup state at once, then on the UI thread
     * removes the progress dialog, fills the info fields and shows the sheet. Artist, album and
     * year are reset to empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // means no stream data. A status of 0 shows the offline status; any
                    // other value shows online.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        String titleText = trackInfo.getSongTitle();
                        if (titleText.length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            trackTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        shoutcastText = (trackInfo.status == 0 ? getString(R.string.metadata_status_offline) :
                                getString(R.string.metadata_status_online)) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcastText;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null lastBadHtml makes every
     * non-null uri count as new.
     */
    private boolean isNewHtml(String uriString) {
        boolean newHtml = false;

        if (uriString != null && !uriString.equals(lastBadHtml)) {
            newHtml = true;
        }

        return newHtml;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Each item's id is the position, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry is offered only where isCellularPhone reports telephony.
                if (isCellularPhone()) {
                    menu.add(RINGTONE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_CONTEXT_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_CONTEXT_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant; back or
        // an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the current index, then, when the adapter has the item and a service exists, hands the
     * playlist to the service and sends the play action with the index. With no service only the
     * index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the view makes updatePlaybackUi fetch the now-playing title again.
                trackTitleView = null;

                // After an unbind the intent is also bound, so the connection callback refreshes
                // the UI; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Does nothing unless the service holds this screen's playlist. The title is only fetched
     * while trackTitleView is null, which is after onStop or playTrack.
     */
    private void updatePlaybackUi() {
        if (audioService != null &&
            isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String titleText = audioService.getNowPlayingText();

                    setTrackTitle(titleText);
                }
                int pos = audioService.getPosition();

                // A position of -1 means the service has none, shown as "0:00".
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();

                // Progress updates start only while playing; progressRunnable then reschedules
                // itself.
                if (playing && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it still reaches the saved
        // instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        boolean isCellular = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return isCellular;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Returns the display name for a RingtoneManager type; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }

        return typeName;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows a toast and stops; otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            boolean valid = false;
            AudioItem item = null;

            if (playlist != null) {
                valid = playlist.isValidIndex(trackIndex);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return;
            }

            if (valid) {
                item = playlist.getItem(trackIndex);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                    return;
                }

                if (!isCellularPhone()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void showRefreshProgress() {
        // If the options menu is not created yet, the flag defers the progress until
        // onCreateOptionsMenu finds the refresh item.
        boolean needProgressLater = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needProgressLater = true;
        }

        startProgressWhenActionReady = needProgressLater;
    }

    /**
     * True when the refresh progress must start once the menu exists; kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and any deferred progress starts
        // as soon as the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean consumed = super.onCreateOptionsMenu(inflater, menu, false);

        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The result is handled, or the superclass's answer.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String currentText = "";

                // Uses the service's now-playing text plus a shareable uri. Otherwise the
                // playlist's current item goes through buildNowPlayingText. An empty result falls
                // back to the accent color name text.
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();

                    if (titleText != null && titleText.length() > 0) {
                        if (!titleText.equals(getString(R.string.no_track))) {
                            currentText = getString(R.string.listening_to, titleText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasShareableUri()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        currentText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (currentText.length() == 0) {
                    String urlText = ColorUtils.getColorName(this, accentColor);

                    currentText = getString(R.string.listening_to, urlText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled ||
                super.onOptionsItemSelected(item);
    }

    /**
     * The mode goes to both this screen's playlist and the service's playlist, and is stored so
     * getPlaylistMode returns it later. A toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The mode goes to the service through its setter, to this screen's playlist, and to the
     * REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the seek bar and the elapsed time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Posts itself again a second later only while the service is still playing, so the
            // chain ends when playback stops or pauses.
            if (audioService != null) {
                int pos = 0;

                if (seekBar != null) {
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this screen's playlist; in every
        // other case play shows.
        boolean isPlaylist = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                default:
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent startPlayerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes at the playlist's current index, or 0 when there is no
                        // playlist.
                        startPlayerIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startPlayerIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        startService(startPlayerIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pausePlayerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pausePlayerIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopPlayerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopPlayerIntent);
                    }
                    break;
                case R.id.prev:
                    // With an active playlist the service moves to the previous track; otherwise
                    // only the local current index moves and the list redraws.
                    if (isPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                    // next mode is ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
            }
        }
    }

    /**
     * Asks the manager to load this screen's playlist file, accepting it only if no older than
     * maxAge milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.ixlevan.usakentucky.Radio100142.PlaylistManager.action.LOAD", null, this,
                Radio100142_PlaylistManager.class);

        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100142_playlist.json");
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);   // sets allowable playlist age in milliseconds

        startService(loadIntent);
    }

    /**
     * The running track-info lookup; cancelled on destroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Track waiting for its info lookup; kept across recreation as a Parcelable.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Values shown in the track info sheet; all are saved and restored with instance state.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;

    /**
     * Uri compared by isNewHtml to skip stream lookups; volatile because lookup tasks can touch it
     * off the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Background pass that reconciles cache entries for the playlist's tracks with the files on
     * disk and with the service's playback. Its activity field must be set before execute, since
     * doInBackground reads the activity's playlist and services directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100142 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedCache = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean isAnyNet = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean activePlay = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used for comparison when the service holds another
                    // playlist, so no item counts as the current track.
                    AudioItem previousItem = activePlay ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();

                    updatedCache = false;
                    for (int idx = 0; idx < tracks; idx++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameAs(previousItem);

                            // Only uris that already have a cache entry are checked; other tracks
                            // are left alone.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // fileExists is false whenever isWifi is false. Without storage,
                                    // every kept entry is therefore marked not downloaded and
                                    // every DOWNLOADED entry drops to NONE.
                                    boolean fileExists = isWifi && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);

                                        updatedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifi && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updatedCache = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when NetworkState.isAvailable()
                                // is true, and only for downloadable items that are not streams.
                                if (isAnyNet &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!activePlay ||
                                            !isSameTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updatedCache = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activePlay && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updatedCache = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updatedCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run; play states are left
                    // unchanged.
                    int idx;
                    int tracks = activity.playlist.size();

                    updatedCache = false;
                    for (idx = 0; idx < tracks; idx++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = isWifi && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                    } else {
                                        activity.cacheService.setDownloaded(uri, false);

                                        updatedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifi && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updatedCache;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built by doInBackground; the list redraws only when
            // something changed and the task was not cancelled.
            Boolean loaded = (Boolean) result;

            if (!isCancelled() && loaded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
