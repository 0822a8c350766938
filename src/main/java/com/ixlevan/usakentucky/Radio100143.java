/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService that it also keeps supplied
 * with the playlist. The playlist is either built at once from resource arrays in onCreate or,
 * when expandable, loaded and expanded by the Radio100143_PlaylistManager service. That service
 * hands the result back through a static slot plus a local broadcast caught by
 * PlaylistManagerReceiver. Service binding and the three broadcast receivers are set up in onStart
 * and released in onStop, and auto-play can start from either the service connection or the
 * playlist arrival, whichever comes last. Per-track context actions reach the ringtone, sharing,
 * track info and cache services, with permission prompts carried across callbacks in
 * pendingRequestType and pendingTrackIndex.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistAdapter passes this activity as three of the
 * PlaylistAdapter constructor arguments.
 */
public class Radio100143 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Action item groups
    private static final int GROUP_QUEUE_DOWNLOAD = 11;
    /**
     * Group ids tag context menu items by action, while the item id carries the track index;
     * onContextItemSelected switches on the group to pick the action.
     */
    private static final int GROUP_QUEUE_AUTOPLAY = 12;
    private static final int GROUP_DISMISS_QUEUE = 13;
    /**
     * The ringtone, notification and alarm group values also serve as permission request codes in
     * requestExportPermission and are matched again in onRequestPermissionsResult, so they must
     * stay distinct from any other request code this activity uses.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_ALTERNATE_TRACK_INFO = 6;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_TRACK_MENU = 15;
    private static final int GROUP_PAUSE_MENU = 16;
    private static final int GROUP_STOP_MENU = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE = 19;
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a track info fetch, because onPrepareDialog
     * reads pendingInfoItem and launches the matching task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Last text given to setTrackTitle; it is saved and restored with the instance state and
     * compared against the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Assigned in onCreate and dereferenced without null checks in playTrack, onClick,
     * onContextItemSelected and the audio receiver, so those paths rely on onCreate having run
     * first.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current playlist; null until built in onCreate or delivered by the playlist
     * manager, and replaced by the service's own instance in onServiceConnected when both describe
     * the same list.
     */
    private Playlist playlist;
    /**
     * Registered in onStart and set back to null in onStop, so a non-null value means the receiver
     * is currently registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track list must be produced by the background playlist manager instead of
     * built directly from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable on
     * a fresh start and is restored from the bundle after recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh progress indicator was requested before the menu item existed;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Refresh menu item whose action view is expanded to show progress; null when the menu has not
     * been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True only on a fresh launch not opened from the notification; cleared once an auto-play
     * decision has been made so later bindings or reloads do not start the first track again.
     */
    private boolean autoPlayOnStart;
    private boolean pausedForRetain;
    // Selected streaming type
    private PlayerType streamType = PlayerType.STREAM;
    // Detect display rotation
    private int defaultRotation = -1;

    // Current track index of initial track to play, if any
    private int autoPlayTrack = -1;

    /**
     * Constructs the notification text
     *
     * @param item Audio item currently being played
     * @return    Text describing what is playing now
     */
    private String buildNowPlayingText(AudioItem item) {
        // A null item leaves this empty, so the result is only the listening_to text with an empty
        // argument.
        String trackDesc = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Details are wrapped in parentheses only when at least one of artist, album or
                // year is present; for title "Song", no artist, album "Best" and year "1999" the
                // text becomes "Song (Best, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc = trackTitle + " (";    // e.g. 'Umbrella ('
                    if (hasArtist) {
                        trackDesc += trackArtist;    // e.g. 'Umbrella (Rihanna'
                        if (hasAlbum) {
                            trackDesc += ", " + trackAlbum;    // e.g. 'Umbrella (Rihanna, Good Girl Gone Bad'
                            if (hasYear) {
                                trackDesc += ", " + trackYear;    // e.g. 'Umbrella (Rihanna, Good Girl Gone Bad, 2007'
                            }
                        } else {
                            if (hasYear) {
                                trackDesc += ", " + trackYear;    // e.g. 'Umbrella (Rihanna, 2007'
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            trackDesc += trackAlbum;    // e.g. 'Umbrella (Good Girl Gone Bad'
                            if (hasYear) {
                                trackDesc += ", " + trackYear;    // e.g. 'Umbrella (Good Girl Gone Bad, 2007'
                            }
                        } else {
                            if (hasYear) {
                                trackDesc += trackYear;    // e.g. 'Umbrella (2007'
                            }
                        }
                    }
                    trackDesc += ")";
                } else {
                    // Title alone when none of artist, album or year is filled in.
                    trackDesc = trackTitle;
                }
                // The item's URI is appended after a single space only when the item reports a
                // shareable URI, giving for example "Song (Best)" followed by a space and the URI.
                if (item.hasShareableUri()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else {
                // Track has no title defined
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        // The description is formatted into the listening_to string resource, so callers receive
        // the full sentence rather than the bare track text.
        return getString(R.string.listening_to, trackDesc);
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private int toolbarBackground;
    /**
     * Obtained from the binder in onServiceConnected and explicitly set to null only in onDestroy;
     * a disconnect clears serviceBound but keeps this reference.
     */
    private AudioService audioService;
    /**
     * serviceBound tracks an established connection, while bindRequested stops onStart from
     * issuing a second bindService while one is still pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These feature switches start true and are not reassigned in this class; they decide which
     * context menu items and share options appear.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    // Receiver on which notifications are sent.
    private AudioServiceReceiver audioServiceReceiver;
    // For blinking cursor
    private boolean blinkState = false;
    // Handler for updating UI
    private final Handler handler = new Handler();
    // Scroll position of the track info dialog
    int scrollY;
    // Task for getting track info
    TrackInfoTask infoTask;
    // Last stream HTML that could not be parsed
    volatile String lastBadHtml;
    /**
     * Receives SetRingtoneService result broadcasts while the activity is started; null when not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeText, so the blinker does nothing until
            // a time has been shown once.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each run alternates hidden and shown on successive ticks, which
                // produces the blink.
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the position display once and reschedules itself every 1000 ms while the service
     * reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A service reference is needed to read the position; without one the runnable neither
            // updates nor reschedules.
            if (audioService != null) {
                // Update seekbar and time text field
                if (seekBar != null) {
                    // A position of -1 means there is no position yet, and the time text then
                    // falls back to "0:00".
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // If audio is still playing after one second...
                    if (audioService.isPlaying()) {
                        // Wait another second and then update the seekbar and time text
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // The seek bar branch has already updated the time and rescheduled, so the
                    // time-only path below is skipped.
                    return;
                }
                // Without a seek bar only the time text is refreshed; the seek bar is found lazily
                // in resetProgress and may still be null here.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(formatTime(pos));
                } else {
                    setTimeText("0:00");
                }
                // If audio is still playing after one second...
                if (audioService.isPlaying()) {
                    // Wait another second and then update the time text
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask cacheTask;
    // Contents of the track info dialog
    View trackInfoView;
    /**
     * These fields hold the text the track info dialog shows; onPrepareDialog hides any section
     * whose field is null or empty, and all of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item for which track info is being fetched (if != null)
    AudioItem pendingInfoItem;
    /**
     * True while the track info dialog should be visible; cleared by its OK button or by
     * cancelling, so a recreated activity does not show it again.
     */
    boolean showingTrackInfo;
    // Communication with player
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; the null checks that follow
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI refresh comes first but only acts when the service is already playing this
            // playlist.
            refreshPlaybackUi();
            // A paused session for this list resumes the blinking time display after rebinding.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list matching this one, the activity adopts
            // the service's instance so both share the current index and state; if it holds none
            // or an empty one, the activity's list is handed over; a different non-empty list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the intent wins over plain auto-play. It starts
                // only when the service is stopped, or paused on a different playlist, so a paused
                // track of this list is not restarted; both flags are then cleared so a later
                // rebind does not replay.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // On a fresh start the first track plays under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayOnStart) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    // Service for handling track caching
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; audioCacheService is called directly when non-null, and several
     * actions fall back to sending intents when it is null.
     */
    private boolean cacheBound;
    // Communication with cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Once connected, the cache service selects the shared audio cache file and preloads
            // this screen's own cache data.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100143_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoHelper = null;
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding infoHelper;
    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast object.
     */
    private Toast toast = null;
    /**
     * These start at a fixed value and are replaced in applyToolbarColor; toolbarColor keeps the
     * initial value only if -1 is passed and no toolbar theme is found.
     */
    private int toolbarColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * -1 means not yet resolved; onCreate fills it with the accent color, and it is turned into a
     * color name for the fallback share text.
     */
    int themeColor = -1;
    // TextView tracking current time, used to add and remove blinking cursor
    private TextView currentTimeView;
    /**
     * Cached lazily by setTrackTitle; playTrack and onStop set it back to null, which makes the
     * next refreshPlaybackUi rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * -1 means no request is pending. These two carry a sound-type request across the rationale
     * dialog, the system write-settings screen and the permission result callback, and each path
     * clears them when it finishes or is refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Looked up only in resetProgress and cleared in onStop; the progress updater and position
     * broadcasts touch it only when it is non-null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onCreate; receivers registered with it only see broadcasts sent inside this app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Requests WRITE_EXTERNAL_STORAGE permission from user
     *
     * @param requestType Type of request
     * @param trackIndex Index in playlist
     */
    private void requestExportPermission(int requestType, int trackIndex) {
        // Store pending request data
        pendingRequestType = requestType;
        // Stored before any check because the dialog callbacks and onRequestPermissionsResult read
        // these fields rather than the parameters.
        pendingTrackIndex = trackIndex;
        // Check if permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if user should be shown a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm dialog hands both buttons to this listener; only the
                        // positive button requests the permission, using the pending type as
                        // request code so onRequestPermissionsResult can tell which action to
                        // resume.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio100143.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button drops the pending request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with Back drops the pending request as well.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // The permission request now waits for the user's answer in the rationale dialog.
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        } else {
            // Permission has already been granted
            switch (pendingRequestType) {
                // With permission already held the action runs at once; pendingRequestType was
                // just set from requestType, so this switches on the caller's choice, and values
                // other than the three sound groups do nothing.
                case GROUP_SET_RINGTONE:
                    sendToRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_NOTIFICATION:
                    sendToRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_ALARM:
                    sendToRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending data
            pendingRequestType = -1;
            // Cleared here only on the granted path; when permission is requested, the values stay
            // until onRequestPermissionsResult.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a general purpose, confirmation dialog
     * @param message Message to show to user
     * @param onclick Callback to fire when user presses a button
     * @param oncancel Callback to fire when user presses Back
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclick, DialogInterface.OnCancelListener oncancel) {
        // The same listener is attached to OK and Cancel, so it must switch on the button constant
        // it receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclick).setNegativeButton(android.R.string.cancel, onclick).setOnCancelListener(oncancel).create().show();
    }

    /**
     * Updates the control state to show either play or pause button
     * @param paused true if paused button is to be displayed
     */
    private void updatePlayPauseButtons(boolean paused) {
        // Passing true shows the pause button and hides play; callers pass isPlaying, or true
        // while preparing. The isPlayingThisPlaylist check means a service busy with another
        // playlist leaves the play button showing.
        boolean showPause = paused && isPlayingThisPlaylist();
        // Buttons are looked up here if onCreate could not find them earlier.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true if passed-in HTML hasn't already been reported
     * @param html HTML to check
     * @return true if passed-in is new
     */
    private boolean hasNewBadHtml(String html) {
        // Example: with lastBadHtml "x", "y" gives true and "x" gives false, while null always
        // gives false; this check does not update lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Returns true if the cached file exists
     * @param fileName Name of the cached file
     */
    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service maps the name to a path and the file's existence decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        // Delegates to TimeFormatter so every time display shares one format.
        return TimeFormatter.format(position);
    }

    /**
     * Requests WRITE_SETTINGS permission from user
     * @param requestType Type of request
     * @param trackIndex Index in playlist
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // These will be used to requeue the request for permission check
        pendingRequestType = requestType;
        // Stored so onActivityResult can resume the export permission step after the settings
        // screen returns.
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user lets this package modify system
                        // settings; the answer arrives in onActivityResult under
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Negative or other buttons drop the pending request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track
     * @param loaded Newly loaded playlist
     */
    private void applyPlaylistToService(Playlist loaded) {
        // Both the service and a loaded list are needed; otherwise nothing is handed over.
        if (audioService != null && loaded != null) {
            Playlist svcList = audioService.getPlaylist();
            // When the service has no playlist, the loaded one is handed over as is, without
            // copying an index or state.
            if (svcList != null) {
                Playlist.prepare();
                // When the service's list equals the activity's current list, no index search is
                // needed and only the playback state is copied below.
                if (!svcList.equals(playlist)) {
                    // A service playing an unrelated list keeps it; the loaded list is not handed
                    // over.
                    if (!svcList.isSameAs(loaded)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the item the service
                    // reports as current; otherwise the loaded list is searched for that item,
                    // first by item, then by URI.
                    int trackIndex = svcList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loaded.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item means no index to carry over.
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 from a failed search leaves the loaded
                    // list's own index unchanged.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so UI built from the new list matches the
                // player.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Lazy-create and show a short toast
     * @param message Message to display
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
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
     * Applies the Toolbar color and matching tint color to selected media buttons
     * @param color Color value to use, or -1 if the default color for this activity
     *              should be taken from the toolbar theme
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the primary color of the toolbar theme; if the theme attribute is missing,
        // the previous toolbarColor is kept.
        if (color == -1) {
            int mainTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (mainTheme != 0) {
                this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, mainTheme));
            }
        } else {
            this.toolbarColor = color;
        }
        // The tint starts as the toolbar color and is replaced by the theme's accent color when a
        // toolbar theme exists.
        toolbarTintColor = toolbarColor;
        // Get the theme to match the toolbar
        int mainTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (mainTheme != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, mainTheme), toolbarColor);
        }
        // Update the play button, pause button, stop button, title and time indicator to match the new color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape from its alpha and paints it entirely in the given
            // color; play, pause, stop, the title and the time all use toolbarColor.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends media file to ringtone store as a ringtone, notification, or alarm
     * @param trackIndex 0-based index of track in playlist
     * @param type Type of sound
     */
    private void sendToRingtone(int trackIndex, int type) {
        // Checks run in order: external storage, playlist, valid index, not a live stream, and for
        // ringtones a telephony device; each failure shows a long toast and returns.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index yields no item and the "could not get selected item"
                // message.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for all three sound types, with the type name in
                    // the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Send intent to background service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type; the activity's ringtone receiver listens for its RINGTONE_SET and
                    // ERROR broadcasts.
                    intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants, so callers pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the track title
     * @param text Text to show for track
     */
    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so saved state and later comparisons
        // still see the text.
        statusText = text;
        // Looked up once and cached until playTrack or onStop resets it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the current time text
     * @param text Text to show
     */
    private void setTimeText(String text) {
        // The cached view is also the one the blinker hides and shows and the one the progress
        // updater posts on.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playing the selected track
     * @param trackIndex    0-based index of track
     */
    private void playTrack(int trackIndex) {
        // Update the selected position in the playlist.
        // The audio service will use the updated playlist
        // instead of starting a track directly.
        if (playlist != null) {
            // The index is set on the playlist before it is handed over because the service starts
            // from the playlist's selection rather than from a track passed directly.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so before the playlist is loaded and the adapter exists
        // nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service gets the whole playlist each time, keeping its list and index in step
            // with the activity.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index also travels in the intent extra for the service's play action.
            startIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
            // startService keeps playback running apart from the binding, which onStop releases.
            startService(startIntent);
            // Forgetting the cached view makes refreshPlaybackUi set the title again for the new
            // track.
            trackTitleView = null;
            // Now that service is running, update UI to show current track
            if (!serviceBound) {
                // When not yet bound, binding with the same intent lets onServiceConnected refresh
                // the UI; bindRequested stops onStart from binding a second time.
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Maps TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE to their label strings for messages;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Determines if user is on a cellular phone, in which case can do extra options
     * (such as using the media as a ringtone)
     * @return true if there is no telephony service or the phone type is not PHONE_TYPE_NONE
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device whose telephony reports PHONE_TYPE_NONE counts as not a phone, which hides and
        // refuses the ringtone action.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Loads the saved playlist
     * @param maxAge Maximum acceptable age, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // Loading runs in the playlist manager service; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.LOAD", null, this, Radio100143_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100143_playlist.json");
        // Callers pass either 0 or 86400000 ms, which is 24 hours; the manager decides how a saved
        // file of a given age is treated.
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given track
     * @param item AudioItem specifying track
     * @param info Stream info if it was retrieved, TrackInfo2.empty() if it was not available, or null
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch is over, so the task and pending item are cleared before the dialog is shown.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // All UI work is posted to the handler, created with this activity on the main thread,
            // so it runs there whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo2.empty() is compared by identity as the no-info marker, so both it
                    // and null take the plain-title branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a stream song title the dialog title reads item title, a blank
                        // line, then the song; without one it is just the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                        StringBuilder displayText = new StringBuilder();
                        // A nonzero status reads as online and zero as offline, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        displayText.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        displayText.append(eol);
                        displayText.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        displayText.append(eol);
                        displayText.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        displayText.append(eol);
                        displayText.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        displayText.append(eol);
                        displayText.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = displayText.toString();
                    } else {
                        // No info: the stream section is left empty and will be hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // No artist, album or year is known on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a recreated one restores a saved
                    // offset.
                    scrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and fills it in
                    // onPrepareDialog each time it is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object, and stores its name under PLAYLIST_MODE so getPlayMode returns it next time; a null
     * or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlayMode call already sees the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and on the activity's playlist and stores it under
     * REPEAT_MODE; lists rebuilt by PlaylistManagerReceiver and expandPlaylist start with repeat
     * OFF regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // If position is invalid (a divider), ignore it
        if (index < 0) {
            // Negative indexes come from non-track rows such as dividers and start nothing.
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title doubles as the analytics screen name.
        return getString(R.string.Radio100143_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id carries the track index and the group id the action, which
                // onContextItemSelected decodes.
                menu.add(GROUP_ALTERNATE_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, under the generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when enabled and on devices with telephony.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen started by requestWriteSettingsPermission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With settings permission now granted and a request pending, the storage
                // permission step follows.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestExportPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Still not allowed, so the pending request is dropped.
                pendingRequestType = -1;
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the bound service and resumes at its current
                // index, or 0 without a playlist; nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents to the service class with the service's
                    // own action strings.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Without a playlist there is nothing to move through.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read through getPlayMode, so a saved preference takes
                // precedence over the playlist's own field.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist it
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Handle responses to permission requests
     *
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the group ids that requestExportPermission passed to
        // requestPermissions.
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                // The result carries no track, so the index saved in pendingTrackIndex is used; a
                // denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    sendToRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    sendToRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    sendToRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes not raised here go to the base activity.
            default:
                // Send unhandled permissions to Activity for handling
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending data
        pendingRequestType = -1;
        // Pending data is cleared after every result, including codes this class did not raise.
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built by onCreateItemContextMenu use the track index as their id, so -1 marks an
        // item from elsewhere.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants: from API level M the write-settings
                    // permission first, then external storage; requestWriteSettingsPermission
                    // chains into requestExportPermission through onActivityResult.
                    if (canWriteSettings()) {
                        requestExportPermission(GROUP_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestExportPermission(GROUP_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestExportPermission(GROUP_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM, trackIndex);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    // intent stays null when an error toast was shown, which skips startActivity
                    // below.
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);
                        if (selectedAudio != null) {
                            String text = buildNowPlayingText(selectedAudio);
                            // Fallback text uses the theme color's name when the built text is
                            // empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_ALTERNATE_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedAudio = playlist.getItem(trackIndex);
                    if (selectedAudio != null) {
                        // Only records the item; showing the progress dialog triggers
                        // onPrepareDialog, which starts the fetch.
                        pendingInfoItem = selectedAudio;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedAudio = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items can be queued.
                    if (selectedAudio != null && selectedAudio.isDownloadable() && !selectedAudio.type.isLiveStream()) {
                        // Get a new intent ID for the pending play request
                        int intentId = IdGenerator.next();
                        // The play request is packed into a PendingIntent and handed to the cache
                        // service along with the download, which carries it as the auto-play
                        // request.
                        Playlist currentPlaylist = playlist;
                        String title = selectedAudio.title;
                        Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager prefix and a pending load intent let the service find or
                        // reload this playlist when it handles the play request.
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100143_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100143_PlaylistManager.createLoadIntent(this, "Radio100143_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator so a new
                        // request does not match and reuse an earlier one's extras.
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI and play intent.
                            if (audioCacheService != null) {
                                // Send request to cache service
                                audioCacheService.startDownload(selectedAudio.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selectedAudio.uri);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // getService returned null, so nothing is queued.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_QUEUE_AUTOPLAY:
                if (playlist != null) {
                    AudioItem selectedAudio = playlist.getItem(trackIndex);
                    // Downloads the item into the cache without an auto-play request, through the
                    // bound service or a DOWNLOAD intent.
                    if (selectedAudio != null && selectedAudio.isDownloadable() && !selectedAudio.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Fire an intent that will pass the request on to the service
                            Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selectedAudio.uri);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            // Send request to cache service
                            audioCacheService.download(selectedAudio.uri);
                        }
                    }
                }
                break;
            case GROUP_DISMISS_QUEUE:
                // Cancelling needs the bound cache service; with none, the action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedAudio = playlist.getItem(trackIndex);
                    if (selectedAudio != null) {
                        audioCacheService.cancelDownload(selectedAudio.uri);
                    }
                }
                break;
            case GROUP_PLAY_TRACK:
            // Both the list entry and the menu entry start the track the same way.
            case GROUP_PLAY_TRACK_MENU:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE_MENU:
                // Pause and stop act only when the chosen track is the current one of this
                // playlist in the service.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_STOP_MENU:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track now playing from this list, playback stops and its saved
                    // progress resets to 0 bytes; for any other track only the cache progress
                    // resets, which needs the bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // For item currently playing, save position to cache
                            audioCacheService.setProgressBytes(playlist.getUri(trackIndex), 0);
                        }
                        // The stop counts as a change even when no cache service is bound to reset
                        // progress, so the list is still redrawn.
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Otherwise, just save new position to cache
                        audioCacheService.setProgressBytes(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem selectedAudio = playlist.getItem(trackIndex);
                    if (selectedAudio != null) {
                        // With no bound cache service a DELETE intent starts it to remove the
                        // cached file.
                        if (audioCacheService == null) {
                            // No cache service yet, just fire an intent
                            intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selectedAudio.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(selectedAudio.uri);
                        }
                    }
                }
                break;
            // Groups not handled here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        // true marks the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set title
        setToolbarTitle(R.string.Radio100143_activity_title);
        // Add audio control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control panel layout is inflated into the stub; a null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get play, pause and stop buttons after inflating
        if (playButton == null) {
            // Buttons exist only after the stub is inflated, so they are looked up here and wired
            // to onClick.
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
        // Set up list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it avoid a full
        // relayout on each change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The accent color is resolved once; -1 means unresolved.
        if (themeColor == -1) {
            themeColor = ColorUtils.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        // Get saved state
        if (savedInstanceState != null) {
            // gettingTrackInfo becomes true if the dialog was showing or a fetch was in flight; it
            // later selects a playlist max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item lets the recreated progress dialog restart the fetch in
            // onPrepareDialog.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is put back at once so the control panel shows it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh indicator and menu flags survive recreation so a running background
            // expansion keeps its indicator.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Check for parameters in intent data
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; after recreation it is -1 so a
            // rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch flagged fromNotification disables auto-play below.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoplay on a fresh start that was not triggered from the notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // Expandable track lists are loaded in background
        if (!Radio100143_PlaylistManager.isLoadingOrExpanding(this)) {
            // No load or expansion is running, so this decides whether the list needs the
            // background manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100143_track_types, R.array.Radio100143_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A showing or pending track info dialog selects max age 0; otherwise a saved list
                // up to 24 hours old is acceptable.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays, with the
                // saved shuffle mode, repeat OFF and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100143/radio_playlist_13";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio100143_track_files, R.array.Radio100143_track_titles, R.array.Radio100143_track_descriptions, R.array.Radio100143_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // The adapter gets the list at once, and auto-play may start here if the service
                // is already bound.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // A manager is already busy; a fresh start recomputes the flags, while a recreated
                // activity keeps those restored from the bundle, and the playlist itself arrives
                // later through PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100143_track_types, R.array.Radio100143_track_files);
                needRefresh = playlistExpandable;
            }
            // Expansion in progress: show the refresh indicator, or defer it until the menu
            // exists.
            if (Radio100143_PlaylistManager.isExpanding(this)) {
                // Currently expanding, show progress indicator
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Detect display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // defaultRotation keeps -1 when no display is returned.
        if (display != null) {
            defaultRotation = display.getRotation();
        }
        // Gets colors applied to buttons
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK or Back clears showingTrackInfo so the dialog is not shown again
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog whose preparation starts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and removes the dialog, so the next
                        // showDialog creates a fresh one and onPrepareDialog fetches again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed from the menu.
        if (shareAsAction) {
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
        // The refresh item is kept only when the list can be refreshed; a deferred progress
        // request is applied now that refreshItem exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            // Clearing refreshItem makes showRefreshAction defer instead of touching a removed
            // item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad area is reloaded when the base class reports a delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled, with interruption allowed, before the activity goes
        // away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // Drops the service reference; the binding itself was released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handler for selections from option menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Saves the scroll position, then rebuilds the list in the background with the refresh
            // indicator shown.
            case R.id.refresh:
                // Save position
                savePlaybackState();
                // Re-expand the track list
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred while it has a current track; the
                // no_track placeholder is not shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The item's URI is appended after a space when it is shareable, matching
                    // buildNowPlayingText.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If text is still empty, use default
                if (shareText.length() == 0) {
                    // Last resort: a sentence built from the theme color's name.
                    shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                }
                // Invoke Android sharing
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries leave handled false, so the base class also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only when a playlist exists.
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
        }
        // Unhandled ids go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and the playlist's state and index are saved at every pause.
        savePlaybackState();
        pausedForRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Apart from the title, each section is shown with its heading and divider only when
            // its text is non-empty, and hidden as a group otherwise.
            case DIALOG_TRACK_INFO:
                // Filled in only while the dialog is meant to be visible and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView txtview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtview != null) {
                        // A missing title shows the track_has_no_title text.
                        txtview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txtview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtview != null) {
                            txtview.setText(trackInfoArtist);
                            txtview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtview != null) {
                            txtview.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txtview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtview != null) {
                            txtview.setText(trackInfoAlbum);
                            txtview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtview != null) {
                            txtview.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txtview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtview != null) {
                            txtview.setText(trackInfoYear);
                            txtview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtview != null) {
                            txtview.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtview != null) {
                            txtview.setText(trackInfoShoutcast);
                            txtview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtview != null) {
                            txtview.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txtview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtview != null) {
                            txtview.setText(trackInfoDescription);
                            txtview.setVisibility(View.VISIBLE);
                            // The saved description scroll offset is applied in a posted runnable
                            // so it runs after the dialog has been laid out.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, scrollY);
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
                        if (txtview != null) {
                            txtview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Starting the fetch here rather than where the item was picked lets a progress
                // dialog restored after recreation resume from the saved pendingInfoItem.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams are queried through StreamInfoTask unless the URI equals
                    // lastBadHtml, in which case the dialog opens with no stream info.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            // The task reports back through showTrackInfo, which clears the task,
                            // dismisses the progress dialog and shows the result.
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onResolved(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            // Kept so cancelling the progress dialog or destroying the activity
                            // can cancel it.
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    // File tracks report their tags through this callback, which closes the
                    // progress dialog and fills the dialog fields.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = (info != null) ? info.title : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String album = (info != null) ? info.album : null;
                            final String year = (info != null) ? info.year : null;
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // A null or empty tag title falls back to the item's own title; null
                            // artist, album or year just hide those sections.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            scrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Bundled assets are read through a file descriptor under the playlist folder:
                    // folder "music" and URI "a.mp3" give "music/a.mp3", and no folder gives
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task state is cleared and the dialog opens with only
                            // the item's own title and description.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Remote info
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                // No pending item, as with a restored dialog that has nothing to fetch: the
                // progress dialog is removed after the prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-synced on restart; status EXPANDED triggers a fresh
        // expansion and SAVED reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100143_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An in-flight info request is saved so onCreate can restart it.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // Store the last reported occurrence of bad HTML
        outState.putString("LastBad7Html", lastBadHtml);
        // Save state of track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live from its view; when it is not showing, no offset
        // is written and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                scrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        // All dialog fields are saved even when the dialog is closed; onCreate reads them back
        // unconditionally.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Indicator and menu flags, plus the title, complete the state restored in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread at each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; BIND_AUTO_CREATE creates the service if needed, and the connection
        // callback finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect to intents broadcast by service
        if (audioServiceReceiver == null) {
            // Playback state, title, position, track and error broadcasts feed
            // AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Result broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager.
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Pick up current state of audio player and selected item
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are written back through the manager unless it is already saving or
        // expanding.
        if (playlistExpandable && !Radio100143_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Releasing the binding and resetting bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister from notifications
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping cached views makes the next refresh look them up and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressPending, so an indicator deferred before the stop is not
        // shown after restart.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means no primary swatch, leaving the control panel background unchanged.
        if (primary != -1) {
            toolbarBackground = primary;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarBackground);
            }
        }
        // The secondary swatch colors the controls; -1 falls back to the toolbar theme inside
        // applyToolbarColor.
        applyToolbarColor(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String eventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts background process to expand the track list
     */
    private void expandPlaylist() {
        // The manager expands the list from the resource arrays in the background, saves it to the
        // JSON file and broadcasts PLAYLIST_EXPANDED, which PlaylistManagerReceiver turns into the
        // new playlist.
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100143_PlaylistManager.class);
        Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
        helper.name = "Radio100143/radio_playlist_13";
        helper.source = Playlist.PlaylistSource.AUTOMATIC;
        helper.shuffleMode = getPlayMode();
        helper.repeatMode = Playlist.RepeatMode.OFF;
        helper.id = getClass().getName();
        // The seed playlist with name, source, modes and id goes through the manager's static slot
        // rather than the intent.
        Radio100143_PlaylistManager.setLoadedPlaylist(helper.build());
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100143_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100143_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100143_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100143_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100143_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show refresh progress indicator
        showRefreshAction();
    }

    /**
     * Handles requests for UI updates after playlist loading
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its listeners; later calls
            // only swap the playlist.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100143));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied whenever the list is refreshed.
        restoreScrollPosition();
        // Auto-play follows the same rules as in onServiceConnected, so playback starts from
        // whichever of the service connection and the playlist arrives last.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No auto-play pending, so the flag is left unchanged.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes, separate from the
        // activity-private preferences used for the scroll position.
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns play mode to be used when creating playlist
     * @return Current play mode (shuffle or sequential)
     */
    private Playlist.ShuffleMode getPlayMode() {
        // Order of precedence: the saved PLAYLIST_MODE, then the playlist's own mode, then the
        // service's, then SEQUENTIAL.
        Playlist.ShuffleMode playMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            playMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private void restoreScrollPosition() {
        // Position 0 is used when nothing has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }
    }

    /**
     * Saves the list position and other info from the current playlist and controller state
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        // Also records the playlist's playback state name and current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously while the activity is pausing.
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The time view may have been left hidden mid-blink, so it is made visible after stopping.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // This is the only place the seek bar field is looked up.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // Uses isSameAs rather than identity, so a service holding another copy of the same list
        // still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean permissionState;
        // Before API level M this permission is granted at install time, so no check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionState = Settings.System.canWrite(this);
        } else {
            permissionState = true;
        }
        return permissionState;
    }

    /**
     * Determines if external storage is mounted (available) or not
     * @return true if external media is available
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh indicator, or remembers to show it once the menu item exists
     */
    private void showRefreshAction() {
        // Expanding the action view shows progress; without the menu item yet, the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears any deferred request.
        startProgressPending = false;
    }

    private void refreshPlaybackUi() {
        // Only acts while the service plays this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when the cached view was cleared, so a title set by
                // broadcasts is not overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Keep time updated until paused or stopped
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the once-per-second updater while playing.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Playing shows the pause button, anything else shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves current playlist, typically on exit
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100143.PlaylistManager.action.SAVE", null, this, Radio100143_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100143_playlist.json");
        // The current playlist goes to the manager through the static slot; the intent only names
        // the file, and completion arrives as PLAYLIST_SAVED.
        Radio100143_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results; local broadcasts are delivered on the main thread, so the
     * UI can be updated directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If audio service hasn't been told what the list is, playback might be resuming after app unload
                boolean needToApply = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Rebuilt lists get repeat OFF and the saved or current shuffle mode.
                Playlist.ShuffleMode playMode = getPlayMode();
                // The manager leaves its result in a static slot that this read collects.
                Playlist rebuilt = Radio100143_PlaylistManager.getLoadedPlaylist();
                if (rebuilt != null) {
                    playlist = rebuilt;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // Hands the list over while keeping the service's current track, then updates
                    // the adapter, which may start auto-play.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    // If the service had no list or one matching the previous list, it gets the
                    // new one even when applyPlaylistToService returned early.
                    if (needToApply) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws the controls and resumes blinking for a paused session.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved list, so it is rebuilt from resources.
            if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load but without saving here, since the expansion was asked to save
            // afterwards; the refresh indicator is hidden even when no list was delivered.
            if ("com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If audio service hasn't been told what the list is, playback might be resuming after app unload
                boolean needToApply = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist rebuilt = Radio100143_PlaylistManager.getLoadedPlaylist();
                if (rebuilt != null) {
                    playlist = rebuilt;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (needToApply) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Get rid of progress indicator
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action; an ERROR with status ERROR_EXPANDING hides the
            // refresh indicator, and other statuses are ignored.
            if (!"com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usakentucky.Radio100143.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Task to synchronize cache states with the playlist and player
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services the task reads.
         */
        Radio100143 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reports whether any cache entry changed so onPostExecute knows to redraw.
            boolean changed = false;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                // Storage and network availability are sampled once for the whole pass.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean networkEnabled = NetworkState.isAvailable();
                if (owner.audioService != null) {
                    // With the service bound, entries are also reconciled against what the service
                    // is playing.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another playlist an empty item is compared instead, so no entry matches
                    // as current.
                    AudioItem svcTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    // The loop checks isCancelled so a cancel from onStop ends it between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Compared with the service's current item to find the track now playing.
                        boolean isCurrent = item.isSameAs(svcTrack);
                        // Update status for files that were queued or cached
                        if (owner.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // An entry flagged downloaded loses the flag when storage is
                            // unavailable or its file is gone.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in DOWNLOADED state but not flagged is flagged when its
                                // file exists and demoted to NONE otherwise.
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    // Demoting state to NONE
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // With network available, queued downloadable non-live items are
                            // downloaded; PLAYING or STREAMING entries that are not the service's
                            // current track become STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (networkEnabled && status == CacheItem.CacheState.QUEUED) {
                                // Queued tracks are downloaded once downloading is allowed
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Update status for current track
                        if (samePlaylist && isCurrent) {
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; otherwise it is left as is.
                            CacheItem.CacheState status;
                            if (owner.audioService.isPlaying()) {
                                status = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (owner.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.audioCacheService.setStatus(uri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and file presence are reconciled.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object aBoolean) {
            // Runs on the main thread, where the adapter may be notified.
            Boolean changed = (Boolean) aBoolean;
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore intents for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed with valueOf, so it must name a PlaybackState
                // constant.
                String stateText = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows pause, stops blinking and resets the progress display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rereads the position and restarts the updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position goes to the seek bar when it exists and to the time text in both cases.
            if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            // A missing or empty text shows no_track; while stopped, a new non-empty text is
            // blanked unless the title already reads no_track.
            if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED takes no action here; ERROR shows its message in the title field.
            if (!"com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Use the same status field as the now playing text
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
