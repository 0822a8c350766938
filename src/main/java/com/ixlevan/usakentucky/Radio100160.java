/*
 * Runs a radio-station screen that lists stations, plays them through a bound AudioService and
 * offers per-row actions such as ringtone, notification, alarm, share and track info. In onCreate
 * the playlist is either built at once from the Radio100160 resource arrays or requested from
 * Radio100160_PlaylistManager, whose LOADED or EXPANDED broadcasts replace the shared playlist
 * field, reconcile it with the service and fill the RecyclerView. onStart binds the service and
 * registers the local receivers, and onStop saves, unbinds and unregisters them, so UI updates
 * happen only between those calls. Ringtone-type actions pass through a chain of write-settings
 * check, storage permission and setAsRingtone, carried across callbacks by pendingRequestCode and
 * pendingTrack.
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
 * Serves as its own listener for the control-bar buttons, for row clicks and for building row
 * context menus from PlaylistAdapter. Most state lives in fields shared between lifecycle
 * callbacks, service callbacks and broadcast receivers, so each method checks for null before
 * touching the service, the playlist or a view.
 */
public class Radio100160 extends AndromoActivity
                              implements
                              View.OnClickListener,
                              PlaylistAdapter.ItemClickListener,
                              PlaylistAdapter.ContextMenuListener {
    /**
     * DIALOG_TRACK_FETCH is shown while a task gathers details for a row; showTrackInfo then
     * removes it and shows DIALOG_TRACK_INFO with the collected text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_FETCH = 3;
    /**
     * Static, so every instance shares one reachability object; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentReachability reachability =
            new AndromoActivity.ParentReachability();
    private static boolean enabled = true;

    /**
     * Codes 1 to 3 serve both as the requestPermissions request codes and as the keys
     * requestStoragePermission switches on to choose a RingtoneManager type.
     */
    private static final int PERMISSION_CODE_RINGTONE       = 1;
    private static final int PERMISSION_CODE_NOTIFICATION   = 2;
    private static final int PERMISSION_CODE_ALARM          = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell that result from the permission results.
     */
    private static final int PERMISSION_CODE_WRITE_SETTINGS = 50;

    private int toolbarColor;
    /**
     * The value -1 means "not resolved yet"; onCreate then fills it from ColorUtils, and the share
     * actions use its colour name as fallback text.
     */
    int accentColor = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Both hold -1 when no ringtone-type request is open. They are set before any dialog or
     * prompt, read back in onActivityResult and onRequestPermissionsResult, and reset to -1 on
     * every decline, cancel and completion path.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType preferredType = PlayerType.STREAM;

    /**
     * Created once on first use and then reused by showToast, so a new message replaces the text
     * on the same toast object.
     */
    private Toast toast = null;

    /**
     * Default tint until applyToolbarTheme resolves a colour from the toolbar theme or from the
     * swatch; play, pause, stop, the title and the time label are tinted with themeColor.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect and in onStop.
     * bindRequested stops onStart and playTrack from issuing a second bindService while one is
     * still pending; onStop clears both after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide both whether onCreateItemContextMenu adds each entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * When true onCreateOptionsMenu forces the share action onto the toolbar; when false it
     * removes the item.
     */
    private boolean shareVisible = true;

    /**
     * Phase of the blink: each blinker tick applies the current value to the time label and then
     * flips it.
     */
    private boolean labelVisible = false;

    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;

    /**
     * Made without a Looper argument, so it posts to the thread that builds the activity; task
     * callbacks use it to move dialog changes back onto that thread.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioReceiver;

    private Radio100160.SetRingtoneReceiver ringtoneReceiver;

    private Radio100160.PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;

    private AudioCacheService audioCache;

    /**
     * The activity's own playlist object, which can differ from the one the service holds;
     * isServicePlaylist compares the two before any playback UI is updated.
     */
    private Playlist playlist;

    /**
     * One-shot autoplay requests from onCreate. Whichever of setupPlaylistView and
     * onServiceConnected first runs with both a playlist and a bound service consumes them;
     * autoPlayTrack wins over autoPlayFirst.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    private CacheBinding cacheHelper;

    /**
     * playlistExpandable says the track list must be built by the playlist manager; refreshNeeded
     * keeps the refresh item in the options menu. Both survive recreation through the instance
     * state.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;

    private CacheSyncTask cacheTask;

    private View trackInfoView;

    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    // Toggles the time label on and off while playback is paused
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        // Applies the stored phase and then inverts it, so successive ticks alternate VISIBLE and
        // INVISIBLE; stopBlinking afterwards forces VISIBLE so the label is not left hidden.
        @Override
        public void run() {
            if (timeView != null) {
                if (labelVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service once a second. A position of -1 means
     * the service has none, so the bar is set to -1 and the label reads 0:00. When no seek bar is
     * known the loop posts itself on the time label instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reschedules itself only while playing, so pausing or stopping
                    // ends the chain without any explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item as title, optional bracketed details and an optional
     * shareable uri, then wraps it in R.string.listening_to. Without a title the text is the uri
     * alone, or empty when the uri is empty too.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String track = name;

                // Album comes first when present, then artist and year, each joined by ", ".
                // Example: title "Song", album "LP", artist "Band", year "1999" gives "Song (LP,
                // Band, 1999)"; with no album it gives "Song (Band, 1999)", and with only a year
                // it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                   track += " (";
                   if (!hasAlbum) {
                       if (hasArtist) {
                           track += artist;
                           if (hasYear) {
                               track += ", " + year;
                           }
                       } else {
                           if (hasYear) {
                               track += year;
                           }
                       }
                   } else {
                       track += album;
                       if (hasArtist) {
                           track += ", " + artist;
                       }
                       if (hasYear) {
                           track += ", " + year;
                       }
                   }
                   track += ")";
                }

                // The uri is appended after a space only for items that report a shareable uri,
                // e.g. "Song (Band) http-address".
                if (item.hasShareableUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                result = track;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first, because the rationale dialog listeners and
     * onRequestPermissionsResult have no other way to learn the code and track. When storage
     * access is already granted it jumps straight to setAsRingtone and clears the pending pair.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override public void onClick(DialogInterface dialog, int which) {
                                             // showPermissionDialog attaches this one listener to
                                             // both OK and Cancel, so the button id decides: OK
                                             // asks the system, anything else drops the pending
                                             // request.
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Reads the field rather than the parameter because
                                                     // the listener runs later, when the user taps.
                                                     ActivityCompat.requestPermissions(Radio100160.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRequestCode);
                                                     break;
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrack = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override public void onCancel(DialogInterface dialog) {
                                             pendingRequestCode = -1;
                                             pendingTrack = -1;
                                         }
                                     }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code picks the ringtone type; a code other than 1 to 3 sets nothing but
            // still clears the pending pair.
            switch (requestCode) {
                case PERMISSION_CODE_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                }
                case PERMISSION_CODE_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                }
                case PERMISSION_CODE_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                }
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; the answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver. Callers pass 86,400,000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.ixlevan.usakentucky.Radio100160.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Radio100160_PlaylistManager.class);
        load.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100160_playlist.json");
        load.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Text shown in the track info dialog. It is filled by setStreamTrackInfo, read in
     * onPrepareDialog and written to and read from the instance state so an open dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * While the fetch dialog is up these hold the item being examined and its running task; the
     * cancel listener, showTrackInfo and onDestroy clear them.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Volatile so a write on one thread is seen by the UI thread; a live-stream url equal to it
     * skips the stream task and shows empty info at once.
     */
    volatile String lastBadHtml;

    /**
     * Task callbacks may call this off the UI thread, so pending state is cleared at once and the
     * dialog work is posted to the handler. There the fetch dialog is removed rather than
     * dismissed, the text is filled, scroll is reset to the top and the info dialog is shown.
     */
    void showTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            final TrackInfo2 result = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_FETCH);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcast;
        // The empty result is detected by comparing against TrackInfo2.empty() by reference, so
        // only a real result fills the station block.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Title, a blank line, then the song title. For example "Station" and "Live
            // talk" become "Station\n\nLive talk" with the platform line separator.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle()
                    : item.title;

            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, joined by the platform line separator with none after the bitrate.
            shoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so onPrepareDialog hides those sections for stream
        // results.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds an OK/Cancel dialog that hands both buttons to one click listener and back-press or
     * outside touches to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                          .setNegativeButton(android.R.string.cancel, onClickListener)
                          .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The pause button is shown only while playing and while the service holds this screen's
     * playlist; in every other case the play button is shown. Both buttons are looked up lazily in
     * case onCreate did not find them.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show = (playing && isServicePlaylist());

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (show) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (show) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the path the cache service maps the name to exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url except lastBadHtml; a null url gives false.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Last text put on the title label, kept even when the view is missing so it can be saved and
     * restored; the receivers compare it with R.string.no_track before clearing the title.
     */
    private String statusText;

    /**
     * On OK opens the system screen for this package's write-settings permission with
     * startActivityForResult; onActivityResult then checks the permission again and continues with
     * requestStoragePermission using the stored pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, PERMISSION_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. If the service has no playlist yet,
        // the new one is installed directly without index mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist object, index
                // mapping is skipped and only the playback state is copied. Otherwise the service
                // is left alone unless its playlist matches the new one.
                if (!service.equals(playlist)) {
                    if (!service.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service
                    // reports as current; otherwise the item is searched in the new playlist by
                    // identity and then by uri. Example: the service plays "b" at index 1, the new
                    // list has "b" at index 2, so index 2 is chosen.
                    int index = service.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range is not applied, and the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android 6.0 there is no runtime write-settings check, so the result is true; from
     * then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is returned; otherwise any phone type other than
     * NONE counts as telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            result = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage gives false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch colour of -1 means "use the theme": themeColor becomes the primary colour of the
     * toolbar_theme style when that attribute resolves, and otherwise keeps its previous value.
     * toolbarTint then takes that theme's accent colour with themeColor as fallback, and the
     * playback controls and labels are tinted with themeColor.
     */
    private void applyToolbarTheme(int colorFromSwatch) {
        int foreground;
        if (colorFromSwatch == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                foreground = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = foreground;
            }
        } else {
            foreground = colorFromSwatch;
            themeColor = foreground;
        }
        toolbarTint = themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) { play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) { pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) { title.setTextColor(themeColor); }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) { time.setTextColor(themeColor); }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) { stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Checks run in this order, each failure showing a long toast: storage mounted, playlist
     * present, valid index, not a live stream, and telephony when the type is the ringtone.
     * Passing all of them starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                       ringtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Disallow setting ringtone on devices not capable of telephony
                        if (hasTelephony() ||
                            type != RingtoneManager.TYPE_RINGTONE
                           )
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                           ringtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, which also affects the toasts in setAsRingtone that call it.
     */
    private String ringtoneTypeName(int type) {
        int titleId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(titleId);
    }

    /**
     * On connect the service comes from the binder's reference, the bound flag is set, the UI is
     * refreshed and blinking starts if the service is paused on this playlist. Then the playlists
     * are reconciled: an equivalent non-empty service playlist is adopted as the shared object, an
     * empty or missing one receives this activity's playlist, and a different non-empty one is
     * left in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isServicePlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // The playlist may still be loading when the binding arrives; in that case
            // reconciliation and autoplay wait for PlaylistManagerReceiver and setupPlaylistView.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (playlist.isSameAs(p)) {
                            // Adopting the service's object means the adapter, this activity and
                            // the service share one current index and playback state.
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio100160.this.playlistView.getAdapter();
                            if (adapter != null) { adapter.setPlaylist(p); }
                        }
                    } else {
                        // Copy new playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A pending autoplay runs once the binding exists. A specific track takes
                    // precedence over the first track, and both are cleared so the autoplay never
                    // repeats. As in setupPlaylistView, a track starts only when the service is
                    // stopped, or paused on another playlist.
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connect selects the shared audio cache file and then preloads this screen's own cache
     * file, in that order; on disconnect drops the bound flag and the cache helper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCache = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            audioCache.selectCache("audio_cache.dat");
            audioCache.preloadCache("Radio100160_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private boolean cacheBound;

    /**
     * Finds the label lazily and ignores the text when the layout has no such view.
     */
    private void setTimeText(String s) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(s);
        }
    }

    /**
     * The index is an adapter position: the local playlist's cursor moves first, then the item is
     * read through the adapter. With a bound service the playlist is handed over and a play intent
     * with the index is sent. titleView is cleared so the next updatePlaybackUi writes the new
     * title. When the binding is gone a rebind is started, and onServiceConnected refreshes the
     * UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                startService(play);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The text is stored even when no view is found, so the saved instance state keeps it.
     */
    private void setTitleText(String s) {
        statusText = s;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Publishes an empty playlist skeleton through the manager's static setter before starting the
     * EXPAND service. The manager receives the resource array ids for files, titles, descriptions
     * and types, and is asked to save the result to the JSON file. The refresh item shows progress
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    protected void expandPlaylist() {
       Intent expand = new Intent("com.ixlevan.usakentucky.Radio100160.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio100160_PlaylistManager.class);
       Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
       builder.name = "Radio100160/radio_playlist_30";
       builder.source = Playlist.PlaylistSource.AUTOMATIC;
       builder.shuffleMode = getPlaylistMode();
       builder.repeatMode = Playlist.RepeatMode.OFF;
       builder.id = getClass().getName();

       Radio100160_PlaylistManager.setCurrentPlaylist(builder.build());
       expand.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100160_track_files);
       expand.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100160_track_titles);
       expand.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100160_track_descriptions);
       expand.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100160_track_types);
       expand.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100160_playlist.json");
       expand.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       startService(expand);

       showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row.
     */
    private void setupPlaylistView() {
        if (playlistView == null) { return; }
        if (playlistView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_radio100160;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayout);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        restoreScrollPosition();

        // Autoplay needs both a playlist and a bound service; when the service is missing the
        // flags stay set for onServiceConnected. A track starts only if the service is stopped, or
        // paused on another playlist.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist p = audioService.getPlaylist();
                    boolean same = playlist.isSameAs(p);
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    Playlist p = audioService.getPlaylist();
                    boolean same = playlist.isSameAs(p);
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay pending the method ends here; autoPlayFirst is cleared only
                    // after an attempt has been made.
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * A preferences file named for the audio activity, not for this class, unlike getPreferences,
     * which keeps the per-activity scroll and playback values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE name wins; valueOf throws IllegalArgumentException if the stored text
     * is not a ShuffleMode name. Without one the mode comes from the local playlist, then from the
     * service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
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

    /**
     * Scrolls to the row saved by savePlaybackState, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = Radio100160.this.getPreferences(Context.MODE_PRIVATE);
        int lastIndex = 0;
        if (prefs != null) {
            lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's playback state name and current index. commit writes
     * synchronously, so the values are on disk before the activity goes further.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }
            SharedPreferences prefs = Radio100160.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Runs only when the label is known, and then forces it visible so a stop between ticks does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeView != null) {
            progressBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs the local one; the receivers and
     * button handlers use it to tell whether service events concern this screen.
     */
    private boolean isServicePlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * startProgressPending records a refresh started before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found. It is also saved across
     * recreation.
     */
    boolean startProgressPending;
    MenuItem refreshItem;

    /**
     * Expands the refresh item's action view when the menu exists, otherwise remembers the
     * request.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Acts only when the service plays this screen's playlist. The title is written only when
     * titleView is null, which playTrack and onStop arrange, and the lookup in setTitleText fills
     * it so later calls skip it. The once-a-second progress loop starts one second later while
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isServicePlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int playbackPosition = audioService.getPosition();
                    if (playbackPosition != -1) {
                        setTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager's static holder before the SAVE service starts,
     * because the save works on whatever that holder contains.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.ixlevan.usakentucky.Radio100160.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio100160_PlaylistManager.class);
        save.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100160_playlist.json");
        Radio100160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Every broadcast is ignored unless the service currently plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) return;

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                // Preparing shows the service's title, the pause button and a zero position;
                // Stopped resets the position and clears the title unless it reads
                // R.string.no_track; Playing restarts the progress loop; Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }
                // After any state change every row is redrawn so the adapter can show the new
                // state of the current track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes R.string.no_track. While the service is stopped a
                // non-empty text is replaced by "" unless the title currently reads no_track or
                // nothing was set, so a stopped player does not show a stale title.
                String message = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String ready = statusText;
                    if (ready != null && !ready.equals(getString(R.string.no_track))) { message = ""; }
                }
                setTitleText(message);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String msg = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (msg != null) { setTitleText(msg); }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is looked up and forced onto the toolbar with the share icon when
        // shareVisible is true, and removed otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when refreshNeeded; its reference lets showRefreshItem and
        // hideRefreshItem reach it later, and a refresh started before the menu existed is
        // replayed now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Cases that leave result false, such as the two shuffle items, are also passed to the
        // superclass. The repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            // Refresh saves the scroll and playback state first, then rebuilds the playlist
            // through the manager.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text when it has a track and the
                // text is not R.string.no_track, plus the current item's uri when shareable.
                // Otherwise it comes from the local playlist's current item, and as a last resort
                // from the accent colour's name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0) {
                        String ready = s;
                        if (!ready.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, s);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        boolean locationSharable = current.hasShareableUri();
                        if (locationSharable) {
                            if (message.length() > 0) { message += " "; }
                            message += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                                        ColorUtils.getColorName(this, accentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);

                result = true;
                break;
            }
        }
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means no swatch and leaves the controls bar unchanged; the text colour
     * goes to applyToolbarTheme, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgcolor, int textcolor) {
        if (bgcolor != -1) {
            toolbarColor = bgcolor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textcolor);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields. OK and cancel both clear showingTrackInfo so a recreated activity does
     * not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        if (id == DIALOG_TRACK_INFO) {
            View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                          null);
            trackInfoView = view;

            result = new android.support.v7.app.AlertDialog.Builder(this)
                                          .setTitle(R.string.track_info_dialog_title)
                                          .setView(view)
                                          .setPositiveButton(android.R.string.ok,
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog,
                                                                     int which) {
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

        } else if (id == DIALOG_TRACK_FETCH) {
            ProgressDialog dlg = new ProgressDialog(this);
            result = dlg;
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // Cancelling the fetch interrupts the running task and removes the dialog; without a
            // pending task the cancel has no further effect.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_FETCH);
                    }
                }
            });
        } else {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Runs before every display of a managed dialog, so the info text is refreshed and a fetch is
     * started each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown together only when the text is
            // non-empty and hidden together otherwise; an empty title shows
            // R.string.track_has_no_title instead.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = null;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View heading = null;
                    View line = null;

                    TextView artist = null;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (artist != null) { artist.setVisibility(View.GONE); }
                    }

                    TextView album = null;
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (album != null) { album.setVisibility(View.GONE); }
                    }

                    TextView year = null;
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (year != null) { year.setVisibility(View.GONE); }
                    }

                    TextView shoutcast = null;
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (shoutcast != null) { shoutcast.setVisibility(View.GONE); }
                    }

                    TextView description = null;
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The restore is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no effect.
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
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (description != null) { description.setVisibility(View.GONE); }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_FETCH) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are resolved through StreamInfoTask unless the url equals
                // lastBadHtml, in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    boolean maybeBadHtml = isNewHtml(html);
                    if (maybeBadHtml) {
                        pendingItem = item;
                        StreamInfoTask resolver = new StreamInfoTask(new Radio100160$15(this,
                                                                                            item));
                        pendingTask = resolver;
                        resolver.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio100160$16(this, item);
                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder when there is one: folder "radio" and uri "a.mp3" become
                    // "radio/a.mp3". Other items go to RemoteInfoTask with their uri.
                    if (item.isAsset()) {
                        AssetInfoTask asTask = new AssetInfoTask(listener);
                        pendingTask = asTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            asTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio100160$17(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A fetch dialog shown with no pending item, for example after restore without
                // one, posts a follow-up instead of starting a task.
                if (handler != null) {
                    handler.post(new Radio100160$18(this));
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 track info, 1
     * ringtone, added only with telephony, 2 notification, 3 alarm and 4 share.
     * onContextItemSelected decodes the pair.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int index = position;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id; -1 goes straight to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Ringtone-type actions need write-settings access first; without it
            // requestWriteSettings opens the system screen and onActivityResult resumes with the
            // storage step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) { requestStoragePermission(PERMISSION_CODE_RINGTONE, index); }
                    else { requestWriteSettings(PERMISSION_CODE_RINGTONE, index); }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) { requestStoragePermission(PERMISSION_CODE_NOTIFICATION, index); }
                    else { requestWriteSettings(PERMISSION_CODE_NOTIFICATION, index); }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) { requestStoragePermission(PERMISSION_CODE_ALARM, index); }
                    else { requestWriteSettings(PERMISSION_CODE_ALARM, index); }
                }
                break;
            case 4:
                if (shareAllowed) {
                    String shareText;
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Share uses the same text as buildNowPlayingText; an empty result
                            // falls back to the accent colour's name.
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                                      ColorUtils.getColorName(Radio100160.this, accentColor));
                            } else {
                                shareText = message;
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // The row's item is stored and the fetch dialog shown; onPrepareDialog then starts the
            // matching task.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_FETCH);
                    }
                }
                break;
            }
            // Downloadable, non-live items are downloaded and then played. A play PendingIntent
            // carries the index, player type, playlist id, manager prefix, title and a
            // PendingIntent to reload the JSON playlist. Separate IdGenerator request codes keep
            // these PendingIntents from matching earlier ones, which would otherwise be reused.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestToPlay = IdGenerator.next();
                        Playlist p = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio100160_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio100160_PlaylistManager.createLoadIntent(this,
                                                                                         "Radio100160_playlist.json");
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this,
                                                                         requestToPlay,
                                                                         playIntent,
                                                                         0);

                        if (pending != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the play PendingIntent is sent to
                            // AudioCacheService.
                            if (audioCache != null) {
                                audioCache.startDownload(track.uri,
                                                         false,
                                                         true,
                                                         pending);
                            } else {
                                Intent download = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                download.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
                                download.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                download.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pending);
                                startService(download);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without playing, through the bound cache when available and through a
            // service intent when not.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCache == null) {
                            Intent download = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
                            download.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
                            download.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCache.download(track.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    if (audioCache != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCache.cancelDownload(track.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the service's current track of this playlist; for any
            // other row they do nothing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            // For the service's current track the playback is stopped and its saved progress reset
            // to 0 bytes; for other rows only the progress is reset, which needs the cache
            // service. Rows are redrawn only when something changed.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean needsUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCache != null) {
                                audioCache.setProgressBytes(playlist.getUri(index), 0);
                            }
                            needsUpdate = true;
                        } else if (audioCache != null) {
                            audioCache.setProgressBytes(playlist.getUri(index), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound cache, or by sending a DELETE intent when
            // the cache is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCache == null) {
                            Intent delete = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            delete.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
                            startService(delete);
                        } else {
                            audioCache.deleteCached(track.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task with interruption and drops the service reference; unbinding
     * already happened in onStop.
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
     * Binds with the START action unless a binding exists or is pending. The three receivers are
     * registered with the local broadcast manager, which delivers only within this process, and
     * the null checks keep a repeated onStart from registering twice. broadcastManager must
     * already exist, which onCreate ensures.
     */
    @Override
    public void onStart() {
        super.onStart();
        preferredType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.ixlevan.usakentucky.audio.action.START",
                            null, this, AudioService.class);
            i.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);

            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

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
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a bound service yet this does nothing; onServiceConnected refreshes the UI once
        // the binding arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that an instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100160_activity_title);

        // NO_ID lets the inflated controls keep the id declared in their own layout; if inflation
        // yields no view the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) { controls.setVisibility(View.GONE); }
        }
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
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

        // The list view must exist in audio_main; it is used without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) { accentColor = ColorUtils.getAccentColor(this); }

        boolean fetchingTrackInfo = false;
        // Restores the track info state. fetchingTrackInfo becomes true when the info dialog was
        // open or an item was still being fetched, and later chooses the playlist load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fetchingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { fetchingTrackInfo = true; }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        final Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack from the launch intent counts only on a fresh start, so rotation does
            // not replay it. autoPlayFirst also needs a fresh start that did not come from a
            // notification.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = savedInstanceState == null && !launchedFromNotification;

        // When the manager is idle, an expandable track list is loaded from the saved JSON and a
        // plain one is built directly from the resource arrays and shown at once.
        if (!Radio100160_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio100160_track_types,
                                                       R.array.Radio100160_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0;
                if (!showingTrackInfo && !fetchingTrackInfo) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. 24 hours, which fits in an int.
                    // While track info is shown or being fetched the age is 0 instead.
                    maxAge = 1000 * 60 * 60 * 24;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio100160/radio_playlist_30";
                builder = builder.addTracks(this,
                                                R.array.Radio100160_track_files,
                                                R.array.Radio100160_track_titles,
                                                R.array.Radio100160_track_descriptions,
                                                R.array.Radio100160_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // When the manager is busy its broadcast will deliver the playlist; expandability is
            // recomputed only on a fresh start, since a restore already brought it back, and
            // refresh progress is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Radio100160_track_types,
                                          R.array.Radio100160_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio100160_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the controls take the toolbar theme's colour until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts at its current index, or at
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                    play.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    startService(play);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local cursor moves and the rows are redrawn, with no playback.
                if (isServicePlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
                // step; OFF is the starting point when there is no playlist.
                Playlist.RepeatMode mode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        boolean saving = Radio100160_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !saving) { savePlaylist(); }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing both flags after unbinding lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Dropping the cached views makes the next updatePlaybackUi look them up again and rewrite
        // the title.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and playback state every time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: EXPANDED runs the expansion again, SAVED
        // reloads the JSON if it is at most 24 hours old, and other statuses leave the playlist
        // alone.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio100160_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate, including "LastBad7Html", so any rename must
        // change both places.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown; otherwise no offset is
        // written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the playlist manager's broadcasts, which onStart registers and onStop unregisters.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsService = false;

                // sameAsService compares the service with the old playlist, before it is replaced,
                // and is also true when the service has no playlist. It can be true only with a
                // bound service, so the later audioService calls are reached only with one.
                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    if (service == null || service.isSameAs(playlist)) {
                        sameAsService = true;
                    }
                }
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                // The loaded playlist comes from the manager's static holder; repeat is forced OFF
                // and shuffle follows the saved mode.
                final Playlist playlist = Radio100160_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio100160.this.playlist = playlist;
                    Radio100160.this.playlist.repeatMode = repeatMode;
                    Radio100160.this.playlist.shuffleMode = shuffleMode;

                    // The service playlist is synced before the view is bound, then the result is
                    // saved back to the JSON file.
                    syncServicePlaylist(Radio100160.this.playlist);
                    setupPlaylistView();

                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(Radio100160.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isServicePlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = false;

                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    if (service == null || service.isSameAs(playlist)) {
                        sameAsService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist playlist = Radio100160_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio100160.this.playlist = playlist;
                    Radio100160.this.playlist.repeatMode = repeatMode;
                    Radio100160.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio100160.this.playlist);
                    setupPlaylistView();

                    if (sameAsService) {
                        audioService.setPlaylist(Radio100160.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100160.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the STATUS text is not a PlaylistStatus name; only
                // ERROR_EXPANDING changes the UI, by hiding the refresh progress.
                String value = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. With the permission now granted and a
        // request pending, the storage step follows; otherwise the pending request is dropped.
        switch (requestCode) {
            case PERMISSION_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrack != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The callback carries no track, so the index stored in pendingTrack is used. The pending pair
     * is cleared after every code, including the ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Sets the mode on the service and on the local playlist and stores REPEAT_MODE with a
     * synchronous commit; the toast appears only for a non-empty message, and the menu handlers
     * pass null.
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

    /**
     * Sets the shuffle mode on the local and the service playlist, which may be the same object,
     * and stores PLAYLIST_MODE, which getPlaylistMode reads first from then on.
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
        SharedPreferences prefs = getPrefs();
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

    // Brings cache entries in line with the files on disk and with the service's playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist, service and cache through this reference from its
         * background thread.
         */
        Radio100160 activity;

        /**
         * The result is the Boolean from doInBackground; rows are redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean refreshNeeded = (Boolean) result;
            if (!isCancelled()) {
                if (refreshNeeded) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A downloaded flag is kept only while storage is available and the cached file exists. A
         * DOWNLOADED state without the flag is either confirmed or reset to NONE. Queued remote
         * non-live items start downloading when connected.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCache != null) {
                // onWifi holds NetworkState.isStorageAvailable(), and every downloaded check
                // requires it together with the file on disk.
                boolean onWifi = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    // currentTrack is the service's item only when the service plays this
                    // playlist; sameTrack is acted on only together with sameTrackAsServiceTrack.
                    boolean sameTrackAsServiceTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = sameTrackAsServiceTrack
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentTrack);
                            if (activity.audioCache.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
                                // A set flag with no file clears the flag. A DOWNLOADED state
                                // without the flag is confirmed when the file exists and reset to
                                // NONE when it does not; both cases mark the list changed.
                                if (cacheItem.downloaded) {
                                    if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCache.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCache.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // If file is Queued and device is connected, download it
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live items start downloading when
                                // connected, without marking a change. A PLAYING or STREAMING
                                // entry that is not the service's current track becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCache.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                           && (!sameTrackAsServiceTrack || !sameTrack)) {
                                    activity.audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If file is the one currently being streamed or
                            // already playing in the service, set its state
                            if (sameTrackAsServiceTrack && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded checks run; the continue
                    // statements skip items that needed no change so changed stays false for them.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCache.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCache.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCache.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCache;
            }
            // Autoboxed to Boolean, the value onPostExecute casts back.
            return changed;
        }
    }
}
