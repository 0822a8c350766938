/*
 * Shows a radio playlist with play, pause and stop controls, and drives a bound AudioService
 * through intents and local broadcasts. The playlist is either built at once from resource arrays
 * or loaded or expanded by the Radio100161_PlaylistManager service; its result comes back as a
 * broadcast to PlaylistManagerReceiver, which swaps the playlist field, hands it to the service
 * and refreshes the RecyclerView. AudioServiceReceiver mirrors service state into the buttons,
 * seek bar, time and title views. onStart binds the service and registers the receivers, and
 * onStop undoes both, so broadcasts reach this screen only between those two calls. The context
 * menu drives ringtone setting behind permission prompts, sharing, cache downloads and a track
 * info dialog filled by background tasks.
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

public class Radio100161 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * -1 means the accent color has not been read yet; onCreate fills it from ColorUtils, and the
     * share actions use its color name as fallback text.
     */
    int accentColor = -1;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability audioActivityHelper = new AndromoActivity.ParentReachability();
    /**
     * Together with pendingTrackIndex, this holds a ringtone request while permission dialogs are
     * open; -1 means none. The values 1, 2 and 3 pick ringtone, notification and alarm, and double
     * as permission request codes.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences before any binding takes place.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
     * control bar.
     */
    private int toolbarColor;
    /**
     * Replaced by applyToolbarColor during onCreate, or later by onToolbarSwatchReady, before the
     * controls are tinted with it.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound and serviceBinding together stop onStart from binding twice; serviceBinding is
     * set before bindService and both are cleared in onStop only when a binding exists.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These five flags gate the context menu entries and the share action bar item; each starts
     * true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The trackInfo strings fill dialog 2 and are kept in the saved instance state, so the dialog
     * shows the same text after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with an item uri by hasNewHtml; when they match, a live stream's info is not
     * fetched again. Written from more than one thread, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched for dialog 3; non-null means a fetch is pending, and it
     * is saved under "GettingTrackInfo" so onCreate can resume it.
     */
    AudioItem pendingTrackItem;
    private boolean blinkVisible = false;
    /**
     * Built in the field initializer during construction, so it posts to the main thread;
     * background info callbacks use it to touch views.
     */
    private final Handler uiHandler = new Handler();
    int trackInfoScrollY;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private int screenRotation = -1;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle; it is saved and restored, and compared with the
     * no_track string before the title is blanked.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to expand the refresh action made before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    private boolean playlistExpandable;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch; -1 means none, and it wins
     * over autoPlayOnStart.
     */
    private int autoPlayTrackIndex = -1;
    boolean showingTrackInfo;
    /**
     * True only on a fresh launch not opened from a notification; cleared after the first
     * auto-play attempt.
     */
    private boolean autoPlayOnStart;
    private CacheBinding cacheConnectionHolder;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The list shown here; it may be replaced by the service's own instance when both describe the
     * same playlist, so index and state changes are then shared.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    /**
     * On connect, keeps the cache service, selects the shared "audio_cache.dat" cache and preloads
     * this screen's own cache file; on disconnect, clears the flag and the holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder carries a reference to the service; get() may return null, which the
            // cache code guards with audioCacheService != null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100161_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Runs when the playback service binding completes: refreshes the controls, then merges this
     * playlist with the service's and starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Called first so buttons and time reflect the service before the playlist is
            // reconciled.
            syncPlaybackUi();

            // The service may already be paused on this playlist, so the blinking time display is
            // resumed here rather than waiting for a state broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist takes this one; auto play is switched off so it does
                // not start a track by itself on receipt.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending auto-play runs only once: the flags are cleared after use, so a later
                // rebind does not restart playback. An explicit track index wins over auto-play
                // from the first track. As in refreshPlaylistView, a track starts only when the
                // service is stopped, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected void onToolbarSwatchReady(int vibrant, int primaryTextColor) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(primaryTextColor);
    }

    /**
     * Each run flips the current time view between visible and invisible, giving the blink seen
     * while paused; started on Paused and stopped by clearBlinkIfShown.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reschedules itself every 1000 ms only while the service is
     * playing, so the loop ends on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(formatTime(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Mirrors service broadcasts into the controls; onStart registers it for state, position,
     * now-playing text and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays a playlist isSameAs this one, so
            // playback started from another screen leaves these controls alone.
            if (!isPlayingPlaylist())
                return;
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the service must send a valid
                // state name in this extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        clearBlinkIfShown();
                        // The title is blanked only if it shows something other than no_track; for
                        // example statusText "Song A" becomes "", while a null statusText or
                        // no_track is left as it is.
                        String expected = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(expected))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        clearBlinkIfShown();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // syncPlaybackUi restarts the one-second progress loop that stopped when
                        // playback last paused or stopped.
                        syncPlaybackUi();
                        updateControlButtons(true);
                        clearBlinkIfShown();
                        break;
                    }
                    case Paused: {
                        updateControlButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    }
                    default:
                        break;
                }
                // Every row is redrawn so the playing, paused or stopped indicator in each row
                // follows the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(formatTime(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(newPosition));
                }

            }
            else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    final String expected = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(expected))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; an error without text leaves the
                // current title showing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results of the playlist manager service: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, since afterwards the comparison would be
                // against the new list; the service is updated only if it has no playlist or plays
                // the old one.
                final boolean updateServicePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || (audioService.getPlaylist().isSameAs(playlist)));

                // Read before the swap too: with no saved preference getPlaylistMode falls back to
                // playlist.shuffleMode, which must still be the old list's mode.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100161_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF on every playlist that arrives here, whatever mode it
                    // was saved with.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist();
                    refreshPlaylistView();
                    // The loaded list is written back through savePlaylistFile; the expanded
                    // branch below does not save here.
                    savePlaylistFile();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays
                // through the manager's expand action.
                expandPlaylist();
            }
            else if ("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateServicePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || (audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio100161_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist();
                    refreshPlaylistView();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops in both cases.
                hideRefreshAction();
            }
            else if ("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown name; only ERROR_EXPANDING has any effect,
                    // stopping the spinner.
                    status = PlaylistStatus.valueOf(statusName);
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

        /**
         * Carries the service's playing item over into the newly received playlist and then hands
         * that playlist to the service; returns early if either side is missing.
         */
        private void applyLoadedPlaylist() {
            Radio100161 activity = Radio100161.this;
            if (activity.audioService == null)
                return;
            if (activity.playlist == null)
                return;
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // equals false but isSameAs true means the same playlist with its items reordered;
                // a wholly different playlist returns here and leaves the service untouched.
                if (!servicePlaylist.equals(activity.playlist)) {
                    // The two playlists have differing content
                    if (!servicePlaylist.isSameAs(activity.playlist))
                        return;
                    // The playlists are logically the same, but items may have moved
                    // Find the new index of the item that was playing, and set that in this object as the current index
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // When the service index is -1 or points at a different item, the playing item
                    // is searched in the new list, first with indexOf and then by uri; e.g. an
                    // item at 2 that moved to 5 yields 5.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), activity.audioService.getCurrentItem())) {
                        AudioItem oldItem = activity.audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = activity.playlist.indexOf(oldItem);
                            if (newIndex == -1)
                                newIndex = activity.playlist.indexOfUri(oldItem.uri);
                        } else
                            newIndex = -1;
                    }
                    if (activity.playlist.isValidIndex(newIndex))
                        activity.playlist.setCurrentIndex(newIndex);
                }
                // Copied so rows in the new list show the service's current playing state.
                activity.playlist.playbackState = activity.audioService.getState();
            }
            // Reached when the service had no playlist, or the two lists are equal or the same;
            // the new one becomes the service's playlist.
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.playerType = 3;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array of class names used by the base activity to work out the parent screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Checks that the cached file of a cache entry exists
    private boolean hasFile(String fileName) {
        // A null service or an empty file name gives false without touching the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each cache entry of the playlist with the files on disk and
     * the playback state; returns whether anything changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100161 host;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // When isOnWifi is false, every downloaded entry counts as missing its file and is
                // marked not downloaded.
                boolean isOnWifi = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isAvailable();

                if (host.audioService != null) {

                    boolean playlistIsPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and playlistIsPlaying is false, so the current-item branch further down is
                    // skipped.
                    AudioItem currentItem = playlistIsPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();

                    // Handles streamable, downloaded and pinned files, and updates the
                    // playing/streaming status from the playback state
                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (host.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                                // A downloaded flag whose file is gone is cleared; a DOWNLOADED
                                // state without the flag gets the flag if the file exists,
                                // otherwise its state falls back to NONE.
                                if (cacheItem.downloaded) {
                                    // Make sure file exists
                                    boolean hasFile = isOnWifi && host.hasFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure file exists
                                    boolean hasFile = isOnWifi && host.hasFile(cacheItem.fileName);
                                    if (hasFile)
                                        host.audioCacheService.setDownloaded(uri, true);
                                    else
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    needsUpdate = true;
                                }
                                // Uses the state read before the updates above; queued entries
                                // start downloading when online, unless the item is not
                                // downloadable or is a live stream.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        host.audioCacheService.download(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentItem)) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current item's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    CacheItem.CacheState state = host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    host.audioCacheService.setStatus(uri, state);
                                    needsUpdate = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service isn't running!  Just sync files and downloads
                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (host.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // Make sure file exists
                                    boolean hasFile = isOnWifi && host.hasFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure file exists
                                    boolean hasFile = isOnWifi && host.hasFile(cacheItem.fileName);
                                    if (hasFile)
                                        host.audioCacheService.setDownloaded(uri, true);
                                    else
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is an autoboxed Boolean; a cancelled task changes nothing on
            // screen.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled() && hasChanged) {
                if (host.playlistView != null) {
                    RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds share text for an item: "Song (A, Alb, 1999)" with all metadata, "Song (Alb)" with
     * album only, "Song" with none; a shareable uri follows after a space. Without a title the uri
     * alone is used, and a null item gives an empty name.
     */
    private String buildDisplayTitle(AudioItem item) {
        String s = "";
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
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", ";
                            s += album;
                        }
                        if (hasYear) {
                            s += ", ";
                            s += year;
                        }
                    } else {
                        if (hasAlbum) {
                            s += album;
                            if (hasYear) {
                                s += ", ";
                                s += year;
                            }
                        } else if (hasYear)
                            s += year;
                    }
                    s += ')';
                } else
                    s = title;
                if (item.hasShareableUri())
                    s = (s.length() > 0 ? s + " " : s) + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    s = item.uri;
            }
        }
        // Every result, even an empty name, is wrapped in the listening_to format string.
        return getString(R.string.listening_to, s);
    }

    /**
     * Asks the manager service to write the playlist to "Radio100161_playlist.json"; the list is
     * handed over through the static setter before the service starts, so it is in place when the
     * save runs.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100161.PlaylistManager.action.SAVE", null, this, Radio100161_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100161_playlist.json");
        Radio100161_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a load of the saved playlist file; onCreate passes 0 when a track info dialog is
     * showing or pending and one day otherwise, and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100161.PlaylistManager.action.LOAD", null, this, Radio100161_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100161_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private static String formatTime(int timeMillis) {
        return TimeFormatter.format(timeMillis);
    }

    /**
     * One Toast is created and reused, so a new message replaces the one on screen; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The shuffle and repeat preferences live in this shared file rather than in the activity's
     * own preferences.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins; without one, the current playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
    }

    private void saveListPosition() {
        int topIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so restoreListPosition
            // scrolls to the top.
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
                topIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        // Playback state and current index are saved alongside the scroll position
                        // when a playlist exists; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this one; most control updates
     * hinge on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from Android M; earlier versions
        // always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having telephony, so the ringtone entries stay
        // available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        sendListenEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu groups carry the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and item ids carry the playlist position; onContextItemSelected decodes both.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the position holds an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // Ringtone is offered only on devices with telephony; setRingtoneFromItem rejects it
            // otherwise as well.
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the request, then asks for storage permission if needed, using type as the request
     * code so onRequestPermissionsResult can map it back; when permission is already held it sets
     * the sound at once and clears the request.
     */
    private void startSetRingtone(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the request waits on the confirm dialog; OK asks for
                // the permission, while Cancel or dismissing clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio100161.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, storage mounted, playlist present, valid item, not a live stream and
     * telephony for ringtones; each failure shows a toast and stops. Otherwise SetRingtoneService
     * receives the item, playlist folder and sound type.
     */
    private void setRingtoneFromItem(int position, int type) {
        AudioItem item = null;
        if (isStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Both buttons share one listener, so it tells OK from Cancel by the which argument; the
     * cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100161_activity_title);

        // The control bar is inflated before the button lookups below, which would otherwise find
        // nothing.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if( stub != null  )
        {
            stub.setLayoutResource( R.layout.radio_controls );
            // With -1 (View.NO_ID) the inflated view keeps the id given in its own layout.
            stub.setInflatedId( -1 );
            View inflated = stub.inflate();
            if ( inflated == null )
                stub.setVisibility( View.GONE );
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // No null check here: audio_main must contain the recycler view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorUtils.getAccentColor(this);

        boolean trackInfoPending;
        boolean restoring = savedInstanceState != null;
        // A restored instance reopens track info when the dialog was showing or a fetch was
        // pending.
        if (restoring) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play track is read only on fresh creation, so a rotation does not restart
            // playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // While the manager is busy, no new load is started; on first creation the refresh flags
        // come from the resources, and the spinner shows if an expansion is running.
        if (Radio100161_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Radio100161_track_types, R.array.Radio100161_track_files);
            if (Radio100161_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            // A playlist that needs no expansion is built straight from the resource arrays and
            // shown at once; otherwise the saved file is loaded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100161_track_types, R.array.Radio100161_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100161/radio_playlist_31";
                expander = expander.addTracks(this, R.array.Radio100161_track_files,
                    R.array.Radio100161_track_titles,
                    R.array.Radio100161_track_descriptions,
                    R.array.Radio100161_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            } else {
                needsRefresh = true;
                boolean ignoreSaved = (showingTrackInfo || trackInfoPending);
                // One day is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is passed when track info
                // is involved.
                long maxAgeMillisecs = ignoreSaved ? 0 : (1 * 24 * 60 * 60 * 1000); // One day
                startPlaylistLoad(maxAgeMillisecs);
            }
        }

        // Set up the hardware volume controls to work with the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            screenRotation = display.getRotation();

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Takes the given text color, or the theme's primary color when -1, then derives the accent
     * and tints the play, pause and stop icons and the title and time texts with SRC_IN.
     */
    private void applyToolbarColor(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With -1 passed and no toolbar theme, the earlier field value is kept.
            if (styleId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                this.toolbarTextColor = toolbarTextColor;
            }
        }
        else
            this.toolbarTextColor = toolbarTextColor;
        toolbarAccentColor = this.toolbarTextColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), this.toolbarTextColor);
        }
        final PorterDuff.Mode colorMode = PorterDuff.Mode.SRC_IN;
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.toolbarTextColor, colorMode);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.toolbarTextColor, colorMode);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.toolbarTextColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(this.toolbarTextColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.toolbarTextColor, colorMode);
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; in
     * every other case the play button shows instead.
     */
    private void updateControlButtons(boolean playing) {
        final boolean visible = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an expander with name, source, modes and id but no tracks, and passes the resource
     * array ids so the manager fills in the tracks; the local playlist shadows the field, which
     * stays unchanged until the expanded broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100161.PlaylistManager.action.EXPAND", null, Radio100161.this.getApplicationContext(), Radio100161_PlaylistManager.class);

        // Create a Playlist and pass it to the service
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio100161.this);
        expander.name = "Radio100161/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Playlist playlist = expander.build();
        Radio100161_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100161_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100161_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100161_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100161_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100161_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays expanded until hideRefreshAction runs on the expanded or error
        // broadcast, or in onStop.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.ContextMenuListener)this, playlist, R.layout.audio_list_row_radio100161);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Start any pending automatic playback
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Before the menu exists, the request is only remembered in refreshSpinning for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 a progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3 so
                        // it is created afresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                TextView descriptionView = showTrackInfoSection(R.id.description_heading, R.id.description_line,
                    R.id.description_text, trackInfoDescription);
                // The scroll is restored only when a description section is shown, and is posted
                // so it runs after layout.
                if (descriptionView != null) {
                    // Restore the previous scroll position of the track info
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri is not lastBadHtml gets its info fetched; otherwise
                    // empty info is shown without any request.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.Listener callback = new Radio100161$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback callback = new Radio100161$16(this, item);
                // Assets are opened under the playlist folder; folder "music" and uri "a.mp3" give
                // "music/a.mp3", and an empty or null folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                            uiHandler.post(new Radio100161$17(this, item));
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a runnable is posted instead of starting any fetch.
            if (uiHandler != null)
                uiHandler.post(new Radio100161$18(this));
        }
    }

    // Shows or hides one section of the track info dialog; returns the text view if the section is shown
    private TextView showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Relies on trackInfoView being set; onPrepareDialog calls this only after checking it.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (textView != null) {
            if (hasText)
                textView.setText(text);
            textView.setVisibility(visibility);
        }
        return hasText ? textView : null;
    }

    /**
     * May be called from a task callback, so only the task fields are cleared here and all view
     * work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by identity; any other info adds the song
                    // title and a block of listener and bitrate stats.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        String trackDescription = info.getSongTitle();
                        if (trackDescription.length() > 0)
                            trackInfoTitle = item.title + newline + newline + trackDescription;
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // A null uri gives false, as does the uri last stored in lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request and, on OK, opens the system write settings screen for this package with
     * request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The grant is checked again on return; when granted, startSetRingtone continues
                // and may still ask for storage permission.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                        startSetRingtone(pendingRequestType, pendingTrackIndex);
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the types given in startSetRingtone; an empty grant
            // array means the request was cancelled.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including unknown
        // codes.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return audioActivityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100161_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String sendListenEvent() {
        // Builds the analytics event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then saves it as PLAYLIST_MODE; a null or empty message shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies the mode to the service and to this playlist and stores REPEAT_MODE; loaded or
     * expanded playlists are still reset to OFF.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the field
        // keeps its last value but is not saved.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void  onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On returning, an expandable playlist is refreshed according to the manager's stored status:
     * EXPANDED expands again, SAVED reloads with one day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100161_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = (1 * 24 * 60 * 60 * 1000); // One day
                startPlaylistLoad(maxAgeMillisecs);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds the playback service with player type 3 and registers the three receivers; each
     * receiver is created only when null, so repeated starts never register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100161.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio100161_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound; serviceBinding is cleared with it so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cleared so the next start looks the views up again; a null trackTitleView also makes
        // syncPlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                startService(intent);

                sendListenEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the local index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getPlaylistMode reports.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist; the title is refreshed only when
     * trackTitleView is null, which playTrack and onStop force.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                }
                else {
                    setTimeText("0:00");
                }
                // The progress loop starts one second later and only while playing and with a time
                // view present.
                if (audioService.isPlaying())
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);

            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the index first, takes the item from the adapter, then asks the service to play that
     * position; nothing is sent without both an item and a service.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            Intent intent;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null; // Force GUI to get the current track name from audioService
            // If the service is not bound yet, binding runs and onServiceConnected syncs the
            // controls later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlaybackUi();
        }
    }

    private void  setTimeText(String text)
    {
        // Looked up lazily because the view lives in the control bar and may be missing.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so it can be saved and restored.
        statusText = title;
         if (trackTitleView == null)
             trackTitleView = (TextView)findViewById(R.id.track_title);
         if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void clearBlinkIfShown() {
        // Stops the blink and forces the time visible, since the blink may have left it invisible.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text plus a shareable uri, then the
                // playlist's current item, then the accent color name; "no_track" text is not
                // shared.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0) {
                        String no_track = getString(R.string.no_track);
                        if (!name.equals(no_track))
                            message = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }

                } else {
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (currentIndex != -1)
                        message = buildDisplayTitle(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                sendListenEvent();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // The shuffle items leave isHandled false, so the base class also sees them.
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;

            case R.id.goto_current_track:
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
        }
        return (isHandled || super.onOptionsItemSelected(item));
    }

    /**
     * Decodes the group as the action and the item id as the playlist position; groups 1 to 6 come
     * from onCreateItemContextMenu, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids are the playlist positions; id -1 means that no
        // item is selected in the playlist.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need system write settings; without them the
            // request waits on requestWriteSettingsPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        startSetRingtone(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        startSetRingtone(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        startSetRingtone(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // Shares the item's display title; a missing playlist or item shows a toast and
                // nothing is sent.
                if (shareMenuEnabled) {
                    String message = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = buildDisplayTitle(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Dialog 3 reads pendingTrackItem in onPrepareDialog to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                // Download (autoplay when finished)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two ids come from IdGenerator so the play and load PendingIntents get
                        // distinct request codes and are not merged with each other.
                        final int requestCode = IdGenerator.next();
                        int trackIndex = position;
                        Playlist playlistObject = playlist;
                        String trackTitle = audioItem.title;

                        Intent playTrack = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                        playTrack.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                        playTrack.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if (playlistObject != null)
                            playTrack.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", playlistObject.id);
                        playTrack.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100161_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playTrack.putExtra("com.ixlevan.usakentucky.extra.TITLE", trackTitle);

                        Intent loadPlaylist = Radio100161_PlaylistManager.createLoadIntent(Radio100161.this, "Radio100161_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
                        playTrack.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent pinIntent = PendingIntent.getService(this, requestCode, playTrack, 0);

                        // The download runs with autoplay; when it finishes, the play intent
                        // starts this track through the service.
                        if (pinIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, pinIntent);
                            else {
                                Intent download = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                download.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pinIntent);
                                startService(download);
                            }
                            sendListenEvent();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, through the bound cache service or else a
                        // DOWNLOAD intent.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else {
                            Intent download = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(position);
                sendListenEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
                // Pause and stop act only when the service plays this playlist and the position is
                // its current track.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stops playback if this is the playing track, then resets the cached progress bytes
            // to 0; the rows are redrawn only when something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean sync = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgressBytes(playlist.getUri(position), 0);
                        sync = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgressBytes(playlist.getUri(position), 0);
                        sync = true;
                    }
                    if (sync) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or else a DELETE intent to the
            // cache service.
            case 19:  // Remove Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.uri);
                        else {
                            Intent delIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                            startService(delIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
