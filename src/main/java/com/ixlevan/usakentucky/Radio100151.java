/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and drives
 * playback through a bound AudioService while showing the service's state in play/pause buttons, a
 * time label and a title line. The playlist is built in onCreate from resource arrays, or loaded
 * and expanded by Radio100151_PlaylistManager, which reports back through local broadcasts.
 * onStart binds the service and registers three local receivers, and the connection callback
 * reconciles the activity's playlist with the service's before any one-shot auto-play.
 * Context-menu actions set ringtones after permission checks, share text, manage cached downloads
 * and fetch track info for a dialog. onStop unbinds and unregisters everything, so onStart and
 * onStop must stay paired.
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
 * The activity is its own click listener for the transport buttons and also the row-click and
 * context-menu listener for PlaylistAdapter; setupPlaylistView passes this instance to the adapter
 * three times for those roles.
 */
public class Radio100151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the literal "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils.getAccentColor only while it is
     * still -1. Both share paths pass it to ColorUtils.getColorName when their text comes out
     * empty.
     */
    int accentColor = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while track info dialog 2 should be open. The dialog's OK and cancel handlers clear it,
     * it is saved across recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and cleared in onStop so a sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Text for the track info dialog sections, filled by setTrackInfo, saved in
     * onSaveInstanceState and read by onPrepareDialog; a null or empty value hides that section
     * with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a Parcelable so a
     * recreated activity knows a fetch was under way. It is cleared when the info arrives, when
     * the fetch fails, or when the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask metadataLoader;
    /**
     * Uri of the last live stream whose info lookup returned null. It is written from a task
     * callback and read during dialog preparation; volatile makes such writes visible across
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * The activity's playlist. When the service already holds an equivalent playlist,
     * onServiceConnected replaces this with the service's own instance, after which shuffle and
     * repeat changes affect one shared object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Becomes true in onServiceConnected and false on disconnect or in onStop after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and reset only in onStop, and only when serviceBound
     * is also true.
     */
    private boolean serviceBinding = false;
    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes the
     * now-playing controls, reconciles playlists, and then performs the one-shot auto-play check.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance arrives wrapped in the binder's serviceReference rather than
            // through an interface.
            AudioService audioBinder = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio100151.this.audioService = audioBinder;
            Radio100151.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they reflect the
            // playlist the service held on connect.
            Radio100151.this.updateNowPlaying();
            // A paused session on this playlist makes the time label blink, the same as when a
            // Paused state broadcast arrives.
            if (Radio100151.this.audioService != null && Radio100151.this.isPlayingThisPlaylist() && Radio100151.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio100151.this.startBlinking();
            }
            if (Radio100151.this.playlist != null && Radio100151.this.audioService != null) {
                Playlist servicePlaylist = Radio100151.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours with auto-play off,
                // so connecting alone starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio100151.this.audioService.setPlaylist(Radio100151.this.playlist);
                    Radio100151.this.audioService.playerType = 3;
                    Radio100151.this.audioService.setAutoPlay(false);
                } else if (Radio100151.this.playlist.isSameAs(servicePlaylist)) {
                    Radio100151.this.playlist = servicePlaylist;
                    Radio100151.this.audioService.playerType = 3;
                    Radio100151.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio100151.this.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Recomputed after the reconciliation above. Auto-play starts only when the
                // service is stopped, or paused on a different playlist; a paused session on this
                // same playlist is left for the user to resume.
                boolean samePlaylist = Radio100151.this.playlist.isSameAs(Radio100151.this.audioService.getPlaylist());
                // A requested track index takes precedence over plain auto-play, and both flags
                // are cleared after one attempt so a later reconnect does not replay. Example:
                // AutoPlayTrack 2 with the service stopped plays index 2 and returns before the
                // autoPlay branch is reached.
                if (Radio100151.this.autoPlayTrack >= 0) {
                    if (Radio100151.this.audioService.isStopped() || (Radio100151.this.audioService.isPaused() && !samePlaylist)) {
                        Radio100151.this.playTrackAt(Radio100151.this.autoPlayTrack);
                    }
                    Radio100151.this.autoPlayTrack = -1;
                    Radio100151.this.autoPlay = false;
                    return;
                }
                // Plain auto-play starts at index 0, not at the playlist's current index.
                if (Radio100151.this.autoPlay) {
                    if (Radio100151.this.audioService.isStopped() || (Radio100151.this.audioService.isPaused() && !samePlaylist)) {
                        Radio100151.this.playTrackAt(0);
                    }
                    Radio100151.this.autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService and serviceBinding keep their
            // values.
            Radio100151.this.serviceBound = false;
        }
    };
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. It is
     * consumed once by onServiceConnected or setupPlaylistView, whichever first has both a
     * playlist and a service.
     */
    private boolean autoPlay;
    /**
     * -1 means none; otherwise it holds a track index from the launching intent's AutoPlayTrack
     * extra on a fresh start.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * The last text passed to setTitleText, kept even while no title view is cached. It is saved
     * across recreation and compared with the no_track string by the Stopped and now-playing
     * handlers.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built in place. It controls loading in onCreate, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and the value is saved across recreation.
     */
    private boolean progressWhenReady;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding pendingLoad;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context-menu groups and permission request codes) and its track index. -1 in both means
     * none. The pair survives the trip through the system settings screen or the runtime
     * permission dialog.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * On connect it selects "audio_cache.dat" as the cache and preloads "Radio100151_cache.dat";
     * on disconnect it clears the bound flag and drops pendingLoad.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioCacheService cacheBinder = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio100151.this.cacheService = cacheBinder;
            Radio100151.this.cacheBound = true;
            Radio100151.this.cacheService.selectCache("audio_cache.dat");
            Radio100151.this.cacheService.preloadCache("Radio100151_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio100151.this.cacheBound = false;
            Radio100151.this.pendingLoad = null;
        }
    };
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToast, so each new message updates the same toast object rather than
     * creating another.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private int toolbarColor;
    /**
     * Replaced in applyThemeColors. toolbarTextColor starts equal to themeColor there and then
     * takes the themed accent color when the toolbar theme attribute exists.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * ringtone, notification, alarm and share gate their context-menu entries and the matching
     * handlers; shareVisible keeps or removes the share options item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The visibility to apply on the next blink tick. It starts false, so the first tick hides the
     * label and the second shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Each tick run by BlinkController toggles the time label between visible and invisible. Ticks
     * are ignored until the label has been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio100151.this.timeView != null) {
                int visibility;
                TextView textView;
                if (Radio100151.this.blinkOn) {
                    textView = Radio100151.this.timeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Radio100151.this.timeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio100151.this.blinkOn = !Radio100151.this.blinkOn;
            }
        }
    });
    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity, the
     * main thread. Dialog changes requested from task callbacks go through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, reapplied after
     * onPrepareDialog fills the description, and reset to 0 for each newly fetched result.
     */
    int trackInfoScrollY;
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Ticks once a second while the service plays. It writes the position into the seek bar when
     * there is one and always into the time label, then reposts itself on whichever view it used.
     * It stops rescheduling as soon as isPlaying is false, so each return to playing must post it
     * again, which updateNowPlaying does.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio100151.this.audioService != null) {
                if (Radio100151.this.seekBar != null) {
                    int position = Radio100151.this.audioService.getPosition();
                    // -1 means the service has no position; the seek bar still receives -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        Radio100151.this.seekBar.setProgress(position);
                        Radio100151.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio100151.this.seekBar.setProgress(position);
                        Radio100151.this.setTimeText("0:00");
                    }
                    if (Radio100151.this.audioService.isPlaying()) {
                        Radio100151.this.seekBar.postDelayed(Radio100151.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // The same update when no seek bar is present; the repost then goes through the
                // time label instead.
                int position = Radio100151.this.audioService.getPosition();
                if (position != -1) {
                    Radio100151.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio100151.this.setTimeText("0:00");
                }
                if (Radio100151.this.audioService.isPlaying()) {
                    Radio100151.this.timeView.postDelayed(Radio100151.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence by putting a body into the listening_to string. The body is the
     * title followed by whichever of album, artist and year are non-empty, in parentheses and
     * joined by commas, then the uri when the item has a shareable uri. An item with no title
     * falls back to its uri, and a null item gives an empty body. Example: title "Song", no album,
     * artist "A", year "1999" gives "Song (A, 1999)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String bodyText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean b = album != null && album.length() > 0;
                boolean b2 = artist != null && artist.length() > 0;
                boolean b3 = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; a bare title stays as it is.
                if (b || b2 || b3) {
                    String title2 = title + " (";
                    if (b) {
                        title2 += album;
                        if (b2) {
                            title2 += ", " + artist;
                        }
                        if (b3) {
                            title2 += ", " + year;
                        }
                    } else if (b2) {
                        title2 += artist;
                        if (b3) {
                            title2 += ", " + year;
                        }
                    } else if (b3) {
                        title2 += year;
                    }
                    title = title2 + ")";
                }
                // The uri follows after a space, for example "Song (A, 1999)", a space, and then
                // the uri.
                if (audioItem.hasShareableUri()) {
                    title += title.length() > 0 ? " " : "";
                    title = title + audioItem.uri;
                }
                bodyText = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                bodyText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, bodyText);
    }

    /**
     * Second step of setting a sound. It records the request and track, and without
     * WRITE_EXTERNAL_STORAGE either shows an explanation first or asks directly. The request code
     * doubles as the permission request code, so onRequestPermissionsResult can map it back to
     * ringtone, notification or alarm. With the permission already granted it calls setSound at
     * once and clears the pending pair; a code outside 1 to 3 only clears it.
     */
    private void setSoundWithStoragePermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission using the stored code. Cancel, any other
                        // button, or dismissal clears the pending pair, so a later
                        // onActivityResult finds nothing to resume.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio100151.this.permissionRequestCode = -1;
                                Radio100151.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100151.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio100151.this.permissionRequestCode);
                                return;
                            default:
                                Radio100151.this.permissionRequestCode = -1;
                                Radio100151.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio100151.this.permissionRequestCode = -1;
                        Radio100151.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation is needed, so the system dialog is shown directly and the pending
            // pair stays set until onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Starts Radio100151_PlaylistManager to load the saved playlist file, forwarding maxAgeMillis
     * as MAX_AGE_MILLISECS. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usakentucky.Radio100151.PlaylistManager.action.LOAD", null, this, Radio100151_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100151_playlist.json");
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Completion path for every info fetch, and it may be called from a task callback. It clears
     * the loader and pending item at once. Then, on the handler's thread, it removes progress
     * dialog 3, stores the text, resets the scroll offset and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.metadataLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio100151.this.removeDialog(3);
                    Radio100151.this.setTrackInfo(item, info);
                    Radio100151.this.trackInfoScrollY = 0;
                    Radio100151.this.showingTrackInfo = true;
                    Radio100151.this.showDialog(2);
                    Radio100151.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog text from the item and any stream info. With real info, the title gains the
     * current song after a blank line, and the stream section lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. With null, or the object returned by
     * TrackInfo2.empty() (compared by reference), only the item title is shown. Artist, album and
     * year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline; any other value reads as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + eol + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + eol + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + eol + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be the
     * same object. It then persists the mode as PLAYLIST_MODE, so getPlaylistMode and later
     * launches pick it up. It shows a toast only for a non-empty message; menu callers pass null
     * to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, except that the service gets the mode through setRepeatMode and
     * the value is stored as REPEAT_MODE. Playlists that this class builds, loads or expands still
     * start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener handles both buttons, so it must switch on which; the cancel listener
     * handles dismissal without a button, such as back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause in place of play only when the caller reports playing and the service holds this
     * playlist. A session on another playlist therefore leaves this screen showing play. Both
     * views are looked up on first use and cached.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachedFilePath
     * exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than the last one whose stream lookup failed. A null uri
     * counts as not different, so it gets empty info without a lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound. It explains the request, and on OK opens the system screen
     * for changing system settings for this package, with request code 50. onActivityResult
     * continues with the storage step only if that permission is now granted; every cancel path
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio100151.this.permissionRequestCode = -1;
                        Radio100151.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        Radio100151.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio100151.this.permissionRequestCode = -1;
                        Radio100151.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio100151.this.permissionRequestCode = -1;
                Radio100151.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * place. If the service holds a different object for an equivalent playlist, the current index
     * carries over. If the service holds an unrelated playlist, the method returns and the service
     * is left alone. Otherwise the service's playback state is copied in and the service receives
     * the new playlist; a service with no playlist simply receives it.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in newPlaylist, first as an item and
                    // then by uri. Example: the service is on index 4 and item 4 is still current,
                    // so newPlaylist moves to 4 if 4 is valid there.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An unmatched item (-1) or an index past the end of the new list leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the color comes from the toolbar theme's primary color, and themeColor is left
     * unchanged when that theme attribute is absent. Any other value is used as given; since -1 is
     * also the ARGB int for opaque white, a white accent follows the theme path. The result tints
     * play, pause and stop and colors the title and time labels.
     */
    private void applyThemeColors(int accentFromMenu) {
        if (accentFromMenu == -1) {
            int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (i != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            this.themeColor = accentFromMenu;
        }
        this.toolbarTextColor = this.themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates the request before handing it to SetRingtoneService. It needs mounted external
     * storage, a playlist, a valid index with an item, a non-live item, and for a ringtone a
     * device with telephony. Each failure shows its own long toast and stops. On success the item,
     * the playlist folder and the RingtoneManager type travel in the intent.
     */
    private void setSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up on first use and does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * statusText is updated even when there is no title view, so the text is still saved and
     * compared.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index, then uses the adapter's item for that index as a guard.
     * If there is a matching item and a service, it gives the service our playlist with auto-play
     * off and sends the play action with TRACK_INDEX. Otherwise only the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent serviceStartIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceStartIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
            startService(serviceStartIntent);
            // Clearing the cached title view makes updateNowPlaying rewrite the title, because it
            // sets the title only while no view is cached.
            this.titleView = null;
            // When not yet bound, the start intent is reused for binding, and the controls update
            // from the connection callback instead.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // serviceBinding blocks onStart from binding a second time before the callback
                // arrives.
                bindService(serviceStartIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameRes);
    }

    /**
     * Always returns "radio_event", since the lowercased type name gets the suffix appended.
     */
    private static String getAnalyticsEventName() {
        String activityTypeName = "Radio";
        return activityTypeName.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A template playlist is handed over through the static setCurrentPlaylist before
     * the service starts; it has the fixed name, automatic source, saved shuffle mode, repeat OFF
     * and this class name as id. The spinner starts now and stops on PLAYLIST_EXPANDED, or on an
     * ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100151_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio100151/radio_playlist_21";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio100151_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100151_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100151_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100151_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100151_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100151_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches a new adapter on the first call; later calls swap the playlist into the existing
     * adapter. It then restores the saved scroll position and, with both a playlist and a service,
     * runs the same one-shot auto-play check as the connection callback. Auto-play therefore
     * happens whether the playlist or the service arrives second. Without a list view it returns
     * before restoring or auto-playing.
     */
    private void setupPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio100151));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
        } else {
            return;
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    samePlaylist = true;
                } else {
                    samePlaylist = false;
                }
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlay = false;
            } else if (this.autoPlay) {
                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    samePlaylist = true;
                } else {
                    samePlaylist = false;
                }
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                this.autoPlay = false;
            }
        }
    }

    /**
     * Private preferences file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE.
     * The list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins. Otherwise the mode comes from the current playlist, then the
     * service, and finally defaults to SEQUENTIAL. A saved name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first-visible index, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (for example with an
     * empty list). It also stores the playlist's playback state name and current index. It runs on
     * pause and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int positionToSave = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionToSave == -1) {
                positionToSave = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionToSave);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The label is made visible after stopping, because the timer may stop while the label is
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Means the service holds a playlist that isSameAs ours, not that audio is playing. Most
     * updates to the controls depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no separate permission to change system settings, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeroes the seek bar, looking it up on first use, and shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, counts as a device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request,
     * so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshProgress() {
        boolean b;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            b = false;
        } else {
            b = true;
        }
        this.progressWhenReady = b;
    }

    /**
     * Also clears any recorded request, so a menu built later does not start the spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Refreshes the controls only while the service holds this playlist. The title is written only
     * when titleView is not cached, so callers clear titleView to force a rewrite. With a current
     * track it shows the position and, if playing, schedules the one-second ticks; without one it
     * shows 0:00.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static slot and starts a SAVE; the
     * PLAYLIST_SAVED broadcast that may follow leaves the screen unchanged.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100151.PlaylistManager.action.SAVE", null, this, Radio100151_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100151_playlist.json");
        Radio100151_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Row taps start that track directly; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds per-row actions. The group id encodes the action (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share) and the item id carries the track index, which onContextItemSelected
     * decodes. The ringtone entry also needs telephony. A row without an AudioItem gets a generic
     * header and no info entry, but still gets the sound and share entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100151_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentReachability with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the screen opened by requestWriteSettingsPermission. The
     * permission is checked again instead of relying on resultCode. If it is now granted and a
     * request is pending, the storage step follows; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    setSoundWithStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons by view id. Play gives the service our playlist and
     * plays the playlist's current index, or 0 without a playlist; pause and stop only send
     * actions. Prev and next go to the service when it holds this playlist; otherwise they move
     * the local playlist's index and redraw the list. Without a playlist they show an error toast
     * instead.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resourceID = v.getId();
            if (resourceID == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resourceID == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (resourceID == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (resourceID == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = this.playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceID == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the saved or derived mode, not
                // only the playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceID == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist. Example: ONE_TRACK moves to ALL_TRACKS with the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id is the
     * action. Item id -1 goes straight to the superclass. Groups 1 to 3 set a sound through up to
     * two permission steps, settings first and then storage. Group 4 shares, and groups 11 to 19
     * handle download, playback and cache actions for the row. Unknown groups fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog then starts
        // the fetch.
        if (id == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            switch (id) {
                case 1:
                    // Example: a ringtone request on Android M or later without the settings
                    // permission records code 1 and the index, and the flow resumes in
                    // onActivityResult.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(1, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(2, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(3, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The share text is sent as plain text through a SEND intent; if
                                // the built text is empty, it names the accent color instead.
                                String nowPlayingText = buildListeningText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, new Object[]{ColorUtils.getColorName(this, this.accentColor)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                default:
                    switch (id) {
                        // Download then play: builds a play intent for AudioService with the track
                        // index, player type 3, playlist id, manager action prefix, title, and a
                        // PendingIntent that reloads the saved playlist. That intent is wrapped as
                        // a service PendingIntent and given to the cache as the autoplay intent.
                        // Live streams and non-downloadable items are ignored.
                        case 11:
                            if (this.playlist != null) {
                                AudioItem downloadItem = this.playlist.getItem(trackIndex);
                                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist downloadPlaylist = this.playlist;
                                    String trackTitle = downloadItem.title;
                                    Intent serviceIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                                    if (downloadPlaylist != null) {
                                        serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", downloadPlaylist.id);
                                    }
                                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100151_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", trackTitle);
                                    }
                                    Intent loadIntent = Radio100151_PlaylistManager.createLoadIntent(this, "Radio100151_playlist.json");
                                    // Each PendingIntent gets its own IdGenerator request code, so
                                    // the two service PendingIntents are kept separate rather than
                                    // matched as one.
                                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                    if (downloadIntent != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(downloadItem.uri, false, true, downloadIntent);
                                        } else {
                                            Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", downloadItem.uri);
                                            intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                            intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", downloadIntent);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Download only: the bound cache downloads directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY false is sent. Live streams and non-downloadable
                        // items are ignored.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem downloadItem = this.playlist.getItem(trackIndex);
                                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(downloadItem.uri);
                                        break;
                                    }
                                    Intent addIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    addIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", downloadItem.uri);
                                    addIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                    startService(addIntent);
                                }
                            }
                            break;
                        // Cancelling a download needs a bound cache service; without one nothing
                        // happens.
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Both groups simply play the row's track.
                        case 14:
                        case 15:
                            playTrackAt(trackIndex);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the playlist the service holds; other rows are ignored.
                        case 16:
                            if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        // Resets the row's saved download progress to 0 bytes. If the row is the
                        // track the service is on, playback is stopped first. Other rows change
                        // only with a bound cache, and the list is redrawn only when something
                        // changed.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgressBytes(this.playlist.getUri(trackIndex), 0);
                                    }
                                    changed = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgressBytes(this.playlist.getUri(trackIndex), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter rowAdapter = this.playlistView.getAdapter();
                                    if (rowAdapter != null) {
                                        rowAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Deletes the cached file through the bound service, or else through a
                        // DELETE intent.
                        case 19:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCached(audioItem.uri);
                                        break;
                                    }
                                    Intent removeIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    removeIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                    startService(removeIntent);
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, decides on auto-play and
     * gets a playlist. The playlist is built at once from the resource arrays, or loaded through
     * the manager when the arrays need expanding. If the manager is already busy, no new request
     * is sent and its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100151_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Inflates the control bar into the stub. NO_ID keeps the inflated root's own id from
            // radio_controls instead of replacing it with the stub's id.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getAccentColor(this);
        }
        // true while the track info dialog is shown or being prepared
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted, so the dialog counts as
            // pending.
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent startIntent = getIntent();
        boolean launchedFromNotification = false;
        if (startIntent != null) {
            // Read only on a fresh start, so a recreated activity does not play the track again.
            this.autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // No auto-play on recreation or when the launch intent carries fromNotification set to
        // true.
        this.autoPlay = savedInstanceState == null && !launchedFromNotification;
        // Expandable state is recomputed here; in the busy branch it is recomputed only on a fresh
        // start, because on recreation it came from the bundle.
        if (!Radio100151_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100151_track_types, R.array.Radio100151_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is 86400000 ms (24 hours) on a normal start and 0 when recreated
                // with the track info dialog shown or pending. refreshNeeded keeps the refresh
                // menu item.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built directly from the four resource arrays, with the
                // same name, source, shuffle, repeat and id settings that expandPlaylist uses.
                Playlist.PlaylistExpander loadExpander = new Playlist.PlaylistExpander(this);
                loadExpander.name = "Radio100151/radio_playlist_21";
                Playlist.PlaylistExpander trackExpander = loadExpander.addTracks(this, R.array.Radio100151_track_files, R.array.Radio100151_track_titles, R.array.Radio100151_track_descriptions, R.array.Radio100151_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                this.playlist = trackExpander.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100151_track_types, R.array.Radio100151_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Shows the spinner again if an expansion is still running.
            if (Radio100151_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Colors come from the theme for now; onToolbarSwatchReady may recolor them later with a
        // palette accent.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and then reused, so their contents are filled in
     * onPrepareDialog. Dialog 2 is the track info view, and its OK and cancel handlers clear
     * showingTrackInfo so it is not shown again after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancellation stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;
        Dialog createdDialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                createdDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio100151.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio100151.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Acts only while a fetch is running; removeDialog discards the dialog, so
                        // the next showDialog(3) creates it again.
                        if (Radio100151.this.metadataLoader != null) {
                            Radio100151.this.metadataLoader.cancel(true);
                            Radio100151.this.metadataLoader = null;
                            Radio100151.this.pendingItem = null;
                            Radio100151.this.removeDialog(3);
                        }
                    }
                });
                createdDialog = dialog;
                break;
            default:
                createdDialog = super.onCreateDialog(id);
                break;
        }
        return createdDialog;
    }

    /**
     * When visible, share is forced into the action bar with its icon; otherwise it is removed.
     * The refresh item is kept only when refreshNeeded, and a spinner request recorded before the
     * menu existed is replayed now. Without refresh the reference is nulled, so later spinner
     * calls only record state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (this.shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataLoader != null) {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only reports that there is no current track. Refresh saves the list
     * position, then expands again. Repeat items act only with a playlist. The shuffle items apply
     * the mode but leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text comes from the service when it has a current track: its now-playing
            // text (unless empty or equal to no_track) plus a shareable uri. Otherwise it comes
            // from the playlist's current item. If still empty, it names the accent color.
            case R.id.share:
                String activeText = "";
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        activeText = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String sentence = this.audioService.getNowPlayingText();
                    if (!(sentence == null || sentence.length() <= 0 || sentence.equals(getString(R.string.no_track)))) {
                        activeText = getString(R.string.listening_to, new Object[]{sentence});
                    }
                    AudioItem nowPlayingTrack = this.audioService.getCurrentItem();
                    if (nowPlayingTrack != null && nowPlayingTrack.hasShareableUri()) {
                        activeText = activeText + (activeText.length() > 0 ? " " : "") + nowPlayingTrack.uri;
                    }
                }
                if (activeText.length() == 0) {
                    activeText = getString(R.string.listening_to, new Object[]{ColorUtils.getColorName(this, this.accentColor)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", activeText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so a rebuilt list can scroll back to it.
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each section is filled from the stored trackInfo fields, and the heading,
     * divider and text of any empty section are hidden; this happens only while showingTrackInfo
     * is set and the view exists. For dialog 3, the info fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // A null or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(this.trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out, and it
                        // is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio100151.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Starts the fetch behind the progress dialog. Live streams are resolved by
            // StreamInfoTask unless the same URL failed last time; then empty info is shown at
            // once. Assets are read from the APK and other items through RemoteInfoTask. Each path
            // stores its task in metadataLoader so cancelling the dialog can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.Listener trackInfoReadyListener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onResolved(TrackInfo2 trackInfo) {
                                // A null result marks this uri as bad, so the next request for it
                                // skips the lookup. The null still reaches showTrackInfo, which
                                // then shows only the item title.
                                if (trackInfo == null) {
                                    Radio100151.this.lastBadHtml = item.uri;
                                }
                                Radio100151.this.showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask htmlTask = new StreamInfoTask(trackInfoReadyListener);
                        this.metadataLoader = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                // One completion callback serves both the asset lookup and the remote lookup.
                TrackInfoCallback metadataReadyListener = new Radio100151$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataReadyListener);
                    this.metadataLoader = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when one is set; for example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset abandons the fetch and removes the progress dialog
                        // without showing track info.
                        e.printStackTrace();
                        this.metadataLoader = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio100151.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // All items that are neither live streams nor assets are looked up through
                // RemoteInfoTask.
                RemoteInfoTask metadataTask = new RemoteInfoTask(metadataReadyListener);
                this.metadataLoader = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item nothing is fetched, and removing the progress dialog is posted
            // to the handler instead of happening during preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio100151.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithStoragePermission. The sound is
     * set with the stored track index only if the first result is granted. The pending pair is
     * cleared in every case, including a denial or an empty result array from an interrupted
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists it refreshes ads and then acts on the manager's last recorded
     * status. EXPANDED triggers a new expansion, SAVED a reload with the 86400000 ms max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio100151_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog text, the pending fetch item, the scroll offset (only while the info dialog
     * is showing), the spinner and refresh state, and the title text. onCreate reads the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action and player type 3, and registers three local
     * receivers, each guarded so they are not registered twice. onStop undoes all of this.
     * updateNowPlaying runs immediately, but it changes nothing until a connected service holds
     * this playlist.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while bound or while a bind is in progress, so two onStart calls
        // cannot bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            playbackFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, playbackFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds and clears both binding flags, and unregisters the receivers. Dropping the cached
     * title view lets the next connection rewrite the title. Stopping the spinner also clears any
     * recorded spinner request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio100151_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no toolbar color, so the control bar background changes only for a real color. The
     * accent always goes to applyThemeColors, where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with repeat OFF and the saved shuffle mode, sync it into the service and rebind the
     * list; LOADED also saves it and refreshes the now-playing controls. NOT_LOADED falls back to
     * expansion. ERROR with status ERROR_EXPANDING stops the spinner, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // Compared against the old playlist before it is replaced. The result is false
                // without a service or when the service holds a different playlist; a service with
                // no playlist counts as the same, and then also receives the new playlist
                // directly.
                if (Radio100151.this.audioService == null || Radio100151.this.audioService.getPlaylist() != null && !Radio100151.this.audioService.getPlaylist().isSameAs(Radio100151.this.playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio100151.this.getPlaylistMode();
                playlist = Radio100151_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio100151.this.playlist = playlist;
                    Radio100151.this.playlist.repeatMode = repeat;
                    Radio100151.this.playlist.shuffleMode = shuffle;
                    Radio100151.this.syncWithServicePlaylist(Radio100151.this.playlist);
                    Radio100151.this.setupPlaylistView();
                    Radio100151.this.savePlaylist();
                    if (samePlaylist) {
                        Radio100151.this.audioService.setPlaylist(Radio100151.this.playlist);
                        Radio100151.this.audioService.playerType = 3;
                    }
                    Radio100151.this.updateNowPlaying();
                    // A paused session on the new playlist resumes the blinking time label.
                    if (Radio100151.this.audioService != null && Radio100151.this.isPlayingThisPlaylist() && Radio100151.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio100151.this.startBlinking();
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio100151.this.expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                // Same rule as for LOADED: the comparison uses the playlist being replaced.
                if (Radio100151.this.audioService == null || Radio100151.this.audioService.getPlaylist() != null && !Radio100151.this.audioService.getPlaylist().isSameAs(Radio100151.this.playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio100151.this.getPlaylistMode();
                playlist = Radio100151_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio100151.this.playlist = playlist;
                    Radio100151.this.playlist.repeatMode = repeat;
                    Radio100151.this.playlist.shuffleMode = shuffle;
                    Radio100151.this.syncWithServicePlaylist(Radio100151.this.playlist);
                    Radio100151.this.setupPlaylistView();
                    if (samePlaylist) {
                        Radio100151.this.audioService.setPlaylist(Radio100151.this.playlist);
                        Radio100151.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager published no playlist.
                Radio100151.this.stopRefreshProgress();
            } else if (!"com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usakentucky.Radio100151.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts. A status name that is not a PlaylistStatus constant
                // makes valueOf throw.
                String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio100151.this.stopRefreshProgress();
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

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist, so a session on another playlist leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio100151.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws on null or unknown
                // text.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause at once, stops blinking and zeroes the progress before
                    // audio starts.
                    case Preparing:
                        if (Radio100151.this.audioService != null) {
                            Radio100151.this.setTitleText(Radio100151.this.audioService.getNowPlayingText());
                        }
                        Radio100151.this.updatePlaybackButtons(true);
                        Radio100151.this.stopBlinking();
                        if (Radio100151.this.seekBar != null) {
                            Radio100151.this.seekBar.setProgress(0);
                        }
                        Radio100151.this.setTimeText("0:00");
                        break;
                    // Stopped resets the progress and clears the title unless the title already
                    // shows no_track.
                    case Stopped:
                        Radio100151.this.resetProgress();
                        Radio100151.this.updatePlaybackButtons(false);
                        Radio100151.this.stopBlinking();
                        if (Radio100151.this.statusText != null && !Radio100151.this.statusText.equals(Radio100151.this.getString(R.string.no_track))) {
                            Radio100151.this.setTitleText("");
                        }
                        break;
                    // updateNowPlaying restarts the one-second ticks, which stopped while playback
                    // was not playing.
                    case Playing:
                        Radio100151.this.updateNowPlaying();
                        Radio100151.this.updatePlaybackButtons(true);
                        Radio100151.this.stopBlinking();
                        break;
                    case Paused:
                        Radio100151.this.updatePlaybackButtons(false);
                        Radio100151.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so each row's indicators follow the
                // player.
                RecyclerView.Adapter rowAdapter = Radio100151.this.playlistView.getAdapter();
                if (rowAdapter != null) {
                    rowAdapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek jump updates the bar and the label at once instead of waiting for the next
            // tick.
            if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio100151.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    Radio100151.this.seekBar.setProgress(seekPosition);
                    Radio100151.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                Radio100151.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // Empty text becomes no_track. While the service is stopped, new text is replaced by
            // an empty string when the current title is something other than no_track.
            if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio100151.this.getString(R.string.no_track);
                } else if (Radio100151.this.audioService != null && Radio100151.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio100151.this.statusText != null && !Radio100151.this.statusText.equals(Radio100151.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio100151.this.setTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED takes no action; ERROR shows its message in the title line.
            if (!"com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio100151.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads. It must be set before execute,
         * because doInBackground reads its fields from the background thread.
         */
        Radio100151 owner;

        /**
         * Returns true when any cache entry changed. With a service, it also aligns player states:
         * PLAYING or STREAMING entries that are not this playlist's current track become STOPPED,
         * and the current track's entry follows the service. QUEUED entries start downloading when
         * a network is available. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && this.owner.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isAvailable();
                if (this.owner.audioService != null) {
                    boolean playingThis = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty(), so
                    // isCurrent is compared against an empty item.
                    AudioItem current = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String file = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (this.owner.cacheService.hasEntry(file)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when storage is unavailable or
                                    // the file is gone. Example: downloaded is true but storage is
                                    // unmounted, so setDownloaded(false) runs and changed becomes
                                    // true.
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.cacheService.setDownloaded(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(file, true);
                                    } else {
                                        this.owner.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start only with a network, skipping live streams
                                // and non-downloadable tracks.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.cacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.owner.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service even when it has no cache
                            // entry; a stopped service leaves it unchanged.
                            if (playingThis && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag is reconciled with storage, and
                    // player states are left as they are.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String file = track.uri;
                            if (this.owner.cacheService.hasEntry(file)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setDownloaded(file, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(file, true);
                                    } else {
                                        this.owner.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only for an uncancelled run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.owner.playlistView != null) {
                RecyclerView.Adapter rowAdapter = this.owner.playlistView.getAdapter();
                if (rowAdapter != null) {
                    rowAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
