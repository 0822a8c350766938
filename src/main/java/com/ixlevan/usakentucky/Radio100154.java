/*
 * Shows a radio playlist built from resource arrays as a scrolling list with play, pause and stop
 * controls, and hands playback to a bound audio service. onCreate either builds the playlist
 * directly or, when the track list is expandable, asks a playlist manager service to load a saved
 * copy, expanding it from resources when that fails. Local broadcasts from the manager and the
 * audio service then update the shared playlist field, the list adapter and the control views.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so those callbacks arrive only between the two calls. Long-press menus route ringtone,
 * share, download and track-info actions through permission checks, dialogs and background tasks,
 * keeping pending state in fields across each asynchronous step.
 */
package com.ixlevan.usakentucky;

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
 * The activity is its own click listener for the control buttons, and its own row-tap and
 * row-long-press listener for the PlaylistAdapter it builds in setupPlaylistAdapter.
 */
@SuppressWarnings({"unused", "EmptyMethod"})
public class Radio100154 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    // Private constants
    //
    // Player type used for the managed playlist.
    private static final int PLAYER_MANAGED_LIST = 3;

    // Maximum age of the saved playlist before it is reloaded (one day).
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    //

    //
    // Private types
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is ignored unless the service is playing this activity's playlist, so
         * broadcasts about another playlist leave these controls untouched. The receiver is
         * registered in onStart and removed in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra holds the name of a PlaybackState constant. Enum.valueOf throws when
            // the extra is missing or holds any other text, so the service must always send a
            // valid name.
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState;
                int playerTypeNumber;
                AudioService.PlaybackState state;

                playbackState = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                playerTypeNumber = intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                state = AudioService.PlaybackState.valueOf(playbackState);

                // Playing and Preparing show the pause button, and Paused and Stopped show play.
                // updatePlayPauseButtons shows pause only while the service plays this playlist,
                // which the guard above already ensures. Paused starts the blinking of the current
                // time; the other states stop it.
                switch (state) {

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        // Stopping the blink controller can leave the time view in its hidden
                        // phase, so it is made visible again each time blinking stops.
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }


                        break;

                    // onStop drops the seek bar reference, so a Stopped broadcast arriving after
                    // the next onStart looks the view up again before resetting it to zero and the
                    // time to 0:00.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no-track
                        // message, which is kept. For example, a title of "Morning Show" becomes
                        // "". A null title is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the service's now-playing text straight away and resets the
                    // position to 0:00 before the new track reports any position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // Every handled state change redraws the whole list so each row's indicator
                // follows the service. recyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The SEEK_POSITION extra defaults to 0 when absent. With a seek bar, both the bar and
            // the time text move; without one, only the text is updated.
            if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title;

                title = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track message. Non-empty text that arrives
                // while the service is stopped is shown only if the current title is null or
                // already the no-track message; otherwise the title is cleared.
                if ((title != null) && (title.length() != 0)) {
                    // While stopped, clear the text unless it already shows the no-track message.
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);

                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The error message replaces the title line. A broadcast without a message leaves the
            // title unchanged.
            if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String message;

                message = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current
         * playlist. NOT_LOADED starts an expansion, whose outcome comes back later as EXPANDED or
         * as ERROR with an expanding status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // mustPlay is computed before the playlist field is replaced. It is true when the
                // service has no playlist or holds one matching the old list, so the service is
                // switched to the new list only when it was not busy with some other playlist.
                boolean mustPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle come from this activity's settings rather than from the
                // manager's result. The adopted playlist's own modes are overwritten with them
                // before anything else reads them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager passes the playlist through a static current-playlist slot rather
                // than through the broadcast. A null slot leaves every field unchanged.
                Playlist tempPlaylist = Radio100154_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If appropriate and possible, sync the playlists
                    syncPlaylist(playlist);

                    setupPlaylistAdapter();

                    // Only the LOADED branch saves right away. Expansion already asks the manager
                    // to save through the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                    savePlaylist();

                    if (mustPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_MANAGED_LIST;
                    }

                    // Redraws the time and buttons from the service. If the service was paused on
                    // this same list, blinking restarts so the paused look comes back after the
                    // swap.
                    refreshPlaybackUi();

                    // Sync UI if needed
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            // expandPlaylist also starts the refresh progress shown in the toolbar. The EXPANDED
            // branch below, or an ERROR_EXPANDING status, ends that progress.
            if ("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the LOADED branch, except that no save is requested here
                // and the refresh progress is ended afterwards.
                boolean mustPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist tempPlaylist = Radio100154_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If appropriate and possible, sync the playlists
                    syncPlaylist(playlist);

                    setupPlaylistAdapter();

                    if (mustPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_MANAGED_LIST;
                    }
                }

                // Progress stops even when the manager's current-playlist slot turned out to be
                // empty, so the refresh indicator cannot stay stuck.
                stopRefreshProgress();

                return;
            }

            if ("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status;

                // The STATUS extra names a PlaylistStatus constant, and valueOf throws for any
                // other text. Only ERROR_EXPANDING has an effect here, and that effect is ending
                // the refresh progress.
                status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;

                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    // Background pass that reconciles each track's audio cache entry with the files on storage and
    // with the service's playback state. It returns Boolean true when any entry changed, so that
    // onPostExecute redraws the list. doInBackground reads the outer activity's fields through the
    // activity field on a worker thread, so that field must be assigned before execute.
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio100154 activity;

        //
        // AsyncTask required methods
        //
        @Override
        protected final Object doInBackground(Object[] params) {
            // existenceChanged becomes the task result. It stays false when there is no playlist
            // or no bound cache service, in which case nothing is checked.
            boolean existenceChanged, allowCaching, allowDownloading;

            existenceChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                allowCaching = NetworkState.isStorageAvailable();
                allowDownloading = NetworkState.isAvailable();

                // Without an audio service, only the cache entries are checked.
                if (activity.audioService != null) {
                    // The service's current item counts as playing only when the service holds
                    // this playlist. Otherwise AudioItem.empty() is used for the comparison.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // onStop cancels the task, and the cancel flag is checked before every
                        // track so the loop ends early. Null items are skipped without touching
                        // the cache.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean audioItemIsPlaying = audioItem.isSameAs(playingAudioItem);

                        // Check cache status.
                        if (activity.audioCacheService.hasEntry(uri)) {
                            // An entry flagged downloaded whose file is gone, or whose storage is
                            // unavailable, is unflagged. An unflagged entry in DOWNLOADED state is
                            // flagged when its file exists and reset to NONE when it does not.
                            // With allowCaching false, every file counts as missing.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists;

                                // For example, with external storage unmounted, allowCaching is
                                // false, so fileExists is false and setDownloaded(uri, false) runs
                                // without looking at the disk.
                                fileExists = allowCaching && activity.cachedFileExists(cacheItem.fileName);

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    existenceChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists;

                                fileExists = allowCaching && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                existenceChanged = true;
                            }

                            // QUEUED entries start downloading when the network is available and
                            // the item is downloadable and not a live stream. PLAYING or STREAMING
                            // entries that are not the item the service is playing on this
                            // playlist are marked STOPPED.
                            CacheItem.CacheState state = cacheItem.state;

                            // Start queued downloads if downloading is allowed; mark stale playing entries as stopped.
                            if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else {
                                if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!(playingCurrentPlaylist && audioItemIsPlaying)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        existenceChanged = true;
                                    }
                                }
                            }
                        }

                        // Sync cache with audio service playback state.
                        if (playingCurrentPlaylist) {
                            // The entry for the item the service is playing takes the service's
                            // live state: STREAMING or PLAYING while playing, PAUSED while paused.
                            // A stopped service leaves the entry as it was.
                            if (audioItemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    existenceChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    existenceChanged = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // Without a bound audio service, only the two file-existence rules above are
                    // applied. No download is started and no playback state is synced.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        // Check cache status.
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists;

                                fileExists = allowCaching && activity.cachedFileExists(cacheItem.fileName);

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    existenceChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists;

                                fileExists = allowCaching && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                existenceChanged = true;
                            }
                        }
                    }
                }
            }

            return existenceChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean existenceChanged;

            // Runs on the UI thread. The Boolean from doInBackground is unboxed, and the list is
            // redrawn only when the task was not cancelled and some entry changed.
            existenceChanged = (Boolean) result;

            // Update UI if needed
            if (!isCancelled() && existenceChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
    //

    //
    // Types used to save information about the activity's UI state across activity instances.
    //

    // Values for the theme color and UI controls colors.
    int themeColor = -1;
    // Set by onToolbarSwatchReady when a swatch exists, and then painted as the background of the
    // controls area.
    private int swatchColor;

    // The track info dialog state.
    AudioItem pendingTrackInfoItem;
    // Lookup task for the track info dialog, paired with pendingTrackInfoItem. Both are set when a
    // lookup starts in onPrepareDialog and cleared when showTrackInfoDialog runs, when the
    // progress dialog is cancelled, or in onDestroy.
    TrackInfoTask trackInfoTask;
    // A uri equal to this value makes isNewTrackInfo false, so a live stream skips its network
    // lookup and shows empty info. It is saved and restored under the LastBad7Html key. Being
    // volatile makes writes visible across threads.
    volatile String lastBadHtml;

    // Set while the activity is being recreated for a configuration change.
    private boolean configChanging;
    //

    //
    // Private variables
    //
    // Request-related variables

    // Code to check with permission callbacks to see what we were trying to do.
    private int pendingPermissionType = -1;

    // Track index to pass to setRingtone after permissions request.
    private int pendingTrackIndex = -1;

    //
    // Flags to keep track of what services are enabled
    //
    // Whether the alarm sound, notification sound and ringtone context menu items are offered.
    private boolean alarmSoundEnabled = true, notificationSoundEnabled = true, ringtoneEnabled = true;

    // Whether the share context menu item is offered.
    private boolean shareEnabled = true;

    // If true, the share action is always shown in the toolbar.
    private boolean showShareAction = true;

    // Playlist is expandable, in which case Refresh option is available.
    private boolean playlistExpandable;

    // Whether the options menu shows the refresh action.
    private boolean needRefreshAction;

    // Whether we need to start refreshing progress when we can.
    private boolean startProgressWhenReady;

    // Player control views.
    private TextView currentTimeView;
    // View references are looked up lazily and some are set to null in onStop, so the next use
    // finds the views again after the activity returns.
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick flips titleVisible and shows or hides the time to match. Starting from false,
        // the first tick hides the time and sets true, and the next tick shows it and sets false
        // again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    //
    // Services
    //
    // The current AudioService instance
    private AudioService audioService;

    // Whether the audio service is bound.
    private boolean serviceBound = false;

    // Whether a bind to the audio service has been requested.
    private boolean bindingRequested = false;

    // The broadcast receiver that handles updates from the audio service.
    private AudioServiceReceiver audioServiceReceiver;

    // The broadcast receiver that handles updates from the setRingtone service.
    private SetRingtoneReceiver setRingtoneReceiver;

    // The broadcast receiver that handles updates from the playlist manager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The local broadcast manager used to register the receivers.
    private LocalBroadcastManager localBroadcastManager;

    // The audio cache service.
    private AudioCacheService audioCacheService;

    // The current playlist
    private Playlist playlist;

    // Cleared when the audio cache service disconnects.
    private CacheBinding playlistLoader;

    // The cache synchronization task.
    private CacheSyncTask cacheSyncTask;

    // The playlist list view and its layout manager.
    protected RecyclerView recyclerView;
    // Used to read the first fully visible row in savePlaybackState and to scroll back to it in
    // restoreScrollPosition.
    protected LinearLayoutManager layoutManager;

    //
    // UI items not restored by onCreate
    //
    // The toast we use for displaying messages
    private Toast toast = null;

    // Current alpha colors for UI controls
    private int primaryTextColor = -536870913, secondaryTextColor = -536870913;

    // The player type from the podcast preferences.
    private PlayerType playerMode = PlayerType.STREAM;
    //

    private static boolean enabled = true;

    //
    // Activity values needed to save and restore state
    //
    // The refresh menu item, which shows progress while the playlist expands.
    private MenuItem refreshMenuItem;

    // Toggled by the blink controller to show or hide the current time.
    private boolean titleVisible = false;

    // Handler used to post work to the UI thread.
    private final Handler handler = new Handler();

    // The text in the status bar (audio service state).
    private String statusText;

    // The display rotation when the activity was created.
    private int lastRotation = -1;

    // Checks whether the parent activity is reachable.
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // Track index requested by the launching intent, or -1. It is read only on first creation, so
    // rotating the screen does not replay it. It is consumed by whichever of onServiceConnected or
    // setupPlaylistAdapter first finds both a playlist and a service.
    private int autoPlayTrack = -1;
    // Set on first creation unless the activity was opened from the notification, and used when
    // autoPlayTrack is -1 to play track 0. Playback starts only if the service is stopped, or
    // paused on a different playlist.
    private boolean shouldAutoPlay;
    //

    //
    // The activity's update runnable, which updates the playback position once a second while playing.
    //
    private
    Runnable positionUpdater = new Runnable() {
        // Shows the service position and reschedules itself a second later for as long as the
        // service is playing, so it stops once playback pauses or stops. A position of -1 is shown
        // as 0:00. It reschedules through the seek bar when one exists, otherwise through the time
        // view.
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Execute this again a second from now
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Execute this again a second from now
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
    //

    //
    // The service connection for the AudioService
    //
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder exposes the service through its serviceReference. Once connected, the
        // controls are refreshed, and blinking resumes if the service is paused on this list.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder;

            binder = (ServiceBinder) iBinder;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Sync UI if needed
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Share the playlist with the service and auto-play if requested.
            if (playlist != null && audioService != null) {
                // An idle service with a null or empty playlist receives this activity's list. A
                // service already holding a matching list keeps its own instance, and both this
                // activity and the adapter switch to it so they share one current index and state.
                // A different non-empty list is left alone.
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_MANAGED_LIST;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    audioService.playerType = PLAYER_MANAGED_LIST;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(pl);
                    }
                }

                // Pending auto-play is consumed here. For example, a launch with AutoPlayTrack 2
                // and a stopped service calls playTrack(2), and both requests are then cleared
                // whether or not playback started.
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService field keeps its value until onDestroy
        // clears it.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    //

    //
    // The audio cache service connection
    //
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder;

            binder = (ServiceBinder) iBinder;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache file is selected before this tab's default cache database is preloaded.
            audioCacheService.selectCache("audio_cache.dat");

            // Preload the tab's default Cache database.
            audioCacheService.preloadCache("Radio100154_cache.dat");
        }

        // Drops the bound flag and playlistLoader. audioCacheService itself keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    //

    private boolean cacheServiceBound;

    /**
     * Applies the appropriate colors to the player controls.
     * @param backgroundColor The text color to use, or -1 to derive it from the toolbar theme.
     */
    private void applyThemeColors(int backgroundColor) {
        // With -1, the primary color comes from the toolbar theme's primary color when the theme
        // attribute resolves, and otherwise the previous primaryTextColor stays. Any other value
        // is used as the primary color directly. The secondary color is the toolbar theme's accent
        // color, falling back to the primary color. Only the primary color is applied to the play,
        // pause and stop icons and to the title and time text.
        int toolbarMode;

        // Set main text color
        if (backgroundColor == -1) {
            toolbarMode = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarMode != 0) {
                backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarMode));
                primaryTextColor = backgroundColor;
            }
        } else {
            primaryTextColor = backgroundColor;
        }

        // Set secondary text color
        secondaryTextColor = primaryTextColor;
        toolbarMode = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarMode != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarMode),
                    primaryTextColor);
        }

        // Set colors for main buttons/images
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Set colors for main text UI
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }

        // Stop button
        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
        {
            image
                    .setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a message to the user. For toasts.
     * @param message The message to display.
     */
    private void showToast(String message)
    {
        // Null or empty messages are ignored. A single Toast is created lazily with empty text and
        // reused, and its text is replaced on each call.
        if ((message != null) && (message.length() > 0)) {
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
     * Returns the analytics event name for this activity type.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Lower-cases "Radio" and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks whether the audio service is playing from this activity's playlist.
     *
     * @return True if the audio service and playlist are playing tracks from the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or the playlist is missing. Otherwise it depends on
        // Playlist.isSameAs between this activity's list and the service's list.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns the placelist order used by the app: SEQUENTIAL or SHUFFLE.
     * @return SEQUENTIAL or SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        // A stored PLAYLIST_MODE preference wins. Without one, the mode falls back to the
        // playlist's mode, then the service's mode, then SEQUENTIAL. A stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        String savedOrder = getSettings().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = (savedOrder != null) ? Playlist.ShuffleMode.valueOf(savedOrder) : null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else
            if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Returns the repeat mode used by the app, which is always OFF.
     * @return OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        // Playlists adopted in PlaylistManagerReceiver and expanded in expandPlaylist are given
        // this value.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the playlist order and displays a message if desired.
     * @param order The playlist order: SEQUENTIAL or SHUFFLE.
     * @param message The message to display if the method is called by the user (it's a toast).
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        // The service's playlist may be a separate object from this activity's playlist, so the
        // mode is written to both before it is persisted. commit writes the preference
        // synchronously before the toast is shown.
        SharedPreferences prefs;

        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist snapshot = (audioService != null) ? audioService.getPlaylist() : null;
        if (snapshot != null) {
            snapshot.shuffleMode = order;
        }

        prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the playlist repeat mode and displays a message if desired.
     * @param mode The repeat  mode: OFF, ONE_TRACK or ALL_TRACKS.
     * @param message The message to display if the method is called by the user (it's a toast).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Order: service, local playlist, then the REPEAT_MODE preference. Passing a null or empty
        // message skips the toast, which is how the options menu uses it.
        SharedPreferences prefs;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a dialog with OK and Cancel buttons.
     *
     * @param text The message to display.
     * @param listener The listener for responding to button clicks.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showPermissionRationale(String text,
                                         final DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both go to the same listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
        // instead, so callers reset their pending state in both places.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the play and pause buttons.
     *
     * @param playing True if the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is made visible. For example, playing true while the
        // service plays another playlist still shows play, because playingCurrentItem is false.
        boolean playingCurrentItem = playing && isPlayingCurrentPlaylist();

        // Toggle visibility of play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentItem) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentItem) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the preferences in effect for the app.
     * @return The shared preferences.
     */
    private SharedPreferences getSettings() {
        // A fixed, named, private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        // savePlaybackState uses getPreferences instead, which is the file belonging to this
        // activity class.
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the status bar text.
     * @param text The text to display.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so onSaveInstanceState still
        // saves the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Retrieves the label for this ringtone type.
     * @param ringtoneType The type requested.
     * @return The string label.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their labels. Any other value throws
        // IllegalArgumentException.
        int resourceId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    /**
     * Sets the podcast as the selected ringtone or alarm, if possible.
     * @param trackIndex The index in the playlist to set.
     * @param ringtoneType The type of ringtone (ringtone, alarm or notification).
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and telephony present when setting a ringtone. The first failed check shows
        // its toast. An invalid index leaves audioItem null, so the could-not-get-item toast is
        // shown. On success, SetRingtoneService receives the item, the playlist folder and the
        // ringtone type.
        boolean externalStorageMounted;

        externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Ringtones can't be set on devices without telephony.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns true if the device has telephony.
     * @return True if the device has telephony.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as telephony present. Only PHONE_TYPE_NONE gives
        // false.
        boolean result = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;

    }
    // Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
    // as not mounted.
    private static boolean isExternalStorageMounted() {
        String state;

        state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks whether a cached file exists in the audio cache.
     * @param filePath The cached file path.
     * @return True if the file exists.
     */
    private boolean cachedFileExists(String filePath) {
        // Returns false without touching the file system when the cache service is unbound or the
        // name is null or empty. Otherwise the cache service turns the stored name into a path,
        // which is checked on disk.
        return (audioCacheService != null) &&
                (filePath != null) &&
                (filePath.length() > 0) &&
                new File(audioCacheService.getCachedFilePath(filePath)).exists();
    }

    /**
     * Plays a track.
     * @param trackIndex The track to play.
     */
    private void playTrack(int trackIndex) {
        // Sets the playlist's current index first, then takes the item from the adapter. Without
        // an adapter, or for an index with no item, nothing is sent. Playback is requested by
        // starting the service with the TRACK_INDEX extra rather than by calling it directly.
        AudioItem audioItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_MANAGED_LIST;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // refreshPlaybackUi sets the title only when this reference is null, so clearing it
            // makes the now-playing text appear for the new track.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }

        }
    }

    /**
     * Syncs the player controls with the audio service.
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service plays this playlist. With a current track it shows the
        // time and, while playing, schedules positionUpdater a second later; each call schedules
        // another run. Without a track it shows 0:00.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {

            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition;

                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Execute this again a second from now
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the current time text for the slider in the player controls.
     * @param time The time as returned by TimeFormatter.
     */
    private void setCurrentTimeText(String time) {
        // Looks the view up lazily because onStop and recreation can leave the field null.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Requests permission to write to the settings store, displaying a dialog first.
     * @param resultCode The request type to resume once the permission is granted.
     * @param trackIndex The track index in the playlist.
     */
    private void requestWriteSettingsPermission(int resultCode, int trackIndex) {

        // The pending type and index are stored before the dialog, because the answer returns
        // through onActivityResult and not through this call.
        pendingPermissionType = resultCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;

                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings screen for this app.
                                // Its result reaches onActivityResult with
                                // REQUEST_PERMISSION_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears both pending fields so a later
                                // settings result does nothing.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Returns true if the app can write to the system settings. For Android versions prior to
     * Marshmallow, this will always be true.
     *
     * @return True on pre-6.0 devices and on 6.0+ devices where the user has granted this permission.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Acts on type-specific permission.
     *
     * @param ringtoneType 1 = RINGTONE, 2 = NOTIFICATION, 3 = ALARM.
     * @param trackIndex The index in the playlist for the action.
     */
    private void handleRingtoneRequest(int ringtoneType, int trackIndex) {
        // The ringtone code (1, 2 or 3) doubles as the permission request code, so
        // onRequestPermissionsResult can tell the sound type from requestCode. The track index
        // travels in pendingTrackIndex.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Can we write to external storage?
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says one should be; otherwise
            // the system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100154.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                       this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have the permission, so set the sound now.
            switch (ringtoneType) {
                case REQUEST_PERMISSION_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // When permission was already granted, the request finishes here, so the pending
            // fields are cleared now.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts expanding the playlist in the playlist manager.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.ixlevan.usakentucky.Radio100154.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio100154_PlaylistManager.class);

        // A playlist carrying only a name, source, modes and id is placed in the manager's static
        // slot before the service starts. The manager fills it from the resource arrays passed in
        // the extras, and the result comes back through PlaylistManagerReceiver.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio100154/radio_playlist_24";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio100154_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100154_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100154_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100154_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100154_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the download reload intent,
        // so all of them share one saved playlist.
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100154_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Progress starts after the service request. If the menu does not exist yet, it is
        // deferred until onCreateOptionsMenu.
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long age) {
        Intent intent;

        intent = new Intent("com.ixlevan.usakentucky.Radio100154.PlaylistManager.action.LOAD",
                null,
                this,
                Radio100154_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100154_playlist.json");
        // The manager's answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED
        // leads to expandPlaylist.
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.ixlevan.usakentucky.Radio100154.PlaylistManager.action.SAVE",
                null,
                this,
                Radio100154_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100154_playlist.json");
        // The manager saves whatever is in its static slot, so this activity's playlist is placed
        // there before the service starts.
        Radio100154_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current track and
     * playback state when the service is playing the same playlist.
     * @param newPlaylist The loaded or expanded playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Callers have already assigned the new list to the playlist field, so the equals test
        // compares the service's list with the new one. A service list that differs but matches by
        // isSameAs leads to resolving the current track. A service list that matches neither
        // returns early, and the service is not switched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {

                Playlist.prepare();
                if (!pl.equals(playlist)) {
                    if (!pl.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the service's list has no current index, or its current item differs from
                    // what the service reports, the track is looked up in the new list, first by
                    // item and then by uri. For example, a track at index 1 in the old list found
                    // at index 3 in the new one becomes current index 3.
                    int currentTrack = pl.getCurrentIndex();

                    // Resolve current track differences if possible.
                    if ((currentTrack == -1) || !AudioItem.areSame(pl.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is not found (-1) is never applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service state is copied whenever the service had a playlist. The service is
                // then given the new list whenever it is not null.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_MANAGED_LIST;
        }
    }


    /**
     * Updates the playlist listview.
     */
    private void setupPlaylistAdapter() {
        // Without the list view, nothing happens, including auto-play. The adapter is created
        // once; later calls only swap its playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio100154));
        } else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position.
        restoreScrollPosition();


        // Auto-play the requested track if the player is idle or on another playlist.
        if ((playlist != null) && (audioService != null)) {
            // Auto-play waits until both the playlist and the service exist. Otherwise
            // autoPlayTrack and shouldAutoPlay stay set for onServiceConnected to use.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so shouldAutoPlay needs no reset. Both auto-play branches
                // fall through to clear it.
                return;
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * Starts the refresh progress, or defers it until the refresh menu item exists.
     */
    private void startRefreshProgress() {
        // Expanding the refresh action view acts as the progress indicator. Without the menu item,
        // the request is only recorded.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    // Also cancels any deferred request, so a later onCreateOptionsMenu will not start progress
    // again.
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the position in the list so we can restore it.
     */
    private void savePlaybackState() {
        // Nothing is saved until the layout manager exists. NO_POSITION, which is returned when no
        // row is fully visible, is stored as 0.
        SharedPreferences prefs;
        int listIdx = 0;

        if (layoutManager != null) {
            listIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIdx == RecyclerView.NO_POSITION) {
                listIdx = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIdx);

                    // Save the playlist's playback state.
                    if (playlist != null) {
                        // playbackState.name() requires the playlist's playbackState to be set.
                        // The state is written together with the current index under the
                        // activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the last listview scroll position.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs;

        // A missing key gives row 0, so the first start shows the top of the list.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIdx;
            listIdx = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIdx);
            }
        }
    }


    /**
     * Saves the information needed in case of a recreate.
     * @param outState The state information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads, including the LastBad7Html
        // spelling. The dialog's scroll offset is read from the live view only while it is
        // showing; otherwise the last stored value is saved.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Re-expands or reloads an expandable playlist, depending on the playlist manager status.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed. Manager status EXPANDED re-expands from
        // resources, and SAVED reloads a copy up to one day old. Any other status leaves the list
        // as it is.
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();
        PlaylistStatus status;

        status = Radio100154_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Creates or recreates the UI.
     * @param savedInstanceState The saved state, or null on first creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        LinearLayout adLayout;
        WindowManager windowManager;

        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100154_activity_title);

        // Replace the music controls stub with the radio controls
        final ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the radio controls layout. setInflatedId(-1) is View.NO_ID, so
        // the inflated view keeps the id from its own layout.
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.radio_controls);
            stubControls.setInflatedId(-1);
            if (stubControls.inflate() == null){
                stubControls.setVisibility(View.GONE);
            }
        }

        // Set up the control buttons.
        if (playButton == null) {
            // Play, pause and stop all go to onClick, which tells them apart by view id.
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

        // The list view must exist in the layout, because it is dereferenced without a null check
        // here and in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the theme color if it hasn't been set yet.
        if (themeColor == -1) {
            themeColor = ColorUtils.getAccentColor(this);
        }

        // doRefresh becomes true when the track info dialog was showing or a lookup was pending.
        // It makes the playlist load below use age 0.
        boolean doRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            doRefresh = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                doRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved status text is pushed back into the title view, so the title survives
            // rotation without waiting for a broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        // Holds whether the activity was opened from the playback notification.
        boolean doAutoPlay = false;
        if (intent != null) {
            // Extras are read only on first creation. For example, a plain launch gives
            // autoPlayTrack -1 and shouldAutoPlay true, so track 0 plays once both the service and
            // the playlist are ready, provided the service is idle.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            doAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = ((savedInstanceState == null) && !doAutoPlay);

        // If the manager is not already busy, an expandable list is loaded through the manager and
        // any other list is built here directly. If the manager is busy, the pending broadcast
        // will deliver the list, and only the progress state is restored here.
        if (!Radio100154_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100154_track_types, R.array.Radio100154_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; if it can't be loaded, the playlist manager receiver expands it.
                long age;

                // Age 0 when track info was involved before recreation; one day otherwise.
                age = 0;
                if (!showingTrackInfo && !doRefresh) {
                    age = PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylist(age);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same name, modes and id that expandPlaylist uses, and the list is filled
                // right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio100154/radio_playlist_24";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Radio100154_track_files, R.array.Radio100154_track_titles,
                        R.array.Radio100154_track_descriptions, R.array.Radio100154_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                // Populate the list
                setupPlaylistAdapter();
            }

        } else {
            // The playlist manager is already loading or expanding the playlist.
            if (savedInstanceState == null) {
                // On recreation, these flags come from the saved state instead. Progress restarts
                // only while the manager is expanding.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100154_track_types, R.array.Radio100154_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100154_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set this activity to control the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad.
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember the display rotation.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display;

        // Records the current display rotation in lastRotation.
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default control colors.
        applyThemeColors(-1);
    }

    /**
     * Returns the activity type reported to analytics.
     *
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies the toolbar swatch color to the player controls.
     *
     * @param backgroundColorSwatch The swatch color, or -1 if none.
     * @param backgroundColor       The text color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColorSwatch,
                                        int backgroundColor) {
        // -1 means no swatch, in which case the controls keep their background. Text and icon
        // colors are reapplied either way.
        if (backgroundColorSwatch != -1) {
            swatchColor = backgroundColorSwatch;
            LinearLayout topArea = (LinearLayout) findViewById(R.id.music_controls);
            if (topArea != null) {
                topArea.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(backgroundColor);
    }

    /**
     * Returns this activity's title for analytics.
     *
     * @return The title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100154_activity_title);
    }

    /**
     * Handles the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cleans up resources as needed.
     */
    @Override
    public void onDestroy() {
        // Clean up threads
        if (trackInfoTask != null) {
            // cancel(true) allows the lookup thread to be interrupted. Clearing the fields stops
            // later code from finding the task or the item through them after destruction.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list and playback state.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs every time the activity leaves the foreground, so the list position survives even
        // if the process is killed later.
        savePlaybackState();

        // Returns configChanging to false after onRetainCustomNonConfigurationInstance set it.
        configChanging = false;
    }

    /**
     * Creates the toolbar options menu.
     *
     * @param menu The menu to create.
     * @return The superclass result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        // Share is forced to show as an action with its icon when showShareAction is set. Refresh
        // is kept only when needRefreshAction is set, and a deferred progress request is started
        // once its item exists.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make share always show if possible
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu with the flag false, and its result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles option selection. Items not handled here are passed on to the superclass.
     *
     * @param item The selected item.
     * @return true if handled; false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId;
        boolean result = false;

        itemId = item.getItemId();
        switch (itemId) {
            // Always answers with a no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
                
            case R.id.share:
                String listeningText;

                // With a current service track, the text is "listening to" plus the title,
                // followed by the item's uri when it is shareable. Otherwise the playlist's
                // current item is described through trackDescription. If the text is still empty,
                // the theme color's name is used.
                listeningText = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle;

                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else {
                    int trackId = -1;
                    if (playlist != null) {
                        trackId = playlist.getCurrentIndex();
                    }
                    if (trackId != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningText = trackDescription(audioItem);
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(sendIntent);

                result = true;
                break;
                
            // The list position is saved before the expansion replaces the adapter's list.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();


                result = true;
                break;
                
            // Sends the stop action when the service is bound. The item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Shuffle items leave result false, so the base class also receives the item after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Repeat items are handled here only with a playlist; without one they go to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Called when one of the buttons is tapped.
     *
     * @param view The tapped button.
     */
    @Override
    public void onClick(View view) {

        // Play hands this playlist to the service and plays its current index. Pause and stop are
        // sent as service actions. Previous and next go to the service only while it plays this
        // playlist; otherwise they move the local current index and redraw the list.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                String eventName;
                String activityName;

                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_MANAGED_LIST;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // For example, a playlist whose current index is 2 sends TRACK_INDEX 2. Without a
                // playlist, index 0 is sent.
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", PLAYER_MANAGED_LIST);
                startService(intent);

                eventName = getEventName();
                activityName = getActivityTitleForAnalytics();

            }
            return;
        } else
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            return;
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent;

                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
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
            return;
        }
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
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
            return;
        }
        // Any mode other than SEQUENTIAL counts as shuffled, so a click switches it back to
        // SEQUENTIAL.
        if (id == R.id.indicator_shuffle) {
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Each click moves the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // with a toast naming the new mode. Without a playlist, the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                 case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item id is the track index and the group id selects the action, matching how
        // onCreateItemContextMenu adds items. An id of -1 goes straight to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action and the item id is the track index, as set in
        // onCreateItemContextMenu.
        switch (item.getGroupId()) {
            // On 6.0 and later without write-settings access, that access is requested first, and
            // onActivityResult resumes through handleRingtoneRequest. A disabled flag still
            // consumes the item.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }

                result = true;
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }

                result = true;
                break;

            case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                    }
                }

                result = true;
                break;

            // Shares the long-pressed row, not the playing track, using trackDescription and the
            // same color-name fallback as the options menu.
            case 4 : // Share
                // Get the description and send an intent.
                if (shareEnabled) {
                    Intent sendIntent;

                    sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningText;

                            listeningText = trackDescription(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                result = true;
                break;

            // Only stores the item and shows the progress dialog. onPrepareDialog then starts the
            // actual lookup.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                result = true;
                break;

            // After the download completes, a pending intent plays this index through
            // AudioService. It carries the playlist id, the manager's action prefix, the title,
            // and a second pending intent that reloads the saved playlist. Non-downloadable items
            // and live streams are ignored.
            case 11: // Download for offline play
                AudioItem audioItem;

                audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            Intent downloadIntent, playTrackIntent;
                            PendingIntent downloadPendingIntent, playTrackPendingIntent;
                            int requestCodeBase;
                            String title;
                            Playlist currentPlaylist;

                            // Every pending intent gets a fresh request code from IdGenerator, so
                            // intents for different tracks stay separate instead of replacing one
                            // another.
                            requestCodeBase = IdGenerator.next();
                            currentPlaylist = playlist;
                            title = audioItem.title;

                            playTrackIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                            playTrackIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                            playTrackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", PLAYER_MANAGED_LIST);
                            if (currentPlaylist != null) {
                                playTrackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playTrackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100154_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                            }
                            // Reload the playlist when the track download is complete.
                            downloadIntent = Radio100154_PlaylistManager.createLoadIntent(this, "Radio100154_playlist.json");
                            downloadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), downloadIntent, 0);
                            playTrackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", downloadPendingIntent);

                            playTrackPendingIntent = PendingIntent.getService(this, requestCodeBase, playTrackIntent, 0);
                            if (playTrackPendingIntent != null) {
                                // A bound cache service starts the download directly. Otherwise
                                // the cache service is started with a DOWNLOAD intent carrying the
                                // same auto-play pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playTrackPendingIntent);
                                } else {
                                    Intent songIntent;

                                    songIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    songIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                    songIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                    songIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                    startService(songIntent);
                                }

                                String eventName = getEventName();
                                String activityName = getActivityTitleForAnalytics();


                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                result = true;
                break;

            // Plain download without auto-play. A bound cache service downloads directly and
            // leaves the switch early; an unbound one is started with a DOWNLOAD intent.
            case 12: // Download
                audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;

                            if (audioCacheService == null) {
                                intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.download(audioItem.uri);
                                result = true;
                                break;
                            }
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;

            // Cancelling a download needs the bound cache service. Without it, the item is
            // consumed with no effect.
            case 13: // Kill download
                audioItem = null;
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                result = true;
                break;

            // Groups 14 and 15 both start the row through playTrack.
            case 14: // Play alternate track
            case 15: // Play
                playTrack(index);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                result = true;
                break;

            // Pause and stop act only on the row that is the service's current track in this same
            // playlist; other rows are ignored.
            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_MANAGED_LIST;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                result = true;
                break;

            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_MANAGED_LIST;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                result = true;
                break;

            // For the playing row, playback stops and the downloaded byte progress resets to 0.
            // Other rows only have their progress reset, which needs the cache service. Both cases
            // need the audio service and a playlist.
            case 18: // Reset
                boolean refreshNeeded;

                refreshNeeded = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_MANAGED_LIST;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(index), 0);
                            }
                            refreshNeeded = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(index), 0);
                                refreshNeeded = true;
                            }
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                result = true;
                break;

            // Deletes the cached copy directly when the cache service is bound; otherwise the
            // cache service is started with a DELETE intent for the uri.
            case 19: // Delete local cached entry
                audioItem = null;
                 if (playlist != null) {
                     audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                         Intent intent;

                         if (audioCacheService == null) {
                             intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                             intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                         } else {
                             audioCacheService.deleteCached(audioItem.uri);
                             result = true;
                             break;
                         }
                         startService(intent);
                     }
                 }
                result = true;
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Starts playing the selected segment.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();

    }

    /**
     * Handles long taps on items in the recycler view.
     *
     * @param contextMenu The context menu.
     * @param index The selected index of the long tap.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Each item uses its action as the group id and the track index as the item id, the pair
        // that onContextItemSelected decodes. Null or invalid indexes add no items.
        int groupId = 6;

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        // Track info is offered only for a real item. Otherwise the menu just gets the generic
        // header.
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu item for ringtone.
        if (ringtoneEnabled && hasTelephony()) {
            // The ringtone item needs both the flag and telephony, matching the check in
            // startSetRingtone.
            groupId = 1;
            contextMenu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            // Add menu item for notification sound.
            groupId = 2;
            contextMenu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            // Add menu item for alarm sound.
            groupId = 3;
            contextMenu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            // Add menu item for share.
            groupId = 4;
            contextMenu.add(groupId, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // The player type is read on every start. The bind is skipped when already bound or when
        // an earlier bind is still pending, which onStop leaves in place if it had not connected.
        super.onStart();

        // Fetch the playback type
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !bindingRequested) {

            Intent intent;

            bindingRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // managed player type go with the bind intent.
            intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", PLAYER_MANAGED_LIST);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Create and register audio and set ringtone service receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            // Each receiver is registered only when its field is null. onStop unregisters it and
            // sets the field to null, so every start registers each one exactly once.
            intentFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100154.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line with a service that was already bound and kept playing while
        // the activity was stopped.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist in case the user restarts the app.
        if (playlistExpandable && !Radio100154_PlaylistManager.isSaving(this)) {
            // The playlist is saved only for expandable lists, and only when the manager is not
            // already saving.
            savePlaylist();
        }

        // Cancelling the cache sync task makes its loop stop at the next track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            // Both binding flags are reset only when the service was bound, so a bind still in
            // flight is not requested twice.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested =  false;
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

        // Dropped view references are looked up again on next use, and the refresh progress stops
        // because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the array of parent classes.
     *
     * @return The parent classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] returnValue;
        // The names come from the activity_000_classes string array resource.
        returnValue = getResources().getStringArray(R.array.activity_000_classes);

        return returnValue;
    }

    /**
     * Indicates whether this is a detail activity.
     *
     * @return Always false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Loads the content ad.
     */
    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded into the same content ad layout that onCreate uses.
        super.onDelayedAdLoad();
        LinearLayout adLayout;

        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the controls stub, the list and the ad area.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the ringtone type code from handleRingtoneRequest, and the track
        // comes from pendingTrackIndex. An empty results array means the request was interrupted,
        // so nothing is set.
        switch (requestCode) {
            case REQUEST_PERMISSION_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared after every result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen returns no grant result, so access is checked again. When it
        // is granted and a request is pending, handleRingtoneRequest continues with the storage
        // permission step.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS: {
                // Check if you have the permission to write settings.
                if (!canWriteSettings()) {
                    // Without access, the pending ringtone request is dropped.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                } else if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)){
                    handleRingtoneRequest(pendingPermissionType, pendingTrackIndex);
                }
            }
        }

        // The base class sees every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns whether the toolbar is enabled.
     *
     * @return Always true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This method sets the configChanging field to true to reflect that the activity will be
     * recreated to accommodate configuration changes.
     *
     * @return The superclass state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configChanging stays true until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Returns whether the parent activity is reachable.
     *
     * @return True if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Checks reachability of the parent activity through the shared static checker, passing
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    // Request code for the write-settings screen, matched in onActivityResult.
    private final static int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    // Codes 1 to 3 serve three roles: the ringtone type passed to handleRingtoneRequest, the
    // storage permission request code, and the pendingPermissionType value.
    private final static int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private final static int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_PERMISSION_RINGTONE = 1;

    void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The lookup is finished, so the pending item and the task are cleared before the UI work
        // is posted.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            // The lookup callback may not run on the UI thread, so the dialog work is posted to
            // the handler, which belongs to the thread that created the activity.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String detail;

                    // Clean up and dismiss the dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The result is treated as absent when it is null or is the very object
                    // returned by TrackInfo2.empty(). In that case only the title and description
                    // are shown.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                        trackInfoTitle = audioItem.title;
                        detail = "";
                    } else {
                        String eol;

                        eol = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        // For example, a track "Station" with song title "Song" becomes "Station",
                        // two line separators, then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += eol + eol + trackInfo.getSongTitle();
                        }

                        detail = "";
                        // A non-zero status shows online, and zero shows offline. Listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        detail += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        detail += eol;
                        detail += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        detail += eol;
                        detail += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        detail += eol;
                        detail += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        detail += eol;
                        detail += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoShoutcast = detail;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Show the dialog.
                    showingTrackInfo = true;
                    // A fresh dialog starts its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    // True for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml null,
    // any non-null uri counts as new.
    private boolean isNewTrackInfo(String url) {
        boolean result;

        result = (url != null) && !url.equals(lastBadHtml);
        return result;
    }

    private String trackDescription(AudioItem audioItem) {
        String trackDescription;

        // Builds "title (album, artist, year)", leaving out empty parts, and appends the uri when
        // it is shareable. For example, title "Evening", artist "Trio", no album or year gives
        // "Evening (Trio)". Without a title the uri alone is used; with neither, empty text goes
        // into the listening-to string.
        trackDescription = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            String description;
            boolean hasAlbum, hasArtist, hasYear;

            description = audioItem.title;
            hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
            hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
            hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                description += " (";
                if (hasAlbum) {
                    description += audioItem.album;
                    if (hasArtist) {
                        description += ", " + audioItem.artist;
                    }
                    if (hasYear) {
                        description += ", " + audioItem.year;
                    }
                } else if (hasArtist) {
                    description += audioItem.artist;
                    if (hasYear) {
                        description += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    description += audioItem.year;
                }
                description += ")";
            }
            if (audioItem.hasShareableUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            }
            trackDescription = description;
        } else
        if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            trackDescription = audioItem.uri;
        }

       // The result is always wrapped in the listening-to string, even when the description is
       // empty.
       return getString(R.string.listening_to, trackDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)

                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK or cancel clears showingTrackInfo, so the dialog is not restored
                            // after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog pd;

                pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                public final void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a lookup task exists. removeDialog
                        // drops the cached dialog, so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // The dialog content is refilled every time it is shown. Each optional section shows its
        // heading, divider and text only when its text is non-empty, and hides all three
        // otherwise.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track-has-no-title string.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :  getString(R.string.track_has_no_title));
                }

                View heading;
                View line;

                // Artist
                heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                line = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the stream detail lines built in showTrackInfoDialog. It is
                // empty for files and assets, so it is hidden for them.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                       textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Set scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so the new text is laid out first. ScrollView
                        // clamps offsets to its content, so scrolling earlier could land short.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem;

            // Starts the lookup for the pending item. A live stream with a new uri runs
            // StreamInfoTask; any other live stream shows empty info at once. An asset is read
            // through AssetInfoTask, and other items through RemoteInfoTask. Each task is stored
            // so that cancelling the progress dialog can stop it.
            audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {

                        pendingTrackInfoItem = audioItem;

                        StreamInfoTask.Listener taskListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                showTrackInfoDialog(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    }
                } else {
                    AssetFileDescriptor afd;

                    pendingTrackInfoItem = audioItem;

                    // Callback built from this activity and the item, passed to whichever asset or
                    // remote task runs.
                    TrackInfoCallback taskListener = new Radio100154$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        afd = null;
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filepath;

                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            filepath = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                filepath = folder + "/" + filepath;
                            }
                            afd = getAssets().openFd(filepath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the dialog
                            // shows the title and description with every metadata section hidden.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Clean up and dismiss the dialog.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Show the track info without metadata.
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog closes
                // and the text fields are cleared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                        // Clean up and dismiss the dialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = "";
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoShoutcast = "";
                        }
                    });
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
