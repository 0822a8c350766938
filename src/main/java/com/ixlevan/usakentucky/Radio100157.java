/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService and keeps
 * the activity's Playlist object and the service's in step. The playlist is built at once from
 * four resource arrays, or, when those arrays need expansion, it is loaded, expanded and saved by
 * Radio100157_PlaylistManager; that service's local broadcasts reach PlaylistManagerReceiver,
 * which installs the new list and redraws it. Service state, position and title broadcasts reach
 * AudioServiceReceiver, which updates the music control bar. Button, menu and context menu
 * handlers send play, pause, stop, download and ringtone requests as service intents. onStart
 * binds the service and registers the receivers and onStop undoes both, so updates arrive only
 * between those calls; track info is fetched by background tasks behind a progress dialog (ID 3)
 * and shown in a managed dialog (ID 2) whose text lives in fields kept in the saved instance
 * state.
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

public class Radio100157 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity may be
     * started, passing the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker =
        new AndromoActivity.ParentReachability();
    /**
     * Stays -1 until onCreate stores ColorUtils.getAccentColor in it; both share handlers then
     * pass it to ColorUtils.getColorName to build a "listening to" text when no track text could
     * be made.
     */
    int fallbackArtId = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True from onServiceConnected until the next onStop or disconnect; playTrack and onStart read
     * it to decide whether a new bindService call is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Taken from the binder in playerConnection; null before the first connection and after
     * onDestroy, so nearly every caller checks it first. onStop and onServiceDisconnected leave it
     * set.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null the download and delete menu actions fall back
     * to starting AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered with the LocalBroadcastManager in onStart and
     * unregistered and nulled in onStop; the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync cannot redraw the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    // Track info dialog:
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog (ID 2). fillTrackInfo or the tag
     * callback in onPrepareDialog fills them, the instance state saves and restores them, and
     * onPrepareDialog reads them on every show, so an open dialog can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view in pixels; captured in onSaveInstanceState,
     * reapplied by onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Non-null while info for this item is being fetched. It is saved as a parcelable, and a
     * restored non-null value makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info AsyncTask; the progress dialog's cancel listener and onDestroy cancel it,
     * and each task's result path sets it back to null.
     */
    TrackInfoTask loadTask;
    /**
     * Compared in isNewHtml: a live stream whose URI equals this value skips the network lookup
     * and its dialog shows the item's own data at once. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;  // Last stream URL whose info could not be read
    /**
     * True while dialog 2 should be visible; its OK button and cancel listener clear it.
     * onPrepareDialog fills the dialog only when it is set, and onCreate uses it, like
     * pendingItem, to request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    // Playlist automatic expansion:
    private boolean playlistExpandable;
    /**
     * True for a fresh launch not started from a notification. refreshPlaylistView and
     * onServiceConnected both clear it once they have a playlist and a service, so track 0 is
     * started at most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChangePending;
    /**
     * Records that the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it then. It is kept in the saved instance state.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
     * when this is false.
     */
    private boolean needRefresh;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until onCreateOptionsMenu runs, and also when that method
     * removed the item.
     */
    private MenuItem refreshItem;
    /**
     * The playlist shown in the list. onServiceConnected replaces it with the service's own
     * instance when the two match, and PlaylistManagerReceiver replaces it with the manager's
     * loaded playlist, so no code should keep an older reference.
     */
    private Playlist playlist;
    // Music control bar color and the colors of its controls:
    private int toolbarColor;
    /**
     * applyToolbarTheme overwrites this with the sampled text color or the toolbar theme's primary
     * color.
     */
    private int controlColor = 0xdfffffff;  // Buttons, track title, time display
    /**
     * Set by applyToolbarTheme to the toolbar theme's accent color, with controlColor as the
     * fallback.
     */
    private int accentColor = 0xdfffffff;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and restored into
     * the title view; the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    private CacheBinding cacheBinder;
    /**
     * Looked up only by the Stopped branch of AudioServiceReceiver and nulled in onStop; the
     * progress code uses the time text alone while it is null.
     */
    private SeekBar seekBar;
    private TextView timeText;
    /**
     * Cached title view. playTrack and onStop set it to null, and updatePlaybackUi reloads the
     * title from the service only while it is null, so clearing it is what makes the next update
     * fetch the new title.
     */
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toggled by the blink runnable on each run; it starts false, so the first run hides the time
     * text.
     */
    private boolean blinkOn = false;
    // Makes the time display blink while paused:
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(timeText != null) {
                // With blinkOn false the text is hidden and the flag flips to true, so the next
                // call shows it again; the pair repeats for as long as the blinker keeps calling.
                if(blinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                }
                else {
                    timeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    // Context menu options:
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    // Permission request state:
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the info
     * callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so a recreation does not replay it; -1 means none, and the first consumer resets
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Creates a String containing the track's title, album, artist and year.
     *
     * @param item The track to examine.
     * @return The "listening to" text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)",
        // then a space and the URI when the item has a shareable URI. With no title the text is
        // just the URI, and with neither it stays empty.
        String text = "";

        if(item != null) {
            String nowPlaying = item.title;

            if(nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String composer = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;

                // Parts are added in the order album, artist, year, joined by ", " and only when
                // non-empty, so the parentheses are opened only when at least one part will go
                // inside them.
                if(hasAlbum || hasArtist || hasComposer) {
                    nowPlaying += " (";

                    if(hasAlbum) {
                        nowPlaying += album;

                        if(hasArtist) {
                            nowPlaying += ", " + artist;

                            if(hasComposer) {
                                nowPlaying += ", " + composer;
                            }
                        }
                        else if(hasComposer) {
                            nowPlaying += ", " + composer;
                        }
                    }
                    else if(hasArtist) {
                        nowPlaying += artist;

                        if(hasComposer) {
                            nowPlaying += ", " + composer;
                        }
                    }
                    else if(hasComposer) {
                        nowPlaying += composer;
                    }

                    nowPlaying += ")";
                }

                if(item.hasShareableUri()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }

                text = nowPlaying;
            }
            else {
                String url = item.uri;

                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Even an empty text goes through the listening_to format, so the result then holds only
        // that resource's fixed wording.
        return getString(R.string.listening_to, text);
    }
    /**
     * Call this to request permission to set the ringtone on Android 6.0+.
     *
     * @param requestCode The permission request code passed to handler.
     * @param type        The position of the selected track.
     */
    private void requestRingtoneSet(
        final int requestCode, final int type
    ) {
        // Stored first because the rationale dialog's listener reads pendingRequestCode later, and
        // onRequestPermissionsResult reads pendingRequestType when the user's answer arrives.
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        // Is permission granted?
        if(ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {

                // Must wait for the user to respond via onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode
                );
            }
            // Explain why we need the permission:
            else {
                // Reached when the user has refused before: a confirmation dialog explains the
                // need, OK asks for the permission again, and Cancel, any other button or
                // cancelling the dialog clears the pending request.
                final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Must wait for the user to respond via onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(
                                    Radio100157.this,
                                    new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode
                                );

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
        }
        // Permission is already granted:
        else {
            // The permission is already held, so the sound is set right away: request code 1 maps
            // to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and any other code
            // does nothing.
            switch(requestCode) {
                case 1:
                    setRingtoneOfType(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Only this synchronous branch clears the pending values here; the request paths above
            // leave them for the asynchronous answer.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    /**
     * Sends intent to PlaylistManager to save this playlist to internal storage.
     */
    private void savePlaylist() {
        // The playlist travels through the static setLoadedPlaylist slot rather than as an intent
        // extra; the intent only names the fixed JSON file. The PLAYLIST_SAVED broadcast that
        // PlaylistManagerReceiver listens for leads to no action.
        final Intent iSave;

        iSave = new Intent("com.ixlevan.usakentucky.Radio100157.PlaylistManager.action.SAVE",
            null, this, Radio100157_PlaylistManager.class
        );

        iSave.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100157_playlist.json"
        );

        Radio100157_PlaylistManager.setLoadedPlaylist(playlist);

        startService(iSave);
    }
    /**
     * Sends an intent to PlaylistManager service to load the playlist from internal storage.
     *
     * @param maxPlaylistAgeMillisecs The maximum age (in milliseconds) of a saved playlist.
     */
    private void requestPlaylistLoad(final long maxPlaylistAgeMillisecs) {
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED,
        // on which it asks for an expansion instead. Callers pass either 86,400,000 ms (24 hours)
        // or 0 as the maximum age.
        final Intent iLoad;

        iLoad = new Intent(
            "com.ixlevan.usakentucky.Radio100157.PlaylistManager.action.LOAD", null, this,
            Radio100157_PlaylistManager.class
        );

        iLoad.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100157_playlist.json"
        );
        iLoad.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs
        );

        startService(iLoad);
    }
    /**
     * Sets the shuffle mode of the playlists and stores it in the preferences.
     *
     * @param mode The new shuffle mode.
     * @param text A message to show, or null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
        // The service may hold its own Playlist instance, so the mode is written to both lists,
        // then committed synchronously under PLAYLIST_MODE, which getPlaylistMode reads first on
        // later calls. A null or empty text shows no toast.
        final Playlist servicePlaylist;

        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();

        if(prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();

            if(ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /**
     * Sets the repeat mode of the player and the playlist and stores it in the preferences.
     *
     * @param mode The new repeat mode.
     * @param text A message to show, or null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
        // The service receives the mode through its setRepeatMode method rather than a direct
        // field write, and the mode is stored under REPEAT_MODE in the same preferences file.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();

        if(prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();

            if(ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /**
     * Called from the stream task's listener. It clears loadTask and pendingItem at once so a
     * later cancel or instance save does not act on a finished load, and posts the dialog work to
     * the main thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        loadTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog both dismisses the progress dialog and drops the managed
                    // instance, so the next showDialog(3) builds a fresh one before
                    // onPrepareDialog starts a new load.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Puts track info into instance fields so it can be saved and restored.
     *
     * @param item The item whose info is loaded.
     * @param info The TrackInfo2 object, which may be null.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Artist, album and year stay empty on this path; only file tags fill them, in
        // onPrepareDialog's tag callback.
        final String artist = "";
        final String album = "";
        final String year = "";
        String shoutcast = "";

        // empty() is compared by identity, so only the shared empty instance means "no info". With
        // info, a reported song title follows the item title and a blank line, e.g. "Station",
        // newline, newline, "Song"; otherwise the item title is used alone.
        if(info != null && info != TrackInfo2.empty()) {
            final String newline = System.getProperty("line.separator");
            String streamTitle = info.getSongTitle();

            if(streamTitle.length() > 0) {
                streamTitle = item.title + newline + newline + streamTitle;
            }
            else {
                streamTitle = item.title;
            }

            trackInfoTitle = streamTitle;
            // Five lines, each from a string resource: online or offline depending on whether
            // status is nonzero, current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            shoutcast =
                getString(
                    info.status != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline
                )
                    + newline
                    + getString(
                        R.string.metadata_current_listeners, info.currentListeners,
                        info.uniqueListeners
                    )
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = item.description;
    }
    /**
     * Creates a simple confirmation dialog.
     *
     * @param message        The message to display.
     * @param listener       The handler for the button clicks.
     * @param cancelListener The handler for cancellation.
     */
    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener
    ) {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers dismissal without a button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }
    /**
     * Pause is shown only while playing and while this activity's playlist is the service's; in
     * every other case play is shown, so the two buttons are never visible together.
     */
    private void updatePlayButtons(final boolean enable) {
        final boolean playing = enable && isCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Determines whether the cached copy of a file exists.
     *
     * @param uri The file's URI.
     * @return True if the cache service knows a path for the URI and that file exists.
     */
    private boolean isFileCached(final String uri) {
        // Empty or null URIs and a missing cache service give false without touching the file
        // system. CacheSyncTask passes a cache entry's file name here.
        if(audioCacheService != null && uri != null && uri.length() > 0) {
            final File cacheFile = new File(audioCacheService.getCachedFilePath(uri));

            return(cacheFile.exists());
        }

        return(false);
    }
    /**
     * A null URL is never new; any other URL is new unless it equals the last stream that returned
     * no info.
     */
    private boolean isNewHtml(final String url) {
        return(url != null && !url.equals(lastBadHtml));
    }
    /**
     * Records the request and asks the user, before opening the system screen, to let the app
     * change settings; the answer returns to onActivityResult under request code 50, which
     * continues the ringtone request.
     */
    private void requestWriteSettings(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        final DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the write-settings
                        // screen for this app.
                        final Intent iAskPermission = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        iAskPermission.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        startActivityForResult(iAskPermission, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }
    /**
     * Points currentPlaylist at the track the service is playing, copies the service's playback
     * state and then hands the list to the service. When the service's playlist is a different
     * object and isSameAs says it is another playlist, the method returns without touching the
     * service.
     */
    private void syncPlaylistWithService(Playlist currentPlaylist) {
        int newCurrentTrack;

        if(audioService != null && currentPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();

            if(audioPlaylist != null) {
                // Runs before any comparison of the two playlists below.
                Playlist.prepare();

                // Isn't this the same playlist?
                if(!audioPlaylist.equals(playlist)) {
                    // Playlists with other types of tracks are left alone:
                    if(!audioPlaylist.isSameAs(currentPlaylist)) {
                        // Returning here leaves a service that plays another playlist with both
                        // its own list and its player type.
                        return;
                    }

                    // First priority: audioPlaylist's track (because this is the
                    // playlist that's being played).
                    newCurrentTrack = audioPlaylist.getCurrentIndex();

                    // Playlist has no current track, or it's not the one that's playing?
                    if(
                        newCurrentTrack == -1 ||
                        !AudioItem.areSame(
                            audioPlaylist.getItem(newCurrentTrack), audioService.getCurrentItem()
                        )
                    ) {
                        // Get audioService's current track, and try to find it in playlist.
                        final AudioItem altItem = audioService.getCurrentItem();

                        if(altItem != null) {
                            // Example: the service plays the item with URI X, its own list's
                            // current index no longer holds that item, and currentPlaylist holds X
                            // at position 6; indexOf finds it by item, or indexOfUri by URI when
                            // the item objects differ, and 6 becomes the current index.
                            newCurrentTrack = currentPlaylist.indexOf(altItem);

                            // Did not find AudioItem? Try to find audioService's track
                            // by its URI.
                            if(newCurrentTrack == -1) {
                                newCurrentTrack = currentPlaylist.indexOfUri(altItem.uri);
                            }
                        }
                        else {
                            newCurrentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves currentPlaylist's current index
                    // unchanged.
                    if(currentPlaylist.isValidIndex(newCurrentTrack)) {
                        currentPlaylist.setCurrentIndex(newCurrentTrack);
                    }
                }

                // Track is synchronized. Now synchronize state.
                currentPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist at all, so whenever both the service
            // and the list exist and the early return was not taken, the service ends up with
            // currentPlaylist and player type 3.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
        }
    }
    private void showToast(final String text) {
        if(text != null) {
            final int length = text.length();

            if(length > 0) {
                // The Toast is created once with empty text and reused for every later message.
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }
    /**
     * A tint of -1 means no sampled text color: controlColor then comes from the toolbar theme's
     * primary color, and stays as it was when the theme attribute is not found. accentColor uses
     * the theme's accent with controlColor as fallback.
     */
    private void applyToolbarTheme(final int toolbarTextTint) {
        final int defThemeResId;
        final int themeResId;
        final ImageView play;
        final ImageView pause;

        if(toolbarTextTint == -1) {
            // <-- No sampled color; use the theme's.
            defThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if(defThemeResId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defThemeResId));
            }
        }
        else {
            controlColor = toolbarTextTint;
        }

        accentColor = controlColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if(themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, themeResId), controlColor
            );
        }

        play = (ImageView)findViewById(R.id.play);

        if(play != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color, so the buttons take
            // controlColor whatever color their drawables have.
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        pause = (ImageView)findViewById(R.id.pause);

        if(pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTrack = (TextView)findViewById(R.id.track_title);

        if(currentTrack != null) {
            currentTrack.setTextColor(controlColor);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if(timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        final ImageView stop = (ImageView)findViewById(R.id.stop);

        if(stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Uses an intent to call the ringtone service, which will asynchronously set the ringtone. The
     * activity will be notified of the completion event via a broadcast.
     *
     * @param trackPosition The position of the selected track in the playlist.
     * @param ringtoneType  The ringtone type. Must be a valid constant in RingtoneManager.
     */
    private void setRingtoneOfType(final int trackPosition, final int ringtoneType) {
        // Not mounted?
        if(!isExternalStorageReady()) {
            // Nothing can be written without mounted external storage, so the request ends here
            // with a message naming the sound type.
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
                ), Toast.LENGTH_LONG
            ).show();
        }
        else {
            // Checks run in order: playlist present, index valid, not a live stream, and for
            // TYPE_RINGTONE a device with telephony; each failure shows its own long toast and
            // ends the request.
            final AudioItem item;

            if(playlist != null) {
                if(playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(
                            this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)
                            ), Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        // Test capabilities:
                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // A plain ringtone is refused when the phone type is NONE;
                            // notification and alarm sounds are still allowed on such devices.
                            Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // SetRingtoneService does the work, given the item, the playlist folder
                        // and the type; its outcome comes back as a broadcast to
                        // SetRingtoneReceiver.
                        final Intent iRingtone = new Intent(
                            this, SetRingtoneService.class
                        );

                        iRingtone.putExtra(
                            "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item
                        );
                        iRingtone.putExtra(
                            "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder
                        );
                        iRingtone.putExtra(
                            "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType
                        );

                        startService(iRingtone);
                    }
                }
                else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Updates the "current time" text view in the audio controls bar.
     *
     * @param text The text to display.
     */
    private void setCurrentTimeText(final String text) {
        // The view is looked up once and cached; if the layout has no time view the text is
        // dropped.
        if(timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }

        if(timeText != null) {
            timeText.setText(text);
        }
    }
    /**
     * Precondition: recycler must exist, since its adapter supplies the item. Nothing plays
     * without a service; with one, the whole playlist is handed over, auto-play is turned off and
     * the index travels in the play intent's TRACK_INDEX extra.
     */
    private void playTrack(final int trackIndex) {
        final AudioItem clickedItem;

        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

        if(adapter != null) {
            clickedItem = adapter.getItem(trackIndex);
        }
        else {
            clickedItem = null;
        }

        if(clickedItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent iPlay = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
                );

                iPlay.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                startService(iPlay);

                // Cleared so the next updatePlaybackUi reloads the title from the service for the
                // new track.
                titleText = null;

                // When the connection was lost, binding again lets onServiceConnected refresh the
                // bar; otherwise the bar is refreshed now.
                if(!serviceBound) {
                    serviceBinding = true;

                    bindService(iPlay, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * Updates the display when the track changes.
     *
     * @param title The new track title.
     */
    private void setTrackTitle(final String title) {
        // statusText is updated even when the title view cannot be found, so the text still
        // reaches the saved state.
        statusText = title;

        if(titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }

        if(titleText != null) {
            titleText.setText(title);
        }
    }
    /**
     * Gets the name for a ringtone type defined in RingtoneManager.
     *
     * @param ringtoneType The ringtone type. Must be defined in RingtoneManager.
     * @return The name for the type, e.g., "alarm sound."
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resId;

        // Maps the three RingtoneManager constants to their display names for the toasts.
        switch(ringtoneType) {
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
                // Callers in this class only pass the three constants, so this is reached only by
                // a programming error.
                throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(ringtoneType)
                );
        }

        return(getString(resId));
    }
    /**
     * @return The event category prefix for this player type, in lowercase.
     */
    private static String getEventPrefix() {
        // Yields "radio_event".
        return("Radio".toLowerCase() + "_event");
    }
    /**
     * Sends an intent to re-expand the playlist data.
     */
    private void requestPlaylistExpand() {
        // Uses the application context for the intent. The manager gets an empty shell playlist
        // with name, ID and modes through setLoadedPlaylist and the four resource arrays through
        // the extras; SAVE_AFTER_EXPANDING asks it to write the expanded list to the JSON file as
        // well.
        final Intent iExpand;
        final Context context = getApplicationContext();

        iExpand = new Intent(
            "com.ixlevan.usakentucky.Radio100157.PlaylistManager.action.EXPAND", null,
            context, Radio100157_PlaylistManager.class
        );

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio100157/radio_playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The ID is this class's name, the same value onCreate gives the inline playlist.
        expander.id = getClass().getName();

        Radio100157_PlaylistManager.setLoadedPlaylist(expander.build());

        // Resource IDs:
        iExpand.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio100157_track_files
        );
        iExpand.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio100157_track_titles
        );
        iExpand.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio100157_track_descriptions
        );
        iExpand.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio100157_track_types
        );

        // Filename for the saved playlist:
        iExpand.putExtra(
            "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100157_playlist.json"
        );
        iExpand.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(iExpand);
        // The animation stops on the PLAYLIST_EXPANDED broadcast, on an ERROR_EXPANDING status or
        // in onStop.
        startRefreshAnimation();
    }
    /**
     * Updates this activity's PlaylistAdapter from the playlist, and starts a requested
     * track if the player is free.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has found the list view.
        if(recycler == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap in the current playlist.
        if(recycler.getAdapter() == null) {
            recycler
                .setAdapter(
                    new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio100157
                    )
                )
            ;
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll comes from the position saved by saveListState, so every refresh jumps back
        // to it.
        restoreListScroll();

        if(playlist != null && audioService != null) {
            // Track requested by the starting intent:
            if(autoPlayTrack >= 0) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                final boolean serviceSame = playlist.isSameAs(svcPlaylist);

                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on another playlist. Example: paused on this same playlist, nothing
                // starts, yet the request is still consumed below.
                if(audioService.isStopped() || audioService.isPaused() && !serviceSame) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if(autoPlayPending) {  // First launch:
                final Playlist svcPlaylist = audioService.getPlaylist();
                final boolean serviceSame = playlist.isSameAs(svcPlaylist);

                if(audioService.isStopped() || audioService.isPaused() && !serviceSame) {
                    playTrack(0);
                }
            }

            // Cleared whenever both playlist and service exist, even when no track was started, so
            // the first-launch start is tried only once.
            autoPlayPending = false;
        }
    }
    /**
     * Returns the SharedPreferences file for audio settings.
     *
     * @return The preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this fixed app-private file, separate from the
        // per-activity file that holds the list position.
        return(getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE));
    }
    /**
     * Gets the default shuffle mode.
     *
     * @return The shuffle mode to use by default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of precedence: stored preference, then the activity's playlist, then the service,
        // then SEQUENTIAL.
        final SharedPreferences prefs = getAudioPreferences();
        final String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        final Playlist.ShuffleMode mode =
            modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if(mode == null) {
            if(playlist != null) {
                return(playlist.shuffleMode);
            }
            else if(audioService != null) {
                return(audioService.getShuffleMode());
            }
            else {
                return(Playlist.ShuffleMode.SEQUENTIAL);
            }
        }

        return(mode);
    }
    /**
     * Restores the scroll position of the list.
     */
    private void restoreListScroll() {
        // getPreferences gives a file private to this activity; with nothing saved the list
        // scrolls to row 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            int anchorIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(anchorIndex);
            }
        }
    }
    /**
     * Saves the scroll position in the list, the player state and the current track.
     */
    private void saveListState() {
        if(layoutManager != null) {
            // -1 means no row is completely visible, e.g. a single row taller than the list, and
            // is stored as 0.
            int anchorIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(anchorIndex == -1) {
                anchorIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();

                if(ed != null) {
                    ed.putInt("listIndex", anchorIndex);

                    // Player state and current track are saved next to the list position in the
                    // same per-activity file.
                    if(playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }
    /**
     * Tests whether this activity's playlist is the one in the AudioService.
     *
     * @return True if there is an AudioService and a playlist, and they match.
     */
    private boolean isCurrentPlaylist() {
        // isSameAs, not object identity, decides whether the two lists match.
        return(
            audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist())
        );
    }
    /**
     * @return True if the app may change system settings (always true before Android 6.0).
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; the version check short-circuits so it is
        // never called on older releases.
        return(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this)
        );
    }
    /**
     * @return True if the device has telephony capability, or if it can't be determined.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony, so only a reported
        // PHONE_TYPE_NONE turns the ringtone features off.
        return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Call this before trying to save a file.
     *
     * @return True if external storage is mounted.
     */
    private static boolean isExternalStorageReady() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and
        // counts as not ready.
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return(mounted);
    }
    /**
     * Starts the animated "updating" progress icon. If the menu item doesn't exist yet,
     * startProgress is set to true so the animation is started when the menu is created.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the running animation; when the menu does
        // not exist yet the request is deferred through startProgress and replayed by
        // onCreateOptionsMenu.
        boolean deferred;

        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            deferred = false;
        }
        else {
            deferred = true;
        }

        // startProgress ends true only when the request had to be deferred.
        startProgress = deferred;
    }
    /**
     * Collapses the action view if the item exists and drops any deferred request in either case.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgress = false;
    }
    /**
     * Updates the track title, the time display and the play/pause buttons.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service plays this activity's playlist, so another player's
        // state does not change this bar.
        int position;
        boolean isPlaying;

        if(audioService != null && isCurrentPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                // The title is fetched only after titleText has been cleared; otherwise the
                // broadcast handlers keep it current.
                if(titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();

                // A position of -1 is shown as "0:00"; any other value is turned into the time
                // text by TimeFormatter.format.
                if(position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Starts the once-a-second progressUpdater only while playing; it stops posting
                // itself once playback ends.
                if(audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Plays the track that was clicked in the list.
     *
     * @param rowIndex The position of the clicked row.
     */
    @Override
    public void onItemClick(final int rowIndex) {
        // Negative positions, such as the -1 a RecyclerView reports for no position, are ignored.
        if(rowIndex < 0) {
            return;
        }

        playTrack(rowIndex);

        getEventPrefix();

        getActivityTitleForAnalytics();
    }
    /**
     * Context menu items carry the action in their group ID and the row position in their item ID,
     * which onContextItemSelected decodes: group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);

                if(item != null) {
                    final String title = item.title;

                    menu.setHeaderTitle(title);
                    menu.add(
                        6, position, 0,
                        R.string.audio_context_menu_track_info
                    );
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is left out on devices without telephony, matching the check
                // in setRingtoneOfType.
                if(ringtoneAllowed && hasTelephony()) {
                    menu.add(
                        1, position, 0, R.string.audio_context_menu_ringtone
                    );
                }

                if(notificationAllowed) {
                    menu.add(
                        2, position, 0,
                        R.string.audio_context_menu_notification_sound
                    );
                }

                if(alarmAllowed) {
                    menu.add(
                        3, position, 0,
                        R.string.audio_context_menu_alarm_sound
                    );
                }

                if(shareAllowed) {
                    menu.add(
                        4, position, 0, R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    /**
     * Returns the title for use by analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Radio100157_activity_title));
    }
    /**
     * Returns the type of this activity for use by analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return("Radio");
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }
    /**
     * @return The class names of all the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return(
            getResources().getStringArray(R.array.activity_000_classes)
        );
    }
    /**
     * @return True if this is a detail view activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return(false);
    }
    /**
     * @return True if it's OK to start the parent activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }
    /**
     * Continues a pending ringtone request after returning from the system's "write settings"
     * screen, or clears it if the permission is still missing.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code requestWriteSettings used. If the permission is now granted the saved
        // request is replayed through requestRingtoneSet, which may still ask for storage access;
        // otherwise the pending request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the music controls.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(final View view) {
        // Playback commands go to the service as startService intents built from the service's own
        // action getters and class, not as direct method calls; a null view is ignored.
        if(view == null) {
            return;
        }

        final int viewId = view.getId();

        // Play hands the activity's playlist to the service first, so pressing play takes the
        // service over even if it held another list; the index is the playlist's current one, or 0
        // without a playlist.
        if(viewId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent;

                intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
                );

                intent.putExtra(
                    "com.ixlevan.usakentucky.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0
                );
                intent.putExtra(
                    "com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3
                );
                startService(intent);

                getEventPrefix();

                getActivityTitleForAnalytics();

            }
        }
        else if(viewId == R.id.pause) {
            if(audioService != null) {
                final Intent iPause = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass()
                );

                startService(iPause);
            }
        }
        else if(viewId == R.id.stop) {
            if(audioService != null) {
                final Intent iStop = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()
                );

                startService(iStop);
            }
        }
        else if(viewId == R.id.prev) {
            // When the service is on this playlist it changes tracks itself; otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if(isCurrentPlaylist()) {
                final Intent iPrevious = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass()
                );

                startService(iPrevious);
            }
            else
                // <-- Move within the local playlist.
                if(playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recycler.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

        }
        else if(viewId == R.id.next) {
            // Same split as previous; MANUAL tells the playlist that the user asked for the next
            // track.
            if(isCurrentPlaylist()) {
                final Intent iNext = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass()
                );

                startService(iNext);
            }
            else
                // <-- Move within the local playlist.
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recycler.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

        }
        else if(viewId == R.id.indicator_shuffle) {
            final String text;
            // Toggle between sequential and shuffle:
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The current mode comes from getPlaylistMode, so the stored preference decides
                // the toggle even when the playlist holds another mode.
                text = getString(R.string.audio_shuffle_is_on);

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
            }
            else {
                text = getString(R.string.audio_shuffle_is_off);

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
            }
        }
        // Click on repeat indicator cycles repeat one, repeat all, and repeat off:
        else if(viewId == R.id.indicator_repeat) {
            // A null playlist counts as OFF. Each click moves OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, each step with its own toast.
            switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)
                    );

                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)
                    );

                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the row position set in onCreateItemContextMenu; -1 marks items that
        // belong to the parent class.
        final int position = item.getItemId();

        // Handled by parent class:
        if(position == -1) {
            return(super.onContextItemSelected(item));
        }

        final int group = item.getGroupId();

        switch(group) {
            case 1:  // Ringtone
                if(ringtoneAllowed) {
                    // Settings access is checked first: without it the user goes through the
                    // write-settings screen, and onActivityResult later continues with
                    // requestRingtoneSet and the storage permission.
                    if(canWriteSettings()) {
                        requestRingtoneSet(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }

                break;

            case 2:  // Notification sound
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        requestRingtoneSet(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }

                break;

            case 3:  // Alarm sound
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        requestRingtoneSet(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }

                break;

            case 4:  // Share
                if(shareAllowed) {
                    final Intent iShare;

                    if(playlist != null) {
                        final AudioItem linkItem = playlist.getItem(position);

                        if(linkItem != null) {
                            // Builds the share text for the chosen row, whereas the app bar share
                            // uses the playing track.
                            String message = buildNowPlayingText(linkItem);

                            if(message.length() == 0) {
                                message = getString(
                                    R.string.listening_to,
                                    ColorUtils.getColorName(this, fallbackArtId)
                                );
                            }

                            iShare = new Intent(android.content.Intent.ACTION_SEND);
                            iShare.setType("text/plain");
                            iShare.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                            ).show();

                            iShare = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        iShare = null;
                    }

                    if(iShare != null) {
                        startActivity(iShare);
                    }
                }

                break;

            case 6:  // Track info
                if(playlist != null) {
                    final AudioItem trackInfoItem = playlist.getItem(position);

                    if(trackInfoItem != null) {
                        // The item is stored before the progress dialog is shown, because
                        // onPrepareDialog for ID 3 reads pendingItem to start the load.
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }

                break;

            case 11:  // Download, then play
                if(playlist != null) {
                    final AudioItem playItem = playlist.getItem(position);

                    if(playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent and handed to the cache
                        // service along with the download request and an autoplay flag.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = playItem.title;
                        final Intent iPlay = new Intent(
                            "com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class
                        );

                        iPlay.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
                        iPlay.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);

                        if(currentPlaylist != null) {
                            iPlay.putExtra(
                                "com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id
                            );
                        }

                        // Besides the index, player type and title, the extras carry the playlist
                        // ID, the manager's action prefix and, below, a PendingIntent that starts
                        // a load of Radio100157_playlist.json.
                        iPlay.putExtra(
                            "com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100157_PlaylistManager.getActionPrefix()
                        );

                        if(title != null && !title.isEmpty()) {
                            iPlay.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                        }

                        final Intent iLoad = Radio100157_PlaylistManager.createLoadIntent(
                            this, "Radio100157_playlist.json"
                        );

                        // This inner PendingIntent takes its own code from IdGenerator.next(),
                        // separate from the one for iPlay, so the two never share a request code.
                        iPlay.putExtra(
                            "com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), iLoad, 0)
                        );

                        // Flags 0 means an existing PendingIntent that matches is reused. Android
                        // matches PendingIntents by request code and by the intent without its
                        // extras, so a fresh code from IdGenerator.next() keeps this track's
                        // TRACK_INDEX and TITLE extras from being replaced by an earlier
                        // download's.
                        final PendingIntent playIntent = PendingIntent.getService(
                            this, requestCode, iPlay, 0
                        );

                        // When getService gives null the user is told the service could not start.
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD intent carries the URI, the autoplay flag and the
                        // PendingIntent.
                        if(playIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(
                                    playItem.uri, false, true, playIntent
                                );
                            }
                            else {
                                final Intent iDownload = new Intent(
                                    "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                                );

                                iDownload.putExtra(
                                    "com.ixlevan.usakentucky.extra.FROM_URI", playItem.uri
                                );
                                iDownload.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                iDownload.putExtra(
                                    "com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", playIntent
                                );
                                startService(iDownload);
                            }

                            getEventPrefix();

                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                break;

            case 12:  // Download
                if(playlist != null) {
                    final AudioItem dlItem = playlist.getItem(position);

                    // Downloads are only started for downloadable items that are not live streams;
                    // without a bound cache service a DOWNLOAD intent with AUTOPLAY false is sent
                    // instead.
                    if(dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            final Intent iDownload;

                            iDownload = new Intent(
                                "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class
                            );

                            iDownload.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", dlItem.uri);
                            iDownload.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            startService(iDownload);
                        }
                        else {
                            audioCacheService.download(dlItem.uri);
                        }
                    }
                }

                break;

            case 13:  // Cancel download
                // Cancelling needs the bound cache service; this group has no intent fallback.
                if(playlist != null && audioCacheService != null) {
                    final AudioItem queueItem = playlist.getItem(position);

                    if(queueItem != null) {
                        audioCacheService.cancelDownload(queueItem.uri);
                    }
                }

                break;

            case 14:
            case 15:  // Play
                playTrack(position);

                getEventPrefix();

                getActivityTitleForAnalytics();
                break;

            case 16:  // Pause
                if(audioService != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; on any other row they do nothing.
                    if(
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)
                    ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent iPause = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()
                        );

                        startService(iPause);
                    }
                }

                break;

            case 17:  // Stop
                if(audioService != null) {
                    if(
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)
                    ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent iStop = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()
                        );

                        startService(iStop);
                    }
                }

                break;

            case 18:
                // Sets the cache progress of the row's URI to 0 bytes, stopping playback first
                // when the row is the service's current track; the list is redrawn only when
                // something changed.
                if(audioService != null && playlist != null) {
                    boolean changed = false;

                    if(
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)
                    ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if(audioCacheService != null) {
                            audioCacheService.setProgressBytes(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgressBytes(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if(changed) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:  // Delete the downloaded file
                if(playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(position);

                    if(deleteItem != null) {
                        // Deletion goes through the bound cache service when there is one and
                        // through a DELETE intent otherwise.
                        if(audioCacheService == null) {
                            final Intent iDelete;

                            iDelete = new Intent(
                                "com.ixlevan.usakentucky.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class
                            );

                            iDelete.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", deleteItem.uri);
                            startService(iDelete);
                        }
                        else {
                            audioCacheService.deleteCached(deleteItem.uri);
                        }
                    }
                }

                break;

            default:
                return(super.onContextItemSelected(item));
        }

        // Every handled group returns true, even when its Allowed flag blocked the action, so the
        // parent never sees those items.
        return(true);
    }
    /**
     * Handles one-time-only initialization.
     *
     * @param savedState The saved state.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The LocalBroadcastManager must exist before onStart, which registers the receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100157_activity_title);

        // Players:
        final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if(controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ID from their own layout instead
            // of taking one from the stub.
            controls.setInflatedId(-1);

            if(controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // --------------------- PLAYLIST VIEW --------------------- //

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // laying itself out again on them.
        recycler.setHasFixedSize(true);

        // Use a linear layout manager:
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Filled only once per instance.
        if(fallbackArtId == -1) {
            fallbackArtId = ColorUtils.getAccentColor(this);
        }

        final Intent intent;
        boolean restoring = false;

        // Restores the dialog and title state written in onSaveInstanceState, using the same keys.
        // A restored pendingItem marks an interrupted info load and sets restoring.
        if(savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");

            if(pendingItem != null) {
                restoring = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        boolean isFromNotification = false;

        if(intent != null) {
            // On recreation autoPlayTrack stays -1, so rotating the screen does not start the
            // requested track again.
            autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            isFromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        // Example: a launch from the home screen gives true, while a launch with the
        // fromNotification extra or any recreation gives false.
        autoPlayPending = savedState == null && !isFromNotification;

        // ---------------------- Playlist -------------------- //

        if(Radio100157_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is already busy, so no new request is sent; its broadcast will deliver
            // the playlist to PlaylistManagerReceiver.
            if(savedState == null) {
                // Both flags are computed only on a fresh create; on recreation they came from the
                // saved state.
                needRefresh = playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Radio100157_track_types,
                        R.array.Radio100157_track_files
                    )
                ;
            }

            // If PlaylistManager is expanding, show animated refresh icon in options menu.
            final boolean isAnimating = Radio100157_PlaylistManager.isExpanding(this);

            if(isAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio100157_track_types, R.array.Radio100157_track_files
            );

            // An expandable playlist is loaded from its saved file first; when none was saved,
            // PLAYLIST_NOT_LOADED leads to an expansion.
            if(playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when the track info dialog was open or loading, otherwise
                // 86,400,000 ms (24 hours).
                requestPlaylistLoad(
                    showingTrackInfo || restoring ? 0L : 86400000L
                );
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no round trip to the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio100157/radio_playlist_27";

                final Playlist.PlaylistExpander filled = expander
                    .addTracks(
                        this,
                        R.array.Radio100157_track_files,
                        R.array.Radio100157_track_titles,
                        R.array.Radio100157_track_descriptions,
                        R.array.Radio100157_track_types
                    )
                ;

                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadAd(
            this, (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied first; onToolbarSwatchReady replaces them when sampled colors
        // arrive.
        applyToolbarTheme(-1);
    }
    /**
     * Creates the track info dialogs.
     *
     * @param id The ID of the dialog.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: Android calls this once per ID and onPrepareDialog on every showDialog,
        // so the contents are filled there, not here.
        switch(id) {
            case 2:  // Track info
                final AlertDialog trackInfoDialog;

                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState look up
                // its children.
                trackInfoView = LayoutInflater.from(this
                ).inflate(R.layout.audio_track_info, null);

                trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create()
                ;

                return(trackInfoDialog);

            case 3: {  // Loading track info
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the load task and removes the dialog so a later request
                        // builds a fresh one; with no task running the cancel does nothing more.
                        if(loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return(progressDialog);
            }

            default:
                break;
        }

        return(super.onCreateDialog(id));
    }

    /**
     * Initializes the app bar.
     *
     * @param menu The menu to populate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is always shown as an action with its own icon; otherwise it is
        // removed from the menu.
        if(shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefresh is set; a deferred animation request is
        // replayed now that the item exists.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(
            this, (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }
    @Override
    public void onDestroy() {
        // Cancels any info load and drops the service reference so callbacks arriving after
        // destruction find it null.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }
    /**
     * Handles menu events. Returns false for unhandled events.
     *
     * @param item The selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns handled, or falls through to the parent. The shuffle cases leave handled false,
        // so the parent also sees them after the mode has changed.
        final int itemId = item.getItemId();
        final boolean handled;
        Playlist.RepeatMode mode;
        String text;

        switch(itemId) {
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the new list arrives.
                saveListState();
                requestPlaylistExpand();

                getEventPrefix();

                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                final Intent iShare;

                text = "";

                // Text comes from the service when it has a track; the no_track placeholder does
                // not count as a title. Otherwise the playlist's current item is used, and as a
                // last resort the color-name text.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();

                    if(
                        nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))
                    ) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem share2Item = audioService.getCurrentItem();

                    // The URI is appended only for items that report a shareable URI.
                    if(share2Item != null && share2Item.hasShareableUri()) {
                        if(text.length() > 0) {
                            text += " ";
                        }

                        text += share2Item.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = getString(
                        R.string.listening_to, ColorUtils.getColorName(this, fallbackArtId)
                    );
                }

                iShare = new Intent(android.content.Intent.ACTION_SEND);
                iShare.setType("text/plain");
                iShare.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(iShare);

                handled = true;
            }

            break;

            case R.id.stop:
                if(audioService != null) {
                    final Intent iStop = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()
                    );

                    startService(iStop);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only ever shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                text = null;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                text = null;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
                // The repeat items count as handled only with a playlist; without one they go to
                // the parent.
                if(playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    text = null;
                    setRepeatMode(mode, text);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    text = null;
                    setRepeatMode(mode, text);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    text = null;
                    setRepeatMode(mode, text);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            default:
                handled = false;
                break;
        }

        return(handled || super.onOptionsItemSelected(item));
    }
    @Override
    public void onPause() {
        super.onPause();

        // The list position is written on every pause so it is there the next time the list is
        // filled.
        saveListState();
        configChangePending = false;
    }
    /**
     * Prepares dialogs when they are displayed.
     *
     * @param id     The ID specified in showDialog.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:  // Track info
                // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year,
                // stream statistics and description each have a heading, a divider and a text
                // view, all shown when the value is non-empty and all hidden otherwise.
                if(showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text
                    );

                    if(titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)
                        );
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text
                    );

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text
                    );

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading
                    );
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(
                        R.id.description_text
                    );

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview
                            );

                            if(scrollView != null) {
                                // Posted rather than run now, because the text just set has not
                                // been laid out and the scroll range would not yet include it.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: {  // Loading track info
                // Picks a loader by item kind: live streams query the stream, assets read tags
                // from the packaged file and anything else reads tags from the URI. Each path ends
                // in showDialog(2) through the main thread handler.
                final AudioItem item = pendingItem;

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // A stream that gave no info before is not queried again; the dialog shows
                        // the item's own data straight away.
                        if(isNewHtml(item.uri)) {
                            pendingItem = item;

                            final StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public void onResolved(final TrackInfo2 info) {
                                        // Remember streams that returned no info:
                                        if(info == null || info == TrackInfo2.empty()) {
                                            // Recording the URI here makes isNewHtml skip this
                                            // stream on the next request.
                                            lastBadHtml = item.uri;
                                        }

                                        showTrackInfo(item, info);
                                    }
                                }
                            );

                            loadTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                        break;
                    }

                    pendingItem = item;

                    // Shows the tags read from the file:
                    final TrackInfoCallback tagListener = new TrackInfoCallback() {
                        // Runs when a tag task finishes, with info possibly null. It clears the
                        // load state first and posts the dialog switch to the main thread handler.
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = (info != null) ? info.title : null;
                            final String album = (info != null) ? info.album : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String year = (info != null) ? info.year : null;
                            pendingItem = null;
                            loadTask = null;

                            if(handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty tag title falls back to the item title; the
                                            // stream statistics are cleared since files have none.
                                            trackInfoTitle =
                                                title != null && title.length() > 0 ?
                                                title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                );
                            }
                        }
                    };

                    if(item.isAsset()) {
                        final AssetInfoTask audioTagTask = new AssetInfoTask(tagListener);

                        loadTask = audioTagTask;

                        try {
                            // Get the filename and path:
                            final String subfolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            final String filename =
                                subfolder != null && !"".equals(subfolder) ?
                                subfolder + "/" + item.uri : item.uri;

                            audioTagTask.execute(
                                new AssetFileDescriptor[] {getAssets().openFd(filename)}
                            );
                        }
                        catch(IOException ex) {
                            // Bad asset filename:
                            ex.printStackTrace();

                            // A missing asset still ends in the info dialog, showing the item's
                            // title and description.
                            loadTask = null;
                            pendingItem = null;

                            if(handler != null) {
                                // Show what is known without the tags:
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                );
                            }
                        }

                        break;
                    }

                    // Other URIs are read by RemoteInfoTask with the same callback.
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tagListener);

                    loadTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] {item.uri});
                }
                else if(handler != null) {
                    // Without a pending item there is nothing to load, so the progress dialog is
                    // removed; posting runs the removal after this prepare call has returned.
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        }
                    );
                }

                break;
            }

            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Processes permission request responses from ActivityCompat.
     *
     * @param requestCode  The request code.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults
    ) {
        // Request codes 1 to 3 map to the three sound types; an empty result array, which a
        // cancelled request gives, sets nothing. Other codes go to the parent.
        switch(requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including codes handled by the parent.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    /**
     * Reloads or re-expands an expandable playlist, depending on the PlaylistManager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
        // SAVED a load with a 24-hour maximum age, and other statuses nothing.
        if(playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio100157_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if(status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Orientation change, etc:
        configChangePending = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final int y;

        // pendingItem is written only when set, so a restore reads null when no load was running.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is shown; it is also copied into the
        // field.
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        Intent iControl;

        // Start and bind to service:
        if(!serviceBound && !serviceBinding) {
            // The START intent with player type 3 is used for binding; serviceBinding blocks
            // repeated binds until the connection arrives or onStop resets it.
            serviceBinding = true;
            iControl = new Intent(
                "com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class
            );

            iControl.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(iControl, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio states from audioService:
        if(audioReceiver == null) {
            // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
            // app's process reach them.
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Results from SetRingtoneService:
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET"
            );

            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Events from PlaylistManager:
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );

            filter.addAction("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // audioService stays set through onStop, so after a restart this refreshes the bar from
        // the earlier reference before the new connection arrives; on the first start it does
        // nothing.
        updatePlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();

        // No save request is sent while the manager reports it is saving or expanding; an
        // expansion started here was itself asked to save afterwards.
        if(playlistExpandable && !Radio100157_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are reset so the next onStart binds again.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up afresh, and the title reload in
        // updatePlaybackUi runs again after a restart.
        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    /**
     * Sets the music control bar's background and the controls' color.
     *
     * @param color       The toolbar background color, or -1 if there is none.
     * @param defaultText The toolbar text color, or -1 to use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int defaultText) {
        // -1 means no sampled background; the bar keeps its current color but the control colors
        // are still reapplied.
        if(color != -1) {
            toolbarColor = color;

            final LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);

            if(musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(defaultText);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Updates the seek bar and the time display once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs one second after being posted. Each run updates the seek bar when it exists, or
        // only the time text, and posts itself again while the service is playing, so the chain
        // ends once playback stops.
        @Override
        public void run() {
            int position;

            if(audioService != null) {
                if(seekBar != null) {
                    position = audioService.getPosition();

                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();

                    if(position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Manages the lifecycle of the connection to AudioService.
     */
    private ServiceConnection playerConnection =
    new ServiceConnection() {
        // Runs on every connection. The bar is updated, the blink started for a paused service on
        // this playlist and the playlists reconciled before auto-play runs, so playTrack uses the
        // reconciled list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // The service is read through the binder's serviceReference; the steps below check
            // audioService for null.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Update timecode and play button:
            updatePlaybackUi();

            // Blink the time while paused:
            if(audioService != null && isCurrentPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Synchronize playlists:
            if(playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Does the service have a playlist?
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A matching service playlist replaces the activity's, so both share one
                    // instance and index and state changes made by the service show up in the
                    // list. A service holding a different non-empty playlist keeps it, and the
                    // activity keeps its own.
                    if(playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist:
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // No playlist in the service -- give it this one.
                else {
                    // An empty or missing service playlist is replaced by this one, without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The same auto-play flags are cleared by refreshPlaylistView. Whichever runs
                // first with both a playlist and a service starts the track, so it starts only
                // once. As in refreshPlaylistView, a track starts only when the service is
                // stopped, or paused on another playlist.
                final boolean serviceSame = playlist.isSameAs(audioService.getPlaylist());

                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || audioService.isPaused() && !serviceSame) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if(audioService.isStopped() || audioService.isPaused() && !serviceSame) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    }
    ;
    /**
     * Manages the lifecycle of the connection to AudioCacheService.
     */
    private ServiceConnection cacheConnection =
    new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The general cache file is selected, then this activity's own cache file is
            // preloaded.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100157_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinder = null;
        }
    }
    ;
    /**
     * Receives "set ringtone" broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    ;
    /**
     * Receives audio service state broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // player's state never changes this bar.
            if(!isCurrentPlaylist()) {
                return;
            }

            if("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");

                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                // The STATE extra holds an AudioService.PlaybackState name; valueOf throws for a
                // name that is not a constant.
                final AudioService.PlaybackState serviceState =
                    AudioService.PlaybackState.valueOf(stateName);

                switch(serviceState) {
                    case Playing:
                        updatePlaybackUi();
                        // Playing and Preparing stop the blink and force the time visible again,
                        // since the blinker may have left it hidden.
                        updatePlayButtons(true);

                        if(blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if(blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Paused shows the play button and starts the time display blinking.
                        updatePlayButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time to zero and blanks the title unless
                        // it already shows the no_track placeholder.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        if(blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && !statusText.equals(
                            getString(R.string.no_track)
                        )) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new state.
                final RecyclerView.Adapter adapterRef = recycler.getAdapter();

                if(adapterRef != null) {
                    adapterRef.notifyDataSetChanged();
                }
            }
            else if("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT"
                );

                // Example: an empty text shows no_track; a non-empty text while the service is
                // stopped and the title is not already no_track gives an empty title; otherwise
                // the text is shown as sent.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // Clear the text after playback has stopped.
                    if(
                        audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped
                    ) {
                        if(
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                        ) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                    "com.ixlevan.usakentucky.extra.ERROR_MESSAGE"
                );

                // A null message leaves the title as it is.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    ;
    /**
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist and both services through this reference, so it must be set
         * before execute.
         */
        Radio100157 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles cache entries with the files on storage and, when a service exists, with
            // what it is playing. The loops check isCancelled on every track so a cancel from
            // onStop ends the work between items.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isAvailable();

                if(activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist()
                    );
                    // Outside the service's playlist each track is compared with AudioItem.empty()
                    // instead of a playing item.
                    AudioItem currentItem = isServicePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    updated = false;

                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);

                            if(activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A file marked downloaded but missing, or on unavailable storage,
                                // is marked not downloaded. An entry in DOWNLOADED state that is
                                // not marked downloaded is marked when its file exists and reset
                                // to NONE when it does not.
                                if(cacheItem.downloaded) {
                                    if(!(storageAvailable && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only with a network and only
                                // for downloadable, non-stream tracks. A PLAYING or STREAMING
                                // state on a track other than the service's current one is set to
                                // STOPPED.
                                if(networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if(
                                    (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                    (!isServicePlaylist || !isCurrentTrack)
                                ) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service; when it is neither playing nor paused its state is
                            // left alone.
                            if(isServicePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;

                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queue and playback states are
                    // left alone.
                    int size = activity.playlist.size();

                    updated = false;

                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if(trackItem != null) {
                            String uri = trackItem.uri;

                            if(activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if(cacheItem.downloaded) {
                                    if(storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed and handed to onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean updated = (Boolean)result;

            // The list is redrawn only when the task was not cancelled and changed at least one
            // entry.
            if(!this.isCancelled() && updated) {
                if(activity.recycler != null) {
                    final RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
    /**
     * Receives playlist load, expansion and error broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent itemIntent) {
            final String action = itemIntent.getAction();
            // resumePlayback decides whether the new list is handed to the service. Example: no
            // service gives false; a service with no playlist keeps true, since the && part is
            // false; a service playing another playlist gives false.
            boolean resumePlayback = true;

            if("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(
                    audioService == null ||
                    audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)
                ) {
                    resumePlayback = false;
                }

                // Loaded playlists always get repeat OFF and the shuffle mode from
                // getPlaylistMode, whatever the file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist listState = Radio100157_PlaylistManager.getLoadedPlaylist();

                if(listState != null) {
                    Radio100157.this.playlist = listState;

                    Radio100157.this.playlist.repeatMode = repeatMode;
                    Radio100157.this.playlist.shuffleMode = shuffleMode;

                    // syncPlaylistWithService runs before the list is redrawn so the current row
                    // already points at the service's track.
                    syncPlaylistWithService(Radio100157.this.playlist);
                    refreshPlaylistView();
                    // Saving right after loading writes back the reset modes and the synced index.
                    savePlaylist();

                    if(resumePlayback) {
                        audioService.setPlaylist(Radio100157.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blinking resumes here because the list swap may make a paused service's
                    // playlist this activity's current one.
                    if(
                        Radio100157.this.audioService != null &&
                        isCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused
                    ) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else
                // Playlist was not loaded because it was never saved:
                if("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist exists, so it is rebuilt by expansion instead.
                    requestPlaylistExpand();
                }
                else
                    // Returned from the expansion service -- the list is now ready:
                    if("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Handled like a load, except that no save is requested here, because the
                        // expansion request already asked the manager to save afterwards. The
                        // animation stops even when no playlist was delivered.
                        if(
                            audioService == null ||
                            audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)
                        ) {
                            resumePlayback = false;
                        }

                        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                        final Playlist listState = Radio100157_PlaylistManager.getLoadedPlaylist();

                        if(listState != null) {
                            Radio100157.this.playlist = listState;

                            Radio100157.this.playlist.repeatMode = repeatMode;
                            Radio100157.this.playlist.shuffleMode = shuffleMode;

                            syncPlaylistWithService(Radio100157.this.playlist);
                            refreshPlaylistView();

                            if(resumePlayback) {
                                audioService.setPlaylist(Radio100157.this.playlist);
                                audioService.playerType = 3;
                            }
                        }

                        stopRefreshAnimation();
                    }
                    else
                        // Playlist has been saved. No action needed.
                        if("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        }
                        // Some kind of error occurred.
                        else
                            if("com.ixlevan.usakentucky.Radio100157.PlaylistManager.broadcast.ERROR".equals(action)) {
                                final String errorName = itemIntent
                                    .getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS")
                                ;

                                if(errorName != null) {
                                    // valueOf throws for a status name that is not a
                                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect,
                                    // stopping the refresh animation.
                                    final PlaylistStatus errorStatus = PlaylistStatus
                                        .valueOf(errorName);

                                    switch(errorStatus) {
                                        case ERROR_EXPANDING:
                                            stopRefreshAnimation();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
        }
    }
    ;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
