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

/**
 * The activity is its own click, item-click and context-menu listener, so refreshAdapter passes
 * `this` for all three adapter callbacks and every control routes into onClick, onItemClick or
 * onCreateItemContextMenu below.
 */
public class Radio100131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set only when onToolbarSwatchReady receives a swatch id other than -1; it becomes the
     * background colour of the music control bar.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * under "StatusText", restored in onCreate, and compared with R.string.no_track to decide
     * whether a stop or now-playing event should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy. It stays null until the
     * bind completes, so each use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Taken from the binder in cacheConnection. When it is null, the download and delete actions
     * instead start AudioCacheService with intents that carry the same uri.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a running sync stops while the activity is not visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are filled by showTrackInfo and written to and read from the
     * instance state, so a recreated activity can refill dialog 2 without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as "GettingTrackInfo",
     * and when onCreate restores it the playlist is reloaded with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info. Listeners check it for non-null before showing results;
     * cancelling the progress dialog or destroying the activity cancels and clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status lookup gave no data. isNewHtml compares against it
     * so the same stream is not looked up again and shows empty info instead; it is saved as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track lists must be expanded by the playlist manager. It chooses
     * between loading and building in onCreate, and it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once an
     * autoplay decision has been made with both the service and the playlist present.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when the menu drops the refresh
     * entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spin request made before refreshItem existed. onCreateOptionsMenu replays it,
     * and it is saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is up. The dialog's OK and cancel handlers clear it; onPrepareDialog and
     * onSaveInstanceState check it before touching trackInfoView.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet computed. onCreate fills it from ColorUtils.getAccentColor, and the share
     * actions pass it to ColorUtils.getColorName for their fallback text.
     */
    int iconIndex = -1;

    /**
     * A permission request in flight, with -1 meaning none. Codes 1, 2 and 3 mean ringtone,
     * notification and alarm, the same numbers as the context-menu group ids. They are kept in
     * fields because the grant comes back later through onRequestPermissionsResult or
     * onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so every instance of this activity shares one reachability helper.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast created lazily and reused by showToast, which updates its text each time.
     */
    private Toast toast = null;
    /**
     * Initial colours only; applyColorTheme overwrites both during onCreate and again when the
     * toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding as soon as bindService
     * is called. Together they keep onStart and playTrack from binding twice; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: each one gates both adding its context-menu entry and acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled by the blink runnable so the time view alternates between visible and invisible.
     */
    private boolean timeBlinkOn = false;

    private static boolean retainAcrossRestart = true;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * Results from the info tasks are posted here before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch only, with -1 meaning
     * none. refreshAdapter or onServiceConnected, whichever finds both the playlist and the
     * service, plays it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the service reference is stored, the now-playing views are refreshed, and
     * blinking restarts if the service is paused on this playlist. After that the two playlists
     * are reconciled and any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // When the service has no playlist, or an empty one, it receives ours. When it holds
            // an equivalent one, the activity adopts the service's instance so both share one
            // object and the adapter shows the service's current index and state.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // Computed after the possible handover. Autoplay runs only if the service is
                // stopped, or paused on a different playlist. Example: service paused on this same
                // playlist gives playlistMatches true and isStopped false, so nothing starts, yet
                // both flags are still cleared below.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are reset whether or not playback began, so the launch request is
                    // acted on at most once.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once the cache service is bound, the shared cache file is selected first and then this
        // screen's own cache file is preloaded.
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Radio100131_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheTask here ties its lifetime to the cache binding.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Builds share text as "title (artist, album, year)". Empty parts are dropped along with their
     * commas, the item uri is appended when hasShareableUri allows, and the result is wrapped in
     * R.string.listening_to. Example: title "Song", no artist, album "A", year "1999" gives "Song
     * (A, 1999)"; with title only it gives "Song". An item with an empty title falls back to its
     * uri alone, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String descr = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    descr = title + " (";
                    if (hasArtist) {
                        descr += artist;
                        if (hasAlbum) {
                            descr += ", " + album;
                        }
                        if (hasYear) {
                            descr += ", " + year;
                        }
                    } else if (hasAlbum) {
                        descr += album;
                        if (hasYear) {
                            descr += ", " + year;
                        }
                    } else if (hasYear) {
                        descr += year;
                    }
                    descr += ")";
                } else {
                    descr = title;
                }
                if (item.hasShareableUri()) {
                    if (descr.length() > 0) {
                        descr += " ";
                    }
                    descr += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    descr = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, descr);
    }

    /**
     * Records the request first, because the grant path reads pendingTrackIndex later. With
     * storage permission already granted the ringtone is set at once and the pending values are
     * cleared. Otherwise a rationale dialog may come first: OK requests the permission with the
     * stored code, and Cancel or dismiss clears the pending request.
     */
    private void ensurePermissionThenSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     ActivityCompat.requestPermissions(Radio100131.this,
                                                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                       pendingRequestCode);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }},
                                     new DialogInterface.OnCancelListener() {
                                         @Override public void onCancel(DialogInterface dialog) {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }}
                    );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Other codes set nothing but still clear the pending values.
            switch (requestCode) {
                case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age. The answer comes back asynchronously as PLAYLIST_LOADED, which adopts the playlist, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMiilisecs) {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100131.PlaylistManager.action.LOAD", null, this, Radio100131_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100131_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMiilisecs);
        startService(intent);
    }

    /**
     * The mode is written to both the activity's playlist and the service's playlist, which may be
     * different objects. It is then persisted under "PLAYLIST_MODE" so getPlaylistMode returns it
     * for later builds and loads; commit writes synchronously. A toast appears only for a
     * non-empty message, so the options-menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through setRepeatMode and the value is stored
     * under "REPEAT_MODE". The playlist-manager receivers still force OFF on each newly loaded
     * playlist.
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
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * True for a non-null uri other than the one that last failed. A null uri gives false, so
     * onPrepareDialog shows empty info without starting a lookup.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * On Android M and later, writing system settings needs a user grant from a settings screen.
     * OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, and
     * onActivityResult case 50 resumes with the stored request and track. Cancel or dismiss clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }},
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }}
        );
    }

    // Adopts the service's playback position and state into a freshly loaded playlist
    private void syncWithService(Playlist newPlaylist) {
        // If the service holds a different playlist object that is not equivalent to newPlaylist,
        // the method returns and the service keeps its own list. Otherwise the index is taken from
        // the service's playlist when its item at that index is the service's current item;
        // failing that, the current item is searched in newPlaylist by item and then by uri.
        // Example: the current item was at index 4 but sits at 2 in the reloaded list, so indexOf
        // gives 2 and that becomes current. An index of -1 leaves newPlaylist's own index
        // unchanged.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is the same object as `playlist`. Then newPlaylist is handed to the service,
                // also when the service had none.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The same listener serves both buttons, which is why callers switch on `which`; a back-press
     * or outside-tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Empty or null messages are ignored. Otherwise the single toast is created once and its text
     * replaced before each show.
     */
    private void showToast(String message) {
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
     * A primaryColor of -1 means the colour comes from the toolbar theme's primary colour; if no
     * such theme exists, textColor keeps its current value. toolbarTint becomes the theme's accent
     * colour, falling back to textColor. textColor then tints the play, pause and stop icons
     * (SRC_IN keeps each icon's shape) and colours the title and time texts.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }
        toolbarTint = textColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), textColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has telephony. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the type. Each
     * failed check shows a long toast, and notification and alarm sounds may be set without
     * telephony.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; if it is not found the text is dropped.
     */
    private void setTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into saved state.
     * trackTitleView is reset to null in playTrack and onStop, which forces a fresh lookup.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Repaints the position and reschedules itself every 1000 ms while the service reports
     * playing; it stops on its own once playback ends or pauses. A position of -1 shows "0:00",
     * and the seek bar gets -1 as well. The runnable is posted on the seek bar when one is held,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so the time blinks while
     * paused. Callers start it on Paused and stop it on other states, forcing the view back to
     * visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }});

    /**
     * The index is set on the playlist first so the adapter and service agree on the current
     * track. Playback starts only if the adapter has an item at that index and the service is
     * connected. Clearing trackTitleView makes updateNowPlaying re-read the title. If the service
     * is not yet bound, the same intent is bound and onServiceConnected refreshes the views.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null) ? ((adapter.getItem(index)) != null) : false) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist shell with the stored shuffle mode and repeat OFF through the manager's
     * static setter. It then starts the EXPAND action with the resource array ids, asking the
     * manager to save afterwards. The refresh spinner starts here and stops on PLAYLIST_EXPANDED
     * or on an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio100131/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100131_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100131_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100131_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100131_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100131_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100131_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the current playlist. The saved scroll position is then restored. Pending
     * autoplay runs here when the service is already connected; otherwise the flags stay set for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100131));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = 0;
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(currentIndex);
                }
            } else {
                // With no pending autoplay nothing is cleared; both autoplay branches fall through
                // to clear autoPlayOnStart.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A private preferences file named after the audio activity. It holds the shuffle and repeat
     * modes, while list position goes to the activity-scoped getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION). When a
     * playlist exists it also saves its playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Play hands this screen's playlist to the service, so pressing play takes over the service
     * even if it was on another list; it plays the current index, or 0 with no playlist. Pause and
     * stop just send the matching service actions.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            final Intent intent;

            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode reported by
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // the current mode counts as OFF, so a tap selects ONE_TRACK, which still reaches
                // the service and preferences.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is stored in refreshSpinning and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The stored request is always cleared, so a spin asked for before the menu existed is dropped
     * too.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only when the service is playing this playlist. The title is refreshed only while
     * trackTitleView is null, which playTrack and onStop arrange. The time is set at once, and
     * progressUpdater is scheduled one second later while playing.
     */
    private void updateNowPlaying() {
        if ((audioService != null) ? isPlaylistActive() : false) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String posStr = "0:00";
                if (currentPosition != -1) {
                    posStr = TimeFormatter.format(currentPosition);
                }
                setTimeText(posStr);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playing flag is combined with isPlaylistActive, so if the service plays another playlist
     * this screen shows Play and hides Pause.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The playlist goes to the manager through a static setter before the SAVE intent starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100131.PlaylistManager.action.SAVE", null, this, Radio100131_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100131_playlist.json");
        Radio100131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Uses isSameAs rather than object identity, so an equivalent playlist held by the service
     * counts as this screen's.
     */
    private boolean isPlaylistActive() {
        return  (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime grant exists for system settings, so this is always true there.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? android.provider.Settings.System.canWrite(this) : true);
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the list position, which
     * onContextItemSelected reads back with getItemId. For an invalid position no entries are
     * added. The track-info entry appears only for a non-null item, and the ringtone entry also
     * needs telephony.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) ? playlist.isValidIndex(position) : false) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, with the position in the item id; an item id of -1 goes to super.
     * Groups 1 to 3 first make sure system settings can be written, then check storage permission.
     * Every listed group returns true even when its feature switch is off.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Set as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensurePermissionThenSet(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensurePermissionThenSet(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensurePermissionThenSet(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                break;
            // Shares the tapped item's text through ACTION_SEND; an empty text is replaced with
            // the listening-to text using the accent colour name. A missing playlist or item shows
            // an error toast instead.
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int errId = 0;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(menuId);
                        if (listItem != null) {
                            String descr = buildNowPlayingText(listItem);
                            if (descr.length() == 0) {
                                descr = getString(R.string.listening_to, ColorUtils.getColorName(this, iconIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, descr);
                        } else {
                            errId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errId = R.string.error_no_playlist;
                    }
                    if (errId != 0) {
                        Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                    } else if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(menuId);
                    if (listItem != null) {
                        pendingItem = listItem;
                        showDialog(3);
                    }
                }
                break;
            // Only downloadable items that are not live streams qualify. A PendingIntent is built
            // that plays the track with its playlist id, the manager prefix, the title and a
            // nested PendingIntent that reloads the saved playlist. Each PendingIntent gets its
            // own request code from IdGenerator, so they stay distinct. The download runs through
            // the bound cache service when present, else through a DOWNLOAD intent with AUTOPLAY
            // true.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(menuId);
                    if ((listItem != null) ? (listItem.isDownloadable() ? !listItem.type.isLiveStream() : false) : false) {
                        int notificationId = IdGenerator.next();
                        Playlist current = playlist;
                        String title = listItem.title;
                        int trackIndex = menuId;
                        Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100131_PlaylistManager.getPrefix());
                        if ((title != null) ? !title.isEmpty() : false) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                        }
                        Intent jumpIntent = Radio100131_PlaylistManager.createIntent(this, "Radio100131_playlist.json");
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), jumpIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(listItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", listItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as download-and-play, but with AUTOPLAY false and no play intent.
            case 12: // Download without playing
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(menuId);
                    if ((listItem != null) ? (listItem.isDownloadable() ? !listItem.type.isLiveStream() : false) : false) {
                        if (cacheService != null) {
                            cacheService.download(listItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", listItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem listItem = playlist.getItem(menuId);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.uri);
                    }
                }
                break;
            case 14: // Play cached file
            case 15: // Play
                playTrack(menuId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the tapped row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16: // Pause
                if (audioService != null) {
                    boolean playingItem;
                    if (playlist != null) {
                        playingItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId));
                    } else {
                        playingItem = false;
                    }
                    if (playingItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null) {
                    boolean playingItem;
                    if (playlist != null) {
                        playingItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId));
                    } else {
                        playingItem = false;
                    }
                    if (playingItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Sets the stored download progress of the item to 0 bytes, after first stopping
            // playback if the item is the one now playing. The list is redrawn only when something
            // was reset, and without a cache service the non-playing case changes nothing.
            case 18: // Reset
                boolean refreshAdapter = false;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId));
                        if (playingItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgressBytes(playlist.getUri(menuId), 0);
                            }
                            refreshAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgressBytes(playlist.getUri(menuId), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19: // Remove from cache
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(menuId);
                    if (listItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(listItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", listItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100131_activity_title);
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch id of -1 leaves the control bar colour unchanged; the colour theme is applied in
     * either case.
     */
    @Override protected void onToolbarSwatchReady(int swatchId, int primaryColor) {
        if (swatchId != -1) {
            toolbarSwatch = swatchId;
            LinearLayout controlBarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBarLayout != null) {
                controlBarLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColorTheme(primaryColor);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the grant now exists and a
     * request is pending, the flow continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Returned from the write settings screen
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        ensurePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100131_activity_title);

        // The control bar stub is inflated with the radio layout; if inflation returns nothing the
        // stub is hidden.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconIndex == -1) {
            iconIndex = ColorUtils.getAccentColor(this);
        }

        boolean isPendingTrackInfo = false;
        // Restores the track-info dialog data, the refresh flags and the title. The keys must
        // match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem= (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            isPendingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean notifIntent = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh launch, so a recreated activity does
            // not restart playback. A launch from a notification also suppresses autoplay on
            // start.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notifIntent = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = ((savedInstanceState == null) && !notifIntent);

        // If the manager is idle, an expandable playlist is loaded asynchronously with a maximum
        // age of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while a track-info dialog is
        // showing or pending. A non-expandable playlist is built at once from the resource arrays
        // and shown.
        if (!Radio100131_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100131_track_types, R.array.Radio100131_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(showingTrackInfo || isPendingTrackInfo ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100131/radio_playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Radio100131_track_files,
                    R.array.Radio100131_track_titles,
                    R.array.Radio100131_track_descriptions,
                    R.array.Radio100131_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is still loading or expanding, this screen waits for its
            // broadcast; the expandable flags are recomputed only on a fresh launch, and the
            // spinner restarts if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100131_track_types, R.array.Radio100131_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio100131_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the colour from the toolbar theme until the real swatch
        // arrives.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch and removes the dialog so
     * it is rebuilt next time.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
            case 3: // Getting track info
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }});
                return gettingTrackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override public void onDestroy() {
        // The fetch task is cancelled so it cannot post results into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is shown as a toolbar action when enabled, otherwise removed. The refresh item is kept
     * only when needsRefresh is set, and a spin requested earlier is replayed now that the item
     * exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = (MenuItem)menu.findItem(R.id.share);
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
        if (needsRefresh) {
            refreshItem = (MenuItem)menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String descr;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before expanding, because the new playlist's
            // refreshAdapter restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Text comes from the service's now-playing text (ignoring the R.string.no_track
            // placeholder) plus the current item's shareable uri. Without a current service track
            // it comes from the playlist's current item, and as a last resort from the accent
            // colour name.
            case R.id.share:
                descr = "";
                if ((audioService != null) ? audioService.hasCurrentTrack() : false) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                        descr = nowPlaying;
                    }
                    AudioItem listItem = audioService.getCurrentItem();
                    if ((listItem != null) && listItem.hasShareableUri()) {
                        if (descr.length() > 0) {
                            descr += " ";
                        }
                        descr += listItem.uri;
                    }
                } else {
                    if ((playlist != null) ? (playlist.getCurrentIndex() != -1) : false) {
                        descr = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (descr.length() == 0) {
                    descr = getString(R.string.listening_to, ColorUtils.getColorName(this, iconIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, descr);
                startActivity(intent);
                handled = true;
                break;
            // Repeat choices are marked handled only when a playlist exists; otherwise the menu
            // item falls to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected runs for
            // them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onPause() {
        // Saving the list position here means it is stored every time the screen leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                // Filled only while showingTrackInfo is true and the view exists. Each section
                // (artist, album, year, status, description) hides its heading, divider and text
                // when its string is null or empty. A missing title is replaced with
                // R.string.track_has_no_title.
                if (showingTrackInfo ? (trackInfoView != null) : false) {
                    View infoView = trackInfoView;
                    TextView text = (TextView)infoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }
                    View headingView = infoView.findViewById(R.id.artist_heading);
                    View lineView = infoView.findViewById(R.id.artist_line);
                    text = (TextView)infoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) ? (trackInfoArtist.length() > 0) : false) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.album_heading);
                    lineView = infoView.findViewById(R.id.album_line);
                    text = (TextView)infoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) ? (trackInfoAlbum.length() > 0) : false) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.year_heading);
                    lineView = infoView.findViewById(R.id.year_line);
                    text = (TextView)infoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) ? (trackInfoYear.length() > 0) : false) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.shoutcast_heading);
                    lineView = infoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) ? (trackInfoShoutcast.length() > 0) : false) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.description_heading);
                    lineView = infoView.findViewById(R.id.description_line);
                    text = (TextView)infoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) ? (trackInfoDescription.length() > 0) : false) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting track info
                // Live streams use StreamInfoTask unless their uri is the last one that failed, in
                // which case empty info shows at once. Assets open through the asset manager, with
                // the playlist folder prefixed when set. Any other uri goes to RemoteInfoTask.
                if (pendingItem != null) {
                    final AudioItem listItem = pendingItem;
                    if (listItem.type.isLiveStream()) {
                        if (isNewHtml(listItem.uri)) {
                            pendingItem = listItem;
                            StreamInfoTask.Listener resultProc = new StreamInfoTask.Listener() {
                                        @Override public void onResolved(TrackInfo2 trackInfo) {
                                            // A result is used only while pendingTask is set, so a
                                            // fetch cancelled from the progress dialog is ignored.
                                            if (pendingTask != null) {
                                                if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                                                    // Remember the stream whose status page could not be read
                                                    lastBadHtml = listItem.uri;
                                                }
                                                showTrackInfo(listItem, trackInfo);
                                            }
                                        }};
                            StreamInfoTask task = new StreamInfoTask(resultProc);
                            pendingTask = task;
                            task.execute(new String[] { listItem.uri });
                        } else {
                            showTrackInfo(listItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = listItem;
                        TrackInfoCallback infoProc = new Radio100131$16(this, listItem);
                        if (listItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoProc);
                            pendingTask = task;
                            try {
                                String url = listItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            showTrackInfo(listItem, TrackInfo2.empty());
                                        }});
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(infoProc);
                            pendingTask = task;
                            task.execute(new String[] { listItem.uri });
                        }
                    }
                } else {
                    // The progress dialog can be prepared with no item, for example after
                    // recreation without a saved one; it is then removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(3);
                            }});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the pending state at once so later callbacks see no task, then does the UI work on
     * the handler. Album, artist and year are set to empty strings, which hides those sections in
     * dialog 2.
     */
    void showTrackInfo(final AudioItem listItem, final TrackInfo2 trackInfo) {
        pendingItem = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    trackInfoTitle = listItem.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // With real stream data, the song title is added after a blank line under the
                    // item title. The status block gets one line each for online or offline
                    // (status 0 means offline), current and unique listeners, peak, maximum and
                    // bitrate. Example: status 1 with bitrate 128 gives an online line first and a
                    // bitrate line formatted with 128 last.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += System.getProperty("line.separator") + System.getProperty("line.separator") + trackInfo.getSongTitle();
                        }
                        trackInfoShoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += System.getProperty("line.separator") + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += System.getProperty("line.separator") + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += System.getProperty("line.separator") + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += System.getProperty("line.separator") + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                    }
                    trackInfoDescription = listItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(listItem.uri);
                }});
        }
    }

    /**
     * The grant callback does not carry the track, so the index stored by ensurePermissionThenSet
     * is used. A denial does nothing, and the pending values are cleared on every outcome,
     * including codes passed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED manager status triggers
        // a new expansion, a SAVED status a reload with the one-day maximum age; other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100131_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo ? (trackInfoView != null) : false) {
            View infoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (infoScroll != null) {
                trackInfoScrollY = infoScroll.getScrollY();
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

    @Override public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 3 creates the service if needed. The two
        // flags stop a second bind while one is pending or connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start through the local broadcast manager, and
        // onStop unregisters and clears it, so the null checks pair registration with removal.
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the bind completes on a first start, and then does nothing until
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so an expansion already
        // underway, which saves itself, is not overlapped.
        if (playlistExpandable && !Radio100131_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        // Clearing cached views forces fresh lookups and makes updateNowPlaying re-read the title
        // on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service event is ignored unless the service is playing this screen's playlist, so a
     * foreign playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingMine = isPlaylistActive();
            if (!playingMine) {
                return;
            }
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                // Preparing sets the title, shows Pause, stops blinking and resets the time to
                // 0:00. Playing refreshes through updateNowPlaying. Stopped resets the time, shows
                // Play and blanks the title unless it shows the no-track text. Paused shows Play
                // and starts blinking. After any state the list is redrawn so row states match.
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinkHelper != null) ? (currentTimeView != null) : false) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if ((blinkHelper != null) ? (currentTimeView != null) : false) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinkHelper != null) ? (currentTimeView != null) : false) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) ? !statusText.equals(getString(R.string.no_track)) : false) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows "0:00".
                    int currentPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes R.string.no_track. While the service is stopped, a
                // real text is blanked unless the title already shows the no-track text, so a
                // stopped player does not show a stale track name.
                String nowPlaying = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null) {
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) ? (audioService.getState() == AudioService.PlaybackState.Stopped) : false) {
                            if ((statusText != null) ? !statusText.equals(getString(R.string.no_track)) : false) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone-set and ringtone-error broadcasts registered in onStart; neither
         * branch changes the screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
           } else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
           }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * playingMine is worked out against the old playlist before it is replaced; it is also
         * true when the service has no playlist at all. A loaded or expanded playlist is adopted
         * with repeat forced to OFF and the stored shuffle mode, then synced with the service,
         * shown, and handed to the service when it was playing ours.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingMine = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio100131_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again at once; the expanded branch skips this
                    // because the expansion was asked to save itself.
                    savePlaylist();
                    if (playingMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable saved playlist, one is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingMine = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio100131_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    if (playingMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist could be fetched from the manager.
                stopRefreshSpin();
            } else if ("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status needs handling, to stop the spinner; other error
                // statuses are ignored.
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback state in the background,
     * returning whether any record changed. onPostExecute redraws the list only for a change that
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100131 radio;

        @Override protected void onCancelled() {
        }

        @Override protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // wifiConnected comes from NetworkState.isStorageAvailable and gates the file
                // checks below; mobileConnected comes from NetworkState.isAvailable and gates
                // starting queued downloads.
                boolean wifiConnected = NetworkState.isStorageAvailable();
                boolean mobileConnected = NetworkState.isAvailable();
                if (radio.audioService != null) {
                    boolean playingMine = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingMine ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem listItem = radio.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean isThis = listItem.isSameAs(currentItem);
                            if (radio.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // fileExists is true only when wifiConnected is true, the
                                    // service exists, the cached file name is non-empty and that
                                    // file exists. A record marked downloaded without such a file
                                    // is unmarked.
                                    boolean fileExists = wifiConnected ? ((radio.cacheService != null) ? ((cacheItem.fileName != null) ? (cacheItem.fileName.length() > 0) : false) : false) ? (new File(radio.cacheService.getCachedFilePath(cacheItem.fileName))).exists() : false : false;
                                    if (!fileExists) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiConnected ? ((radio.cacheService != null) ? ((cacheItem.fileName != null) ? (cacheItem.fileName.length() > 0) : false) : false) ? (new File(radio.cacheService.getCachedFilePath(cacheItem.fileName))).exists() : false : false;
                                    if (fileExists) {
                                        radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only with a network available, and
                                // only for downloadable non-stream items.
                                if (mobileConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isDownloadable() ? !listItem.type.isLiveStream() : false) {
                                        radio.cacheService.download(listItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingMine || !isThis) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingMine && isThis) {
                                if (radio.audioService.isPlaying()) {
                                    radio.cacheService.setStatus(url, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // No audio service: only sync cache items with files
                    // Without a service, only the file checks run; playback states and queued
                    // downloads are left as they are.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem listItem = radio.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            if (radio.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wifiConnected ? ((radio.cacheService != null) ? ((cacheItem.fileName != null) ? (cacheItem.fileName.length() > 0) : false) : false) ? (new File(radio.cacheService.getCachedFilePath(cacheItem.fileName))).exists() : false : false;
                                    if (!fileExists) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiConnected ? ((radio.cacheService != null) ? ((cacheItem.fileName != null) ? (cacheItem.fileName.length() > 0) : false) : false) ? (new File(radio.cacheService.getCachedFilePath(cacheItem.fileName))).exists() : false : false;
                                    if (fileExists) {
                                        radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.cacheService;
            }
            return changed;
        }
    }
}
