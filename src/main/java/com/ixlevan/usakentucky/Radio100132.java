/*
 * Runs a radio playlist screen: it builds or loads a list of stream tracks, shows it in a
 * RecyclerView, and drives playback by sending intents to a bound AudioService and sharing one
 * Playlist object with it. onStart binds the service and registers local broadcast receivers. The
 * service connection reconciles the activity's playlist with the one the service holds and may
 * start auto-play. From then on the receivers keep the title, elapsed time, seek bar and
 * play/pause buttons in step with the service's state and position broadcasts, and onStop unbinds
 * and unregisters. Expandable playlists go through a playlist manager service that loads, expands
 * and saves a JSON file and answers by broadcast. Context menu actions cover track info dialogs,
 * setting sounds behind permission checks, sharing and cache operations.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is the click listener for the player buttons and the playlist adapter's item-click
 * and context-menu listener, so taps, long presses and button presses all come back into the
 * methods below that talk to the bound audio service.
 */
public class Radio100132 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * One checker is shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachabilityChecker =
            new AndromoActivity.ParentReachability();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers. It must be set before onStart runs, which the activity lifecycle guarantees.
     */
    private LocalBroadcastManager broadcastManager;

    // player type passed to the audio service
    private static final int PLAYER_TYPE_RADIO = 3;

    // UI components
    protected RecyclerView recyclerView;
    /**
     * Read by saveListPosition and driven by restoreListPosition, so the first fully visible row
     * is kept across visits and refreshes.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The player buttons are looked up in onCreate and again lazily in updatePlayControls. Every
     * use checks for null because the inflated controls layout may not contain each id.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only when a Stopped state broadcast arrives, and reset to null in onStop. While it
     * is null, position updates change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, which is what
     * makes updatePlaybackUi write the now-playing title again, since it only does so while this
     * field is null.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setTimeText. The blink timer hides and shows it while playback is
     * paused, and progressUpdater posts itself on it when there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * Set only when the options menu is built with the refresh action kept. While it is null,
     * startRefreshSpinner records the request in startProgressWhenActionReady instead of expanding
     * the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decided in onCreate from the track resource arrays and carried across recreation. onRestart
     * and onStop reload or save the playlist file only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can restore it. Several branches compare it with the no_track string to
     * keep that message on screen.
     */
    private String statusText;

    // track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo fields are filled by showTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog, which hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated each time onCreateDialog builds the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same list, so index and state changes made by the service show in this
     * screen's list.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from the notification. The service connection
     * or updateList, whichever first finds both a playlist and a service, starts track 0 under the
     * start rule and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers that the refresh spinner should run once the menu item exists. onCreateOptionsMenu
     * checks it, and it is saved with the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh action; it is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onCreate uses it to drop the one-day file age limit when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. It must be set before showDialog opens the
     * progress dialog, because onPrepareDialog reads it to choose and start a task. showTrackInfo
     * and the cancel handler clear it.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * shouldFetchHtml refuses a uri equal to this value. It is carried across recreation, and
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved. onCreate fills it from the theme, and the share actions name this
     * color when they have no other text.
     */
    int accentColor = -1;

    /**
     * Set by onServiceConnected and cleared in onDestroy. Every use first checks for null, because
     * the connection arrives asynchronously some time after bindService.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceBinding
     * marks a bind already requested, so onStart does not bind a second time. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * A non-null receiver is one that is registered. onStart creates and registers each only when
     * it is null, and onStop unregisters each and sets it back to null, so the two calls stay
     * paired.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Custom colors
    private int toolbarColor;
    /**
     * Color for the player bar's text and button tints. applyToolbarColors replaces this default
     * with a value from the theme or from the swatch callback.
     */
    private int textColor = 0xdfffffff;
    /**
     * Derived from textColor in applyToolbarColors, using the toolbar theme's accent when a
     * toolbar theme is set.
     */
    private int toolbarAccentColor = 0xdfffffff;

    // context menu options
    private boolean ringtoneEnabled = true;
    /**
     * The enabled flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again. The ringtone entry additionally needs a phone
     * radio.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the toolbar; when it is false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean shareMenuVisible = true;

    /**
     * The current phase of the blink. Each tick shows the time when it is true and hides it when
     * false, then flips it.
     */
    private boolean blinkState = false;
    /**
     * Blinks the elapsed time while playback is paused. Every state other than Paused stops it and
     * sets the time view back to VISIBLE, so the text is never left hidden after the blink ends.
     */
    private final BlinkController blinkTimer
        = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view may not be looked up yet when a tick fires; a tick without it does
            // nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ?
                        View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks, as
     * in showTrackInfo, run on the UI thread where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Refreshes the seek bar and time text from the service, then posts itself again one second
     * later while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists; without a seek bar the
                        // branch below posts it on the time view.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding callback for the audio service. It keeps the service instance, refreshes the player
     * bar, reconciles the two playlists and only then considers auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            // The binder carries a reference to the service object; the result is checked for null
            // below before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // refresh the UI to reflect the current state of the service
            updatePlaybackUi();

            // Resume the blink when the service is already paused on this playlist, since it may
            // have paused before this activity started listening for state broadcasts.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState()
                    == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconcile playlists: adopt the service's copy when it holds the same list, or give
            // the service this list when it has none, in both cases without starting playback.
            if ((playlist != null) && (audioService != null)) {

                // get the playlist that is currently loaded by the service
                // (may be zero length)
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none. A non-empty one that is a
                // different list is left in the service untouched.
                if ((loadedPlaylist != null)
                        && (loadedPlaylist.size() != 0)) {

                    // Sharing one object means the track index and playback state written by the
                    // service are the ones the adapter draws.
                    if (playlist.isSameAs(loadedPlaylist)) {

                        // use the playlist from the service in this activity
                        playlist = loadedPlaylist;

                        // Marks the service as the radio player and turns its auto-play off, so
                        // playback from here begins only through playTrack.
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter
                                = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }

                else {
                    // the service does not have a playlist to use,
                    // give it our playlist but don't start playback
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Computed after the possible setPlaylist above, so it is true whenever the
                // service now holds this list.
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // An explicit track wins over plain auto-play. It plays only if the service is
                // stopped, or paused on a different list, so a station already playing or paused
                // here is not restarted. For example, AutoPlayTrack 2 while paused on another list
                // gives playTrack(2). Both flags are cleared and the method returns, so track 0 is
                // not started as well.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // The same start rule as above, for track 0; the flag is cleared even when nothing
                // is started.
                if (autoPlayOnStart) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the flag makes playTrack bind again on its next call.
            serviceBound = false;
        }
    };

    // audio cache
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects, together with cacheBound.
     */
    private CacheBinding cachePlaybackSource;
    private boolean cacheBound;

    /**
     * Cache service callback: once connected, it selects the shared audio cache file and preloads
     * this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            audioCacheService
                    = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.preloadCache("Radio100132_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cachePlaybackSource = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * playback started from another screen never changes this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must hold an exact PlaybackState name, because PlaybackState.valueOf
            // throws for a missing or unknown name.
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is loading: show its text, switch to the pause button, stop any
                    // blink and reset the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        // stop blinking the position
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Reset position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up here, on the first Stopped broadcast, and then
                    // reset together with the time text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayControls(false);

                        // stop blinking the position
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear the title unless it currently shows the no_track message, which
                        // stays visible after stopping.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // A full refresh also restarts the one-second progress loop while the
                        // service is playing.
                        updatePlaybackUi();

                        updatePlayControls(true);

                        // stop blinking the position
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the time; the next state
                    // change stops the blink.
                    case Paused:
                        updatePlayControls(false);
                        // blink the position
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraw every row so the marker for the current track follows the new state.
                final RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent and is formatted by TimeFormatter
                // for the time text; the seek bar is moved only when it has been looked up.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra(
                            "com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty or missing text becomes the no_track message. A real text is blanked
                // while the service is stopped unless no_track is already shown; for example, text
                // "Song" arriving while stopped with an empty status sets the title to "".
                String title = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // display the error message
                final String msgStr = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                // Errors replace the title; a broadcast without a message leaves the title
                // unchanged.
                if (msgStr != null) {
                    setTrackTitle(msgStr);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Follows the playlist manager service: a loaded or expanded playlist replaces the activity's
     * list and is passed to the audio service, a not-loaded answer starts an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // update the activity playlist from the loaded playlist

                boolean copyToService = true;
                // Decided before the playlist is replaced: the copy happens only when the service
                // exists and either holds no playlist or holds one matching the current list, so
                // another screen's playlist in the service is kept.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    copyToService = false;
                }

                // The loaded list gets the OFF repeat default and the saved shuffle mode, whatever
                // the file held.
                final Playlist.RepeatMode repeatMode
                        = playlistRepeatDefault();
                final Playlist.ShuffleMode shuffleMode
                        = getPlaylistMode();

                // The manager hands its result over through a static field rather than in the
                // broadcast; null means there is nothing to apply.
                final Playlist loadedPlaylist
                        = Radio100132_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new list to the service, carrying over its current track where
                    // the service already plays the same list.
                    syncServicePlaylist(playlist);

                    // update our activity list from the newly loaded
                    // playlist
                    updateList();
                    // Writes the list back through the manager, which first stores it as the
                    // manager's loaded playlist.
                    savePlaylistToFile();

                    // copy it to the service
                    if (copyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // update the player widget play state
                    updatePlaybackUi();

                    // As in onServiceConnected, resume the blink if the service is paused on this
                    // list.
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // start playlist expansion
                expandPlaylist();
            }

            else if ("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // The same replacement as for a loaded list, except the list is not saved here,
                // because the expand request asked the manager to save after expanding. The
                // spinner stops even when no list came back.
                boolean copyToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    copyToService = false;
                }

                final Playlist.RepeatMode repeatMode
                        = playlistRepeatDefault();
                final Playlist.ShuffleMode shuffleMode
                        = getPlaylistMode();

                final Playlist loadedPlaylist
                        = Radio100132_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // update our activity list
                    updateList();

                    // copy it to the service
                    if (copyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // stop playlist expansion progress indicator
                stopRefreshSpinner();
            }

            else if (!"com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // get the status value
                final String statusName = intent.getStringExtra(
                        "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                // ERROR_EXPANDING is the only status acted on; it ends the spinner started by
                // expandPlaylist. PlaylistStatus.valueOf throws for a status name it does not
                // know.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            // stop playlist expansion progress indicator
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that checks the audio cache entry of every playlist item against files on
     * storage and against the current player state, returning whether any entry changed so the
     * list can be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, because every step reads the activity through this field.
         */
        Radio100132 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // doInBackground returns a Boolean in every path, so the cast holds; a cancelled task
            // never touches the adapter.
            final boolean dirty = ((Boolean)result).booleanValue();
            if (!isCancelled() && dirty && (this.activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter
                        = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(final Object[] params) {

            // Nothing to check without both a playlist and a cache service; false means no redraw.
            if ((this.activity.playlist == null)
                    || (this.activity.audioCacheService == null)) {
                if (this.activity.playlist != null) {
                    final AudioCacheService audioCacheService
                            = this.activity.audioCacheService;
                }
                return false;
            }

            boolean dirty = false;

            // Storage and network state are sampled once for the whole pass, not per item.
            final boolean sdCardMounted = NetworkState.isStorageAvailable();
            final boolean networkAvailable = NetworkState.isAvailable();

            if (this.activity.audioService != null) {

                // The active item is only meaningful when the service holds this playlist;
                // otherwise items are compared with AudioItem.empty().
                boolean playlistLoadedInAudioService
                        = this.activity.playlist.isSameAs(
                        this.activity.audioService.getPlaylist());
                final AudioItem activeItem
                        = playlistLoadedInAudioService
                        ? this.activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                final int numItems = this.activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    // Checked for each item, so a cancel from onStop ends a long pass promptly.
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item
                            = this.activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    CacheItem ci;

                    final String itemUri = item.uri;

                    boolean itemIsActive = item.isSameAs(activeItem);

                    boolean exists
                            = this.activity.audioCacheService.hasEntry(
                            itemUri);
                    if (exists) {

                        ci = this.activity.audioCacheService.getCacheItem(
                                itemUri);

                        // The entry says downloaded but the file cannot be found, or storage is
                        // not mounted: clear the flag so the item counts as not cached.
                        if (ci.downloaded) {
                            // local file

                            final boolean fileExists
                                    = sdCardMounted
                                    && (this.activity.audioCacheService
                                    != null)
                                    && (ci.fileName != null)
                                    && (ci.fileName.length() > 0)
                                    && new File(this.activity.audioCacheService
                                    .getCachedFilePath(ci.fileName))
                                    .exists();
                            if (!fileExists) {

                                this.activity.audioCacheService.setDownloaded(
                                        itemUri, false);
                                dirty = true;
                            }
                        }

                        else {
                            // The entry's state is DOWNLOADED but the flag is off: set the flag
                            // when the file is present, otherwise reset the state to NONE. Either
                            // way the entry changed.
                            if (ci.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                final boolean fileExists
                                        = sdCardMounted
                                        && (this.activity.audioCacheService
                                        != null)
                                        && (ci.fileName != null)
                                        && (ci.fileName.length() > 0)
                                        && new File(
                                        this.activity.audioCacheService
                                                .getCachedFilePath(ci.fileName))
                                        .exists();
                                if (fileExists) {

                                    // recreate missing entry in audio cache
                                    this.activity.audioCacheService
                                            .setDownloaded(
                                                    itemUri, true);
                                }

                                else {

                                    this.activity.audioCacheService
                                            .setStatus(
                                                    itemUri,
                                                    CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }
                        }

                        final CacheItem.CacheState cacheState
                                = ci.state;
                        // A queued entry starts downloading only while the network is up, and only
                        // for downloadable items that are not live streams.
                        if (networkAvailable
                                && (cacheState
                                == CacheItem.CacheState.QUEUED)) {
                            // begin downloading this queued item

                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(
                                            item.uri);
                                }
                            }
                        }

                        else if ((cacheState
                                == CacheItem.CacheState.PLAYING)
                                || (cacheState
                                == CacheItem.CacheState.STREAMING)) {

                            // An entry marked PLAYING or STREAMING is set to STOPPED unless it is
                            // the item the service is on in this playlist.
                            if (!playlistLoadedInAudioService
                                    || !itemIsActive) {
                                // this item is marked as playing/streaming
                                // but it is not the active item

                                // set the status to STOPPED

                                this.activity.audioCacheService.setStatus(
                                        itemUri,
                                        CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                    }

                    // The active item's entry mirrors the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused. When the player is stopped, continue skips
                    // both the status write and the dirty flag.
                    if (playlistLoadedInAudioService && itemIsActive) {

                        // mark the active item with the player's state

                        final CacheItem.CacheState status;

                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            } else {
                                status = CacheItem.CacheState.PLAYING;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            status = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        this.activity.audioCacheService.setStatus(
                                itemUri,
                                status);
                        dirty = true;
                    }
                }
            }
            else {

                // are there any items in the cache that belong to the
                // playlist?

                final int numItems = this.activity.playlist.size();
                // Without a service only the file checks run; queued downloads and playing states
                // are left as they are.
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String itemUri = item.uri;

                    if (this.activity.audioCacheService.hasEntry(itemUri)) {
                        final CacheItem ci
                                = this.activity.audioCacheService.getCacheItem(
                                itemUri);

                        if (ci.downloaded) {
                            // local file

                            final boolean fileExists
                                    = sdCardMounted
                                    && (this.activity.audioCacheService
                                    != null)
                                    && (ci.fileName != null)
                                    && (ci.fileName.length() > 0)
                                    && new File(this.activity.audioCacheService
                                    .getCachedFilePath(ci.fileName))
                                    .exists();

                            if (!fileExists) {

                                this.activity.audioCacheService.setDownloaded(
                                        itemUri, false);
                                dirty = true;
                            }
                        }

                        else if (ci.state
                                == CacheItem.CacheState.DOWNLOADED) {
                            final boolean fileExists
                                    = sdCardMounted
                                    && (this.activity.audioCacheService
                                    != null)
                                    && (ci.fileName != null)
                                    && (ci.fileName.length() > 0)
                                    && new File(this.activity.audioCacheService
                                    .getCachedFilePath(ci.fileName))
                                    .exists();

                            if (fileExists) {
                                // recreate missing entry in audio cache
                                this.activity.audioCacheService.setDownloaded(
                                        itemUri, true);
                            }
                            else {
                                this.activity.audioCacheService.setStatus(
                                        itemUri, CacheItem.CacheState.NONE);
                            }

                            dirty = true;
                        }
                    }
                }
            }

            // True when any entry was changed, which tells onPostExecute to redraw the list.
            return Boolean.valueOf(dirty);
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Sets up the controls and the list, restores saved state, decides on auto-play, then either
     * builds the playlist from resources or asks the playlist manager to load it. The service
     * itself is bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100132_activity_title);

        // The stub is switched to the radio controls layout; NO_ID as the inflated id leaves the
        // id given in that layout on the inflated root.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // The layout must contain the recycler view, which is used here without a null check. A
        // fixed size lets the list skip relayout when only row contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved from the theme only while it is still -1.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // True when the info dialog was showing or a fetch was pending at save time; both cases
        // reload the playlist with a maximum age of 0 instead of one day.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            // Each key read here matches one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, so it counts as a track info
            // request.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch, so recreating the screen,
            // for example on rotation, does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // For example, a first launch from the launcher sets it to true, while a launch from the
        // notification or any recreation sets it to false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is not busy, decide now how the playlist is obtained; otherwise keep
        // the saved flags and wait for the manager's broadcast.
        if (!Radio100132_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100132_track_types,
                    R.array.Radio100132_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved JSON file with a maximum age of 86400000 ms, that is 24 × 60 × 60
                // × 1000, one day, or 0 while track info is showing or requested. The result comes
                // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, using the
                // class name as its id as expandPlaylist does, and shown at once.
                final Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100132/radio_playlist_2";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio100132_track_files,
                        R.array.Radio100132_track_titles,
                        R.array.Radio100132_track_descriptions,
                        R.array.Radio100132_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateList();
            }
        } else {
            // The manager is already loading or expanding: only a fresh launch recomputes the
            // flags, and the spinner is shown if an expansion is under way.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100132_track_types,
                        R.array.Radio100132_track_files);
            }
            if (Radio100132_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Loads the ad again into the same container when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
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
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100132_activity_title);
    }

    /**
     * A fixed type label reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable(){
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * A dominantColor of -1 leaves the toolbar color and the controls' background unchanged. The
     * text color is passed on as given, and -1 there means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int textColor) {

        if ( dominantColor != -1 ) {
            toolbarColor = dominantColor;
            final LinearLayout musicControlsView
                    = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Receives the result of an info task. The pending fields are cleared at once so a new request
     * can start. The dialog work is posted to the handler so it runs on the UI thread whichever
     * thread calls this; it closes the progress dialog, fills the trackInfo fields and opens the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // remove the progress dialog
                    removeDialog(MENU_DIALOG_TRACK_INFO_ID + 1);

                    // A null result or the shared empty TrackInfo2 instance, compared by identity,
                    // means the lookup failed, so only the item's own title is shown.
                    if (trackInfo2
                            == null
                            || (trackInfo2 == TrackInfo2.empty())) {

                        // couldn't get the track info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    else {

                        // got the track info
                        final String endl
                                = System.getProperty("line.separator");

                        // A song title goes under the item title after a blank line: for example,
                        // "Station" and "Song" give "Station", an empty line, then "Song", using
                        // the platform line separator.
                        if (trackInfo2.getSongTitle().length() > 0) {
                            trackInfoTitle
                                    = item.title + endl + endl
                                    + trackInfo2.getSongTitle();
                        } else {
                            trackInfoTitle
                                    = item.title;
                        }

                        final StringBuilder infoBuilder = new StringBuilder();
                        // A nonzero status reads as online and zero as offline. Listener counts
                        // and bitrate follow, one per line, with no separator after the last.
                        infoBuilder.append(getString(
                                (trackInfo2.status
                                        != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                .append(endl);

                        infoBuilder.append(
                                getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf(
                                                trackInfo2.currentListeners),
                                        Integer.valueOf(
                                                trackInfo2.uniqueListeners))).append(
                                endl);

                        infoBuilder.append(getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(trackInfo2.peakListeners)))
                                .append(endl);

                        infoBuilder.append(getString(
                                R.string.metadata_max_listeners,
                                Integer.valueOf(
                                        trackInfo2.maxListeners)))
                                .append(endl);

                        infoBuilder.append(getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(
                                        trackInfo2.bitrate)));

                        trackInfoShoutcast = infoBuilder.toString();
                    }

                    // Stream info has no artist, album or year, so those sections are emptied and
                    // hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New content starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MENU_DIALOG_TRACK_INFO_ID);

                    shouldFetchHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the request, then applies it at once if storage permission is held; otherwise it asks
     * for the permission, first explaining when the platform says a rationale is due. The context
     * menu group id doubles as the permission request code, so onRequestPermissionsResult can tell
     * the three sound types apart.
     */
    private void requestRingtonePermission(final int ringtoneType,
                                           final int itemIndex) {

        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously, then
                // request the permission if the user accepts.

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                // OK and Cancel share this listener. Only the positive button
                                // requests the permission; any other choice drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio100132.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission already held: map the menu group to a RingtoneManager type, start the job
            // and clear the pending values.
            switch (ringtoneType) {
                case CONTEXT_MENU_GROUP_RINGTONE_ITEM:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_ITEM:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND_ITEM:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The request code is the menu group passed by requestRingtonePermission, and a grant starts
     * the job for the stored item index. The pending values are cleared afterwards in every case:
     * granted, denied or an unrelated code passed to the base activity.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE_ITEM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_ITEM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND_ITEM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * False for a null uri or one equal to lastBadHtml; any other uri may be fetched.
     */
    private boolean shouldFetchHtml(final String uri) {

        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the share text for an item. An item without a title falls back to its uri alone, and
     * a null item or one with neither gives an empty detail string, which is still passed to
     * listening_to.
     */
    private String buildNowPlayingText(final AudioItem item) {

        String infoText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                // The year field is joined as the last of the three details.
                final String publisher = item.year;
                final boolean hasArtist
                        = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum
                        = ((album != null) && (album.length() > 0));
                final boolean hasPublisher
                        = ((publisher != null)
                        && (publisher.length() > 0));
                // The details are joined in parentheses. For example, title "Song", artist "A", no
                // album and year "1999" give "Song (A, 1999)". A shareable uri is appended after a
                // space.
                if (hasArtist || hasAlbum || hasPublisher) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasPublisher) {
                            title += ", " + publisher;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasPublisher) {
                            title += ", " + publisher;
                        }
                    } else if (hasPublisher) {
                        title += publisher;
                    }
                    title += ")";
                }

                // A shareable uri is added after a space even when no details were added, so title
                // "Song" becomes "Song " followed by the uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                infoText = title;
            } else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    infoText = item.uri;
                }
            }
        }

        // The built text is the argument of the listening_to format string.
        return getString(R.string.listening_to, infoText);
    }

    /**
     * Explains the need, then opens the system screen that lets this package modify system
     * settings. Its result arrives in onActivityResult under request code 50, which resumes the
     * request with the stored type and index.
     */
    private void requestWriteSettingsPermission( final int ringtoneType,
                                                 final int itemIndex) {

        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app, so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse(
                                        "package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened above. If writing is now allowed and a
     * request is still pending, the flow continues to the storage permission step; if not, the
     * pending request is dropped. Every result then goes to the base activity.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1)
                            && (pendingItemIndex != -1)) {
                        requestRingtonePermission(
                                pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back goes to the cancel listener.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener onClick,
                                         final DialogInterface.OnCancelListener onCancel) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * -1 means no pending request. This type and the index below carry the user's choice across
     * the permission dialogs and the settings screen.
     */
    private int pendingRingtoneType = -1;

    private int pendingItemIndex = -1;

    /**
     * Read from the preferences in onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Shows the pause button only when the argument is true and the service is on this playlist,
     * and the play button otherwise; for example, true while the service holds another list still
     * shows play.
     */
    private void updatePlayControls(final boolean isPlaying) {

        final boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, then stores its
     * name under PLAYLIST_MODE, the key getPlaylistMode reads first; commit writes synchronously.
     * A null or empty message shows no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode,
                                 final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist audioServicePlaylist
                = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode through the service and on the activity's list, stores its name under
     * REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Copies the given playlist to the audio service, keeping the service's
     * current track selected if the service already plays that playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no playlist, the
        // list is passed on as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds exactly the activity's current list object, no index
                // needs carrying over. Otherwise, a service list that is a different playlist
                // makes this method return without passing the new one.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Use the service's index if it still points at the item being played;
                    // otherwise find that item in the new list, first as an object and then by
                    // uri. For example, a service on index 3 whose item is at index 5 in the
                    // reloaded list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, or is out of range leaves the new list's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the adapter draws it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * The toast is created lazily with empty text and then reused; null or empty messages are
     * ignored.
     */
    private void showToast(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio100132.this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
     * and a phone radio when the type is a ringtone. Each failure shows its own toast; success
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromPlaylist(final int itemIndex,
                                         final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!isPhoneAvailable()
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the text color (-1 means from the toolbar theme, and the current color is kept when no
     * toolbar theme is set), derives the accent color, then tints the play, pause and stop buttons
     * and colors the title and time text.
     */
    private void applyToolbarColors(final int textColor) {

        // if no text color was given, take it from the toolbar theme
        if (textColor == -1) {
            final int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            // if a toolbar color scheme has not been set, leave the colors
            // set in XML
            if (themeId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.textColor = textColor;
        }

        // Without a toolbar theme, the accent simply equals the text color.
        this.toolbarAccentColor = this.textColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor
                    = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.textColor);
        }

        // The views are looked up fresh because this runs from onCreate and from the swatch
        // callback, possibly before the fields are filled.
        final ImageView playButton
                = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton
                = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView
                = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }

        final TextView timeCurrentView
                = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }

        final ImageView stopButton
                = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives recreation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds the analytics event name from the lowercase activity type.
     *
     * @return event
     */
    private static String getEventName() {
        // Gives "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Builds the toolbar menu. The share action is forced into the toolbar or removed, and the
     * refresh action is kept only when needRefreshAction is set, starting the spinner now if one
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays, write it to
     * Radio100132_playlist.json and save it afterwards; the answer arrives as a PLAYLIST_EXPANDED
     * or error broadcast. The spinner starts at once.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio100132_PlaylistManager.class);

        final Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.name = "Radio100132/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The expander, with its name, id and modes but no tracks added, is stored as the
        // manager's loaded playlist before the service is started.
        Radio100132_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100132_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100132_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100132_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100132_track_types);

        // specify the file where the expanded playlist should be written
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100132_playlist.json");

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Spins the refresh action when the menu item exists; otherwise it records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Creates the two dialogs this screen shows through showDialog: the track info dialog, and
     * under the next id the indeterminate progress dialog shown while info is fetched. Other ids
     * go to the base activity.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case MENU_DIALOG_TRACK_INFO_ID:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio100132.this)
                        .setTitle(
                                R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Cancelling with back cancels the running task and removes the dialog, so the next
            // request creates a fresh one and onPrepareDialog starts a new fetch.
            case MENU_DIALOG_TRACK_INFO_ID + 1:
                final ProgressDialog pdialog
                        = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(
                                            MENU_DIALOG_TRACK_INFO_ID + 1);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // track info dialog; the progress dialog uses the next id
    private static final int MENU_DIALOG_TRACK_INFO_ID = 2;

    /**
     * Cancels any info fetch so its callback shows no dialogs after the activity is gone, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items; everything else, including the two shuffle items, also goes
     * to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // This screen answers with the no_current_track toast and does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first so restoreListPosition can return to it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text comes from, in order: the service's now-playing text and shareable
            // uri; the playlist's current item; finally the accent color's name inside
            // listening_to. The no_track message is not shared.
            case R.id.share: {
                String infoText = "";
                if ((audioService != null)
                        && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            infoText
                                    = getString(R.string.listening_to, title);
                        }
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (infoText.length() > 0) {
                            infoText += " ";
                        }
                        infoText += currentItem.uri;
                    }
                }

                else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    infoText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (infoText.length() == 0) {
                    infoText = getString(R.string.listening_to,
                            ColorUtils
                                    .getColorName(Radio100132.this,
                                            accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, infoText);
                startActivity(intent);

                handled = true;
                break;
            }
            // Stop goes through the service's stop action as an intent rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle choices update the mode but leave handled false, so the base activity
            // also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat choices are applied, and reported as handled, only when a playlist
            // exists.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }


    /**
     * Runs each time a dialog is shown. For the info dialog it fills each section from the
     * trackInfo fields; for the progress dialog it starts the fetch for pendingItem, or closes
     * itself when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MENU_DIALOG_TRACK_INFO_ID:
                // The view is filled only while the dialog is meant to be visible.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView tv = (TextView)trackInfoView
                                .findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty title shows the track_has_no_title text.
                            tv.setText(((trackInfoTitle != null)
                                    && (trackInfoTitle.length() > 0))
                                    ? trackInfoTitle
                                    : getString(
                                    R.string.track_has_no_title));
                        }

                        final View heading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        final View line = trackInfoView.findViewById(
                                R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(
                                R.id.artist_text);
                        // Each optional section shows its heading, divider line and text together,
                        // or hides all three.
                        if ((trackInfoArtist != null)
                                && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(
                                        View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(
                                        View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(
                                        View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(
                                        View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(
                                        View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(
                                        View.GONE);
                            }
                        }

                        final View albumHeading = trackInfoView.findViewById(
                                R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(
                                R.id.album_line);
                        tv = (TextView)(trackInfoView.findViewById(
                                R.id.album_text));
                        if ((trackInfoAlbum != null)
                                && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(
                                        View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(
                                        View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(
                                        View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(
                                        View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(
                                        View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(
                                        View.GONE);
                            }
                        }

                        final View yearHeading = trackInfoView.findViewById(
                                R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(
                                R.id.year_line);
                        tv = (TextView)(trackInfoView.findViewById(
                                R.id.year_text));
                        if ((trackInfoYear != null)
                                && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(
                                        View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(
                                        View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(
                                        View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(
                                        View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(
                                        View.GONE);
                            }
                        }

                        final View shoutcastHeading = trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(
                                R.id.shoutcast_line);
                        tv = (TextView)(trackInfoView.findViewById(
                                R.id.shoutcast_text));
                        if ((trackInfoShoutcast != null)
                                && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(
                                        View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(
                                        View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(
                                        View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(
                                        View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(
                                        View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(
                                        View.GONE);
                            }
                        }

                        final View descriptionHeading = trackInfoView.findViewById(
                                R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(
                                R.id.description_line);
                        tv = (TextView)(trackInfoView.findViewById(
                                R.id.description_text));
                        if ((trackInfoDescription != null)
                                && (trackInfoDescription.length() > 0)) {

                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(
                                        View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(
                                        View.VISIBLE);

                                // The saved scroll offset is applied by posting, so the scroll
                                // runs after the pending layout pass.
                                final ScrollView scrollView
                                        = (ScrollView)trackInfoView
                                        .findViewById(
                                                R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0,
                                                    trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(
                                        View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(
                                        View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(
                                        View.GONE);
                            }
                        }
                    }

                }
                break;
            case MENU_DIALOG_TRACK_INFO_ID + 1:
                // Chooses how to fetch: live streams use StreamInfoTask unless shouldFetchHtml
                // refuses the uri, assets use AssetInfoTask on a descriptor from the app's assets,
                // and other tracks use RemoteInfoTask. Each result ends in showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {

                        if (shouldFetchHtml(item.uri)) {

                            // get stream information in a background
                            // thread in order to not tie up the GUI

                            pendingItem = item;
                            final StreamInfoTask.Listener listener
                                    = new StreamInfoTask.Listener() {

                                @Override
                                public void onResolved(final TrackInfo2 trackInfo) {

                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            final StreamInfoTask streamInfoTask
                                    = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            // A refused uri shows the dialog with only the item's own title.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }

                    else {

                        // audio track

                        pendingItem = item;
                        final TrackInfoCallback listener = new Radio100132$16(this, item);

                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                // Assets live under the playlist folder: folder "music" and uri
                                // "a.mp3" open "music/a.mp3". An empty or missing folder leaves
                                // the uri as the path.
                                String path = item.uri;
                                // assets are stored inside the playlist folder
                                final String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    path = folderPath + "/" + path;
                                }

                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (final IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    final Runnable showNoInfo = new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    };

                                    handler.post(showNoInfo);
                                }
                            }
                        }
                        else {

                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }

                    break;
                }

                // No pending item, as after a cancel: close the progress dialog on the next pass
                // of the message loop.
                if (handler != null) {
                    final Runnable hideProgress = new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(MENU_DIALOG_TRACK_INFO_ID + 1);
                        }
                    };

                    handler.post(hideProgress);
                }
                break;
        }
    }

    /**
     * The preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences that store the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.ixlevan.usakentucky.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The repeat mode given to every loaded or expanded playlist.
     */
    private Playlist.RepeatMode playlistRepeatDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The saved preference comes first, then the activity's list, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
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
     * Attaches the adapter the first time and afterwards swaps its playlist, restores the scroll,
     * then runs the same auto-play rule as onServiceConnected. Whichever of the two first finds
     * both a playlist and a connected service starts playback.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100132));
        } else {
            final PlaylistAdapter adapter
                    = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play request there is nothing more to do.
                if (!autoPlayOnStart) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the saved first row, or 0 when none is stored.
     */
    private void restoreListPosition() {

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * state and current index in the activity preferences; commit writes synchronously.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and cleared on the next pause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Called to inflate the list item context menu
     * @param menu - the context menu that is being built
     * @param position - the position of the item in the list
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The item id of each entry is the row position and the group id is the action, which is
        // how onContextItemSelected recovers both.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO_ITEM, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; without one it is left out.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE_ITEM, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_ITEM,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND_ITEM,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_ITEM,
                        position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for the context menu actions. The three sound ids also serve as permission request
     * codes and must stay distinct from the write-settings code 50.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE_ITEM = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_ITEM = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND_ITEM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO_ITEM = 6;

    /**
     * Cache and playback group ids handled in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_ITEM = 11;
    private static final int CONTEXT_MENU_GROUP_STREAM_ITEM = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_CACHING_ITEM = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_MUSIC_ITEM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_RADIO_ITEM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_MUSIC_ITEM = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_MUSIC_ITEM = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_ITEM = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_ITEM = 19;

    /**
     * The item id is the playlist index and the group id the action; -1 or an unknown group falls
     * through to the base activity.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            boolean processed = true;

            final int group = item.getGroupId();
            switch (group) {
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO_ITEM:
                    // request track info and display a progress dialog
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(MENU_DIALOG_TRACK_INFO_ID + 1);
                        }
                    }
                    break;

                // The write-settings grant is checked first; storage permission follows in
                // requestRingtonePermission, either at once or after the settings screen returns.
                case CONTEXT_MENU_GROUP_RINGTONE_ITEM:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE_ITEM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE_ITEM, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_ITEM:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_ITEM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_ITEM, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND_ITEM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM_SOUND_ITEM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND_ITEM, index);
                        }
                    }
                    break;

                // An item yields buildNowPlayingText, and an empty result falls back to the accent
                // color's name. Errors show a toast and start no activity.
                case CONTEXT_MENU_GROUP_SHARE_ITEM:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                final String infoText = buildNowPlayingText(audioItem);
                                String shareText = infoText.length() == 0
                                        ? getString(R.string.listening_to,
                                        ColorUtils.getColorName(this, accentColor))
                                        : infoText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {

                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download with auto-play, only for downloadable items that are not live streams:
                // a play intent for this index and playlist, carrying a pending intent that
                // reloads the playlist file, is wrapped in a pending intent and handed to the
                // cache service, directly if bound or through a DOWNLOAD intent.
                case CONTEXT_MENU_GROUP_CACHE_ITEM:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep these pending intents
                                // from matching earlier ones, which the platform would otherwise
                                // hand back with their old extras.
                                final int playRequestCode
                                        = IdGenerator.next();
                                final Playlist previousPlaylist = playlist;

                                String title;
                                title = audioItem.title;
                                final Intent playIntent = new Intent(
                                        "com.ixlevan.usakentucky.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra(
                                        "com.ixlevan.usakentucky.extra.TRACK_INDEX",
                                        index);
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                                        PLAYER_TYPE_RADIO);
                                if (previousPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID",
                                            previousPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio100132_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE",
                                            title);
                                }
                                final Intent intent = Radio100132_PlaylistManager
                                        .createLoadIntent(this, "Radio100132_playlist.json");
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                intent, 0));

                                final PendingIntent autoPlayIntent
                                        = PendingIntent.getService(this,
                                        playRequestCode,
                                        playIntent, 0);
                                if (autoPlayIntent != null) {

                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(
                                                audioItem.uri,
                                                false,
                                                true,
                                                autoPlayIntent);

                                    }
                                    else {
                                        final Intent cacheIntent = new Intent(
                                                "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra(
                                                "com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);

                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download only, with auto-play turned off.
                case CONTEXT_MENU_GROUP_STREAM_ITEM:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    final Intent cacheIntent
                                            = new Intent(
                                            "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.ixlevan.usakentucky.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY",
                                            false);

                                    startService(cacheIntent);
                                }

                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case CONTEXT_MENU_GROUP_STOP_CACHING_ITEM:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY_MUSIC_ITEM:
                case CONTEXT_MENU_GROUP_PLAY_RADIO_ITEM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this playlist and the index is
                // its current track; other rows are ignored.
                case CONTEXT_MENU_GROUP_PAUSE_MUSIC_ITEM:
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && playlist.isCurrentIndex(index)) {

                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            final Intent intent
                                    = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP_MUSIC_ITEM:
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && playlist.isCurrentIndex(index)) {

                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            final Intent intent
                                    = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // When the cache service is bound, resets the item's downloaded progress to 0
                // bytes, stopping playback first if it is the current track on this playlist, then
                // redraws the list.
                case CONTEXT_MENU_GROUP_CLEAR_ITEM:
                    if ((audioService != null) && (playlist != null)) {

                        boolean playlistChanged = false;

                        if (isPlayingThisPlaylist()
                                && playlist.isCurrentIndex(index)) {

                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);

                            // stop playback
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(
                                        playlist.getUri(index),
                                        0);
                            }
                            playlistChanged = true;
                        }

                        else if (audioCacheService != null) {

                            audioCacheService.setProgressBytes(
                                    playlist.getUri(index), 0);

                            playlistChanged = true;
                        }

                        if (playlistChanged) {
                            final RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case CONTEXT_MENU_GROUP_REMOVE_ITEM:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(
                                        audioItem.uri);
                            }
                            else {
                                final Intent cacheIntent
                                        = new Intent(
                                        "com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.ixlevan.usakentucky.extra.FROM_URI",
                                        audioItem.uri);

                                startService(cacheIntent);
                            }

                        }
                    }
                    break;

                default:
                    processed = false;
            }

            return processed ? true : super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dispatches the player controls by view id: play, pause and stop become service intents;
     * previous and next go through the service when it plays this list and otherwise only move the
     * list's own index; the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this list before the play intent so it plays the current index;
                // 0 is sent when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                        PLAYER_TYPE_RADIO);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles from the saved mode rather than the list's field, and announces the new mode
            // with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the list's mode, or
            // the default when there is no list.
            switch ((playlist != null) ? playlist.repeatMode : playlistRepeatDefault()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called to handle a list item being selected by touch
     * @param position - the position of the item in the list
     */
    @Override
    public void onItemClick(final int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the position in the list. When the adapter has an item there and the service is
     * known, it hands the service the list, sends a play intent for that index and binds again if
     * the binding was lost; otherwise it only moves the index.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter listAdapter
                = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem audioItem =
                (listAdapter != null)
                        ? listAdapter.getItem(position)
                        : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                        position);
                startService(intent);

                // Clearing the title view makes the next updatePlaybackUi write the new
                // now-playing text.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Binds the audio service once, registers the three local receivers, and refreshes the player
     * bar from any service already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first connection is still on its way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent
                    = new Intent("com.ixlevan.usakentucky.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                    PLAYER_TYPE_RADIO);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered only while the activity is started; onStop unregisters
        // them.
        if (audioReceiver == null) {
            final IntentFilter audioFilter
                    = new IntentFilter(
                    "com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                    "com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                    "com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                    "com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter
                    = new IntentFilter(
                    "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter
                    = new IntentFilter(
                    "com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100132.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Touches the player bar only when the service is on this playlist: the title if it is not yet
     * shown, the elapsed time, the one-second progress loop while playing, and the play/pause
     * buttons.
     */
    private void updatePlaybackUi() {

        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the self-repeating progress updater one second from now.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // update the play controls
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use; a layout without it makes this do nothing.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Returning to an expandable playlist: an EXPANDED status triggers a new expansion and a SAVED
     * status reloads the file with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status
                    = Radio100132_PlaylistManager.readStatus(this);
            if (status
                    == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status
                    == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the playlist manager to read Radio100132_playlist.json if it is no older than the given
     * age in milliseconds; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxFileAgeInMilliseconds) {
        final Intent intent = new Intent("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.LOAD",
                null, this,
                Radio100132_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100132_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeInMilliseconds);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * True only with a service and a playlist that isSameAs the service's playlist; most player
     * bar updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Storage counts only in the MEDIA_MOUNTED state; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters every receiver, forgets views so they are looked up again,
     * and stops the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && (!Radio100132_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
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

        // Cleared so that after a restart updatePlaybackUi rewrites the title and the Stopped
        // branch looks up the seek bar again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Saves, under the same keys, the fields that onCreate restores; the pending item is written
     * only when present.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is saved only while the
        // dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the list as the manager's loaded playlist, then starts a SAVE of
     * Radio100132_playlist.json.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.ixlevan.usakentucky.Radio100132.PlaylistManager.action.SAVE", null, this,
                Radio100132_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100132_playlist.json");
        Radio100132_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


}
