/*
 * Shows a radio playlist in a list, binds to the audio playback service and the audio cache
 * service, and turns taps, buttons and menu choices into intents for those services. The playlist
 * is built from resource arrays, or loaded or expanded by Radio100136_PlaylistManager. That
 * manager's broadcasts replace the playlist field, pass it to the audio service and rebuild the
 * list adapter. Playback changes come back through the bound-service connection and local
 * broadcasts, which drive the play and pause buttons, the time text, blinking while paused and the
 * track title. Setting a ringtone runs a chain of write-settings and storage permission steps that
 * keeps the chosen type and row in two fields between callbacks. The service binding and all three
 * receivers are set up in onStart and released in onStop.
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

import com.ixlevan.usakentucky.CacheItem.CacheState;
import com.ixlevan.usakentucky.Playlist.AdvanceReason;
import com.ixlevan.usakentucky.Playlist.PlaylistExpander;
import com.ixlevan.usakentucky.Playlist.PlaylistSource;
import com.ixlevan.usakentucky.Playlist.RepeatMode;
import com.ixlevan.usakentucky.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio100136 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one object; its only use here is
     * isParentReachable, which asks it about this activity with the "material" key.
     */
    private static AndromoActivity.ParentReachability sharedListener = new AndromoActivity.ParentReachability();
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means no color is chosen yet; onCreate replaces it with
     * ColorUtils.getAccentColor, and the share fallback text names this color through
     * ColorUtils.getColorName.
     */
    int defaultColor = -1;
    /**
     * applyColorTheme overwrites both colors, either with the color it is given or with the
     * toolbar theme's primary color, so this starting value only lasts until the first theme pass.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting, so clearing one turns off both the
     * entry and its handler.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindPending
     * stops onStart and playTrackAt from asking for a second binding while the first one is still
     * on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private boolean playlistExpandable;
    /**
     * Auto play runs once. autoPlayTrack (-1 for none) names a launch-intent track, and
     * autoPlayPending asks for track 0. Whichever of onServiceConnected or updateAdapter first has
     * both a playlist and a service uses the request up and clears it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Holds the display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /*
     * Refresh related
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to start the refresh spinner that came before the menu existed;
     * onCreateOptionsMenu acts on it once refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
     * from the menu.
     */
    private boolean needRefreshAction;
    /*
     * Services and receivers
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheObserver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /*
     * User interface resources
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * If a sync task is running, onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;
    /*
     * Handling of broadcasts from the mediaplayer service
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no ringtone request is waiting. Types 1, 2 and 3 stand for ringtone, notification
     * and alarm, and the same number doubles as the permission request code, so
     * onRequestPermissionsResult can tell which one was granted.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private String statusText;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the text on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    // Whether the next blink step shows the time text
    private boolean blinkShow = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, which is where the track info runnables run.
     */
    private final Handler handler = new Handler();
    /*
     * Track info dialog
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. onSaveInstanceState saves these fields and onCreate
     * restores them, so an open dialog shows the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched. A non-null value saved across recreation makes
     * onCreate treat the screen as coming back from the info dialog.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared by isNewBadHtml against a live stream URI; when they match, onPrepareDialog skips
     * the network fetch and shows empty stream info right away.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Runs when the audio service binding comes up. It takes the service reference, refreshes the
     * controls, makes this screen and the service agree on one playlist, and then uses up any
     * waiting auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference whose get() can return null, which is why the code
            // below checks audioService before using it.
            Radio100136.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio100136.this.serviceBound = true;
            Radio100136.this.updateUiFromService();
            // If the service connects while paused on this playlist, the time text starts blinking
            // straight away instead of waiting for a later STATE_CHANGED broadcast.
            if(Radio100136.this.audioService != null && Radio100136.this.isPlayingCurrentPlaylist()
                    && Radio100136.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio100136.this.startBlinking();
            }

            if(Radio100136.this.playlist != null && Radio100136.this.audioService != null) {
                Playlist servicePlaylist = Radio100136.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's object, so both share the current index and playback state and
                    // the adapter shows the service's copy.
                    if(Radio100136.this.playlist.isSameAs(servicePlaylist)) {
                        Radio100136.this.playlist = servicePlaylist;
                        Radio100136.this.audioService.playerType = 3;
                        Radio100136.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio100136.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio100136.this.audioService.setPlaylist(Radio100136.this.playlist);
                    Radio100136.this.audioService.playerType = 3;
                    Radio100136.this.audioService.setAutoPlay(false);
                }

                boolean isPlaylistActive = Radio100136.this.playlist.isSameAs(Radio100136.this.audioService.getPlaylist());
                // Precedence reads as isStopped() || (isPaused() && !isPlaylistActive). Example:
                // when the service is paused on this same playlist, canAutoPlay is false, so
                // reopening the screen does not restart the track the user paused.
                boolean canAutoPlay = Radio100136.this.audioService.isStopped() || Radio100136.this.audioService.isPaused() && !isPlaylistActive;
                // An explicit launch track takes priority; the early return means autoPlayPending
                // is cleared without also playing track 0.
                if(Radio100136.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        Radio100136.this.playTrackAt(Radio100136.this.autoPlayTrack);
                    }
                    Radio100136.this.autoPlayTrack = -1;
                    Radio100136.this.autoPlayPending = false;
                    return;
                }

                if(Radio100136.this.autoPlayPending) {
                    if(canAutoPlay) {
                        Radio100136.this.playTrackAt(0);
                    }
                    Radio100136.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Radio100136.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio100136.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio100136.this.cacheServiceBound = true;
            Radio100136.this.audioCacheService.selectCache("audio_cache.dat");
            Radio100136.this.audioCacheService.preloadCache("Radio100136_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio100136.this.cacheServiceBound = false;
            Radio100136.this.cacheObserver = null;
        }
    };

    // Toggles the time text on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time text and then flips blinkShow, so the text
            // alternates between visible and invisible. It starts from false, so the first tick
            // hides it.
            if(Radio100136.this.timeCurrentView != null) {
                if(Radio100136.this.blinkShow) {
                    Radio100136.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio100136.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio100136.this.blinkShow = !Radio100136.this.blinkShow;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text, then reposts itself one
     * second later only while the service is playing, so the loop ends by itself after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio100136.this.audioService != null) {
                if(Radio100136.this.seekBar != null) {
                    int position = Radio100136.this.audioService.getPosition();
                    // -1 means the service has no position; the seek bar still receives -1 and the
                    // text falls back to "0:00".
                    if(position != -1) {
                        Radio100136.this.seekBar.setProgress(position);
                        Radio100136.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio100136.this.seekBar.setProgress(position);
                        Radio100136.this.setTimeText("0:00");
                    }

                    if(Radio100136.this.audioService.isPlaying()) {
                        // The repost goes to the seek bar when there is one, and to the time view
                        // otherwise.
                        Radio100136.this.seekBar.postDelayed(Radio100136.this.progressUpdater, 1000L);
                    }
                    return;
                }

                int position = Radio100136.this.audioService.getPosition();
                if(position != -1) {
                    Radio100136.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio100136.this.setTimeText("0:00");
                }

                if(Radio100136.this.audioService.isPlaying()) {
                    Radio100136.this.timeCurrentView.postDelayed(Radio100136.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // The WRITE_SETTINGS check exists only from API 23; older versions always report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its label. Example: TYPE_ALARM gives
        // R.string.alarm_sound. Any value other than the three handled types throws
        // IllegalArgumentException.
        int nameId = -1;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        default:
            switch(type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }

        return this.getString(nameId);
    }

    private boolean isNewBadHtml(String html) {
        // Null gives false. Otherwise the result is true unless the string equals lastBadHtml.
        return html == null?false:!html.equals(this.lastBadHtml);
    }

    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isPhoneSupported() {
        // If there is no telephony service the device counts as supported. Only PHONE_TYPE_NONE
        // gives false, and that blocks only the plain ringtone type.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null?true:telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner. Without the item the request
        // is stored and onCreateOptionsMenu replays it after it finds the item.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // The flag is cleared even when no menu item exists, so a stop also cancels any start
        // still waiting for the menu.
        this.startProgressWhenReady = false;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument. A back press
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the waiting type and row, then asks whether to open the system screen for this
     * package's write-settings access with request code 50. onActivityResult picks up code 50 and
     * starts requestRingtoneSet again. Any answer other than OK, including cancel, clears the
     * waiting fields.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Radio100136.this.pendingPermissionType = -1;
                    Radio100136.this.pendingPermissionItem = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                    Radio100136.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Radio100136.this.pendingPermissionType = -1;
                    Radio100136.this.pendingPermissionItem = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio100136.this.pendingPermissionType = -1;
                Radio100136.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The second step of the chain. Without WRITE_EXTERNAL_STORAGE it asks for the permission,
     * first showing a rationale when the platform says one is due, and uses the type (1 to 3) as
     * the request code. With the permission granted it sets the sound at once and clears the
     * waiting fields.
     */
    private void requestRingtoneSet(int type, int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio100136.this.pendingPermissionType = -1;
                            Radio100136.this.pendingPermissionItem = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // This reads the field rather than the type argument because the click
                            // happens later; the field still holds the type unless a cancel has
                            // cleared it.
                            ActivityCompat.requestPermissions(Radio100136.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio100136.this.pendingPermissionType);
                            break;
                        default:
                            Radio100136.this.pendingPermissionType = -1;
                            Radio100136.this.pendingPermissionItem = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio100136.this.pendingPermissionType = -1;
                        Radio100136.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
            case 1:
                this.setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch(requestCode) {
        case 1:
            granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if(granted) {
                this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if(granted) {
                this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if(granted) {
                this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If access was granted and a
        // request is still waiting, the chain starts again at requestRingtoneSet, which now checks
        // the storage permission. Example: a long-press on row 4 choosing alarm gives type 3 and
        // item 4, then requestRingtoneSet(3, 4), then setRingtone(4, TYPE_ALARM).
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.requestRingtoneSet(this.pendingPermissionType, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this screen's playlist. Playing another
        // screen's playlist leaves Play visible here. The buttons are looked up on first use and
        // then kept.
        boolean pp = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(pp) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(pp) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateUiFromService() {
        // Does nothing until the service is bound and playing this playlist, which is why onStart
        // can call it before the connection exists.
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                // The title is written only while the title view is not cached yet. playTrackAt
                // and onStop clear that cache, so the next refresh shows the current now-playing
                // text.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seek = this.audioService.getPosition();
                // Example: a position of 754000 is shown through TimeFormatter.format, while -1
                // shows "0:00".
                String timeString = seek != -1?TimeFormatter.format(seek):"0:00";
                this.setTimeText(timeString);
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Starts the one-second progress loop; the loop keeps going only while the
                    // service is playing.
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the title
     * across recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void stopBlinking() {
        // Visibility is reset because a blink may have stopped while the time text was hidden.
        if(this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }

    }

    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Checks run in this order: storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has a phone or the type is not the plain ringtone.
     * Only when all pass does SetRingtoneService get the item, the playlist folder and the type.
     * Each failed check shows its own long toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        // Example: on a device with PHONE_TYPE_NONE, notification and alarm sounds
                        // can still be set, but TYPE_RINGTONE shows the Wi-Fi toast.
                        if(this.isPhoneSupported() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                            String folder = this.playlist.folder;
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = this.getRingtoneTypeName(ringtoneType);
                        String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The playlist index is set before anything else so that the playlist handed to the service
     * already points at the chosen row. The row's item comes from the adapter, so a position the
     * adapter doesn't know starts nothing.
     */
    private void playTrackAt(int selected) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(selected);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem newItem = adapter != null?adapter.getItem(selected):null;
        if(newItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play intent names the service's own action and class and carries the track
            // index. The same intent is then used for binding if this screen is not yet bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", selected);
            this.startService(intent);
            // Clearing the cached title view makes the next updateUiFromService write the new
            // track's now-playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateUiFromService();
            }
        }

    }

    /**
     * Builds a named playlist with the saved shuffle mode and repeat off, and makes it the
     * manager's current playlist before starting the EXPAND action. The manager's intent receives
     * the resource arrays for files, titles, descriptions and types, the JSON file name and a
     * save-after-expanding flag. The spinner started here is stopped by PLAYLIST_EXPANDED or by an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100136_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Radio100136/radio_playlist_6";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio100136_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100136_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100136_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100136_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100136_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100136_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Builds the share text. Example: title "Song", album empty, artist "Band", year "1999" gives
     * "Song (Band, 1999)", followed by a space and the URI when hasShareableUri is true. An item
     * with no title uses its URI alone. The result is always wrapped in the listening_to string,
     * even for a null item.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String trackText = "";
        if(currentItem != null) {
            String title = currentItem.title;
            if(title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year are joined with ", " in that order inside one pair of
                // brackets; the brackets are added only if at least one of them is present.
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(currentItem.hasShareableUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + currentItem.uri;
                }

                trackText = title;
            } else {
                String uri = currentItem.uri;
                if(uri != null && uri.length() > 0) {
                    trackText = currentItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackText});
    }

    /**
     * Writes the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE. getShuffleMode reads that value
     * first. commit() writes synchronously before the toast appears.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String text) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = this.audioService != null?(this.audioService.getPlaylist()):null;
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if(text != null && text.length() > 0) {
            this.showToast(text);
        }

    }

    private void applyColorTheme(int newTheme) {
        // -1 asks for the primary color of the toolbar theme. If R.attr.toolbar_theme does not
        // resolve (id 0), themeColor keeps its previous value.
        if(newTheme == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                newTheme = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = newTheme;
            }
        } else {
            this.themeColor = newTheme;
        }

        // The accent color falls back to the theme color unless the toolbar theme supplies one;
        // the tints below use themeColor only.
        this.accentColor = this.themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }

        ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode() {
        // Priority order: the saved PLAYLIST_MODE value, then the playlist's mode, then the
        // service's, and finally SEQUENTIAL. ShuffleMode.valueOf throws if the stored name is not
        // an enum constant.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Creates the row adapter on first use and later only swaps in the new playlist. It then
     * scrolls back to the saved row and uses up a waiting auto-play request with the same rule as
     * onServiceConnected.
     */
    private void updateAdapter() {
        if(this.recyclerView == null) {
            return;
        }
        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter rowAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio100136);
            this.recyclerView.setAdapter(rowAdapter);
        } else {
            PlaylistAdapter rowAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(rowAdapter != null) {
                rowAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            boolean isPlaylistActive = false;
            if(this.autoPlayTrack >= 0) {
                isPlaylistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Same precedence as in onServiceConnected: auto play happens when the service is
                // stopped, or paused on a different playlist.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistActive) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                isPlaylistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistActive) {
                    this.playTrackAt(0);
                }
            }

            // Reached after either branch, so a launch-track request also clears the track-0
            // request.
            this.autoPlayPending = false;
        }

    }

    private void restoreListPosition() {
        // Private preferences of this activity; without a saved value the list scrolls to row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    private void saveListPosition() {
        if(this.layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, together with the playlist's
            // playback state name and current index.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if(edit != null) {
                    edit.putInt("listIndex", index);
                    if(this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot has to be
     * set before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.SAVE", null, this, Radio100136_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100136_playlist.json");
        Radio100136_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds the playlist this screen showed before, nothing is
                // remapped. A service playlist with a different identity is left alone and keeps
                // its own list.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by item and then by URI. Example: a track at index 4 before a new track is
                    // added at the top is found at index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied over whenever the service has a playlist,
                // including when the id differs but equals() held.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached whenever the service and the new playlist both exist, including when the
            // service had no playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id chooses the action and the item id carries the row position, which
        // onContextItemSelected reads back. Track info is offered only for a real item, and the
        // ringtone entry also needs a phone.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.isPhoneSupported()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands over this playlist and starts at its current index, or 0 when there
                // is no playlist. Without a bound service the tap does nothing.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int current = this.playlist != null?this.playlist.getCurrentIndex():0;
                    intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", current);
                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                if(id == R.id.prev) {
                    // Previous and Next go to the service only when it is on this playlist.
                    // Otherwise they move this playlist's index locally and redraw the rows
                    // without starting playback.
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    ShuffleMode shuffleMode = this.getShuffleMode();
                    // Anything other than SEQUENTIAL counts as on, so the toggle always ends in
                    // one of these two modes.
                    if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
                    // the cycle starts from OFF.
                    RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
                    switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Updates the service, this playlist and the stored REPEAT_MODE name in that order. The
     * playlist receivers reset the playlist's repeat mode to OFF after every load or expand.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(text != null && text.length() > 0) {
            this.showToast(text);
        }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                final ScrollView scrollView;
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be clipped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio100136.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if(id == 3) {
            if(this.pendingTrackInfoItem != null) {
                AudioItem item = this.pendingTrackInfoItem;
                // Live streams are queried with StreamInfoTask unless their URI matches
                // lastBadHtml; a match shows the dialog at once with empty stream info.
                if(item.type.isLiveStream()) {
                    if(this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask.Listener listener = new Radio100136$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Radio100136$16(this, item);
                    // Asset tracks are read through an AssetFileDescriptor. Other tracks are
                    // fetched by RemoteInfoTask from their URI. The task is kept so that
                    // cancelling the progress dialog or onDestroy can stop it.
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.pendingTrackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTrackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Radio100136$17(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Radio100136$18(this));
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
        case 2:
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(this.trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // Both OK and cancel clear showingTrackInfo, so a later save does not ask
                    // onCreate to restore the dialog.
                    Radio100136.this.showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Radio100136.this.showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog interrupts the running lookup and removes
                    // dialog 3, so the next showDialog(3) builds a new one. The check skips all of
                    // this once the lookup has already finished.
                    if(Radio100136.this.pendingTrackInfoTask != null) {
                        Radio100136.this.pendingTrackInfoTask.cancel(true);
                        Radio100136.this.pendingTrackInfoTask = null;
                        Radio100136.this.pendingTrackInfoItem = null;
                        Radio100136.this.removeDialog(3);
                    }

                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Clears the waiting lookup, then on the handler thread removes the progress dialog, fills the
     * dialog fields and shows dialog 2. Artist, album and year are always emptied, stream
     * statistics go into the stream row and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTrackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio100136.this.removeDialog(3);
                    String description;
                    // Info equal by reference to TrackInfo2.empty() is treated like null: the
                    // title stays the item title and the stream row is empty.
                    if(info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // a blank line, then "Tune".
                            Radio100136.this.trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            Radio100136.this.trackInfoTitle = item.title;
                        }

                        // A nonzero status shows as online. The following lines list current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each on
                        // its own line.
                        String status = Radio100136.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        description = status + lineSep + Radio100136.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSep + Radio100136.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSep + Radio100136.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSep + Radio100136.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Radio100136.this.trackInfoTitle = item.title;
                        description = "";
                    }

                    Radio100136.this.trackInfoShoutcast = description;
                    Radio100136.this.trackInfoArtist = "";
                    Radio100136.this.trackInfoAlbum = "";
                    Radio100136.this.trackInfoYear = "";
                    Radio100136.this.trackInfoDescription = item.description;
                    Radio100136.this.trackInfoScrollY = 0;
                    Radio100136.this.showingTrackInfo = true;
                    Radio100136.this.showDialog(2);
                    Radio100136.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * The group id selects the action and the item id carries the list position, as set up in
     * onCreateItemContextMenu. An item id of -1 is passed to super. Groups 5, 7 to 10 and any
     * other value also go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id != -1) {
            AudioItem current = null;
            int groupId = item.getGroupId();
            switch(groupId) {
            case 1:
                if(this.ringtoneMenuEnabled) {
                    // When write-settings access is already granted, the flow goes straight to the
                    // storage permission step; otherwise it first sends the user to the system
                    // settings screen.
                    if(this.canWriteSettings()) {
                        this.requestRingtoneSet(1, id);
                    } else {
                        this.requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneSet(2, id);
                    } else {
                        this.requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneSet(3, id);
                    } else {
                        this.requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if(this.shareMenuEnabled) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        // Shares one row's text, built the same way as the share menu action,
                        // through an ACTION_SEND text chooser. No intent is started when the
                        // playlist or the item is missing.
                        current = this.playlist.getItem(id);
                        if(current != null) {
                            String shareText = this.buildNowPlayingText(current);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[]{ColorUtils.getColorName(this, this.defaultColor)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
            case 6:
                if(this.playlist != null) {
                    current = this.playlist.getItem(id);
                    if(current != null) {
                        this.pendingTrackInfoItem = current;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    current = this.playlist.getItem(id);
                    if(current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // Downloads the track and then plays it. The PLAY intent carries the track
                        // index, playlist id, manager prefix, title and a PendingIntent that
                        // reloads the playlist file. Each PendingIntent gets its own IdGenerator
                        // request code, so the two don't resolve to the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = current.title;
                        Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100136_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio100136_PlaylistManager.buildLoadIntent(this, "Radio100136_playlist.json");
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // The bound cache service is called directly; without a binding, a
                            // DOWNLOAD intent with the URI, the auto-play flag and the play
                            // PendingIntent starts the cache service.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(current.uri, false, true, playPendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", current.uri);
                                startIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(startIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    current = this.playlist.getItem(id);
                    if(current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // Download only: AUTOPLAY is false, and no play intent is attached.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(current.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", current.uri);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if(this.playlist != null && this.audioCacheService != null) {
                    current = this.playlist.getItem(id);
                    if(current != null) {
                        this.audioCacheService.cancelDownload(current.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(id);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                if(this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is using, so they can't interrupt another screen's playback.
                    boolean itemIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                    if(itemIsPlaying) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null) {
                    boolean itemIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                    if(itemIsPlaying) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            case 18:
                boolean itemIsPlaying;
                if(this.audioService != null && this.playlist != null) {
                    itemIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                    boolean needRefresh = false;
                    // Resets the stored download progress of this row to zero bytes. If the row is
                    // playing, playback stops first. The list is redrawn only when something
                    // changed.
                    if(itemIsPlaying) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgressBytes(this.playlist.getUri(id), 0);
                        }
                        needRefresh = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgressBytes(this.playlist.getUri(id), 0);
                        needRefresh = true;
                    }

                    if(needRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    current = this.playlist.getItem(id);
                    if(current != null) {
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent when not bound.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(current.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", current.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
            }

            // Every handled group returns true, even when a disabled flag or a missing playlist
            // meant nothing happened.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction set, the share item always sits in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts here.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        switch(item.getItemId()) {
        case R.id.refresh:
            // The list position is saved before expanding, so updateAdapter can scroll back to it
            // when the expanded playlist arrives.
            handled = true;
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            handled = true;
            // This choice always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }

            handled = true;
            break;
        case R.id.share:
            String shareText = "";
            // Prefers the service's now-playing text, ignoring the no_track placeholder, and adds
            // the current URI when it can be shared. With no current track in the service, the
            // playlist's current item is used. The text naming defaultColor is the last fallback.
            if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                String nowPlayingText = this.audioService.getNowPlayingText();
                if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasShareableUri()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            handled = true;
            if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{ColorUtils.getColorName(this, this.defaultColor)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            break;
        // The shuffle choices leave handled false, so the method returns whatever
        // super.onOptionsItemSelected returns for them.
        case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            this.setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, null);
            break;
        case R.id.repeat_mode_all:
            // Repeat choices count as handled only when a playlist exists.
            if(this.playlist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                repeatMode = RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list, saved dialog state and auto play, then gets a playlist
        // in one of three ways: load it through the manager, build it straight from resources, or
        // wait for a manager job that is already running. Finally it loads the ad and applies the
        // theme colors.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio100136_activity_title);
        ViewStub radioControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the ids from their own layout.
            radioControls.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
            View view = radioControls.inflate();
            if(view == null) {
                radioControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultColor == -1) {
            this.defaultColor = ColorUtils.getAccentColor(this);
        }

        boolean onBackFromInfo = false;
        // Restores the track info fields, the title and the refresh flags. A saved
        // pendingTrackInfoItem also counts as coming back from the info dialog.
        if(savedInstanceState != null) {
            onBackFromInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = onBackFromInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                onBackFromInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if(launchIntent != null) {
            // The launch track is read only on a fresh start, so a recreated activity never plays
            // it a second time.
            this.autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 plays automatically only on a fresh start that did not come from a notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        if(!Radio100136_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100136_track_types, R.array.Radio100136_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally the load uses a maximum age of 86400000 milliseconds. When the info
                // dialog was showing or being fetched, it passes 0 instead.
                long maxAgeMillis = !this.showingTrackInfo && !onBackFromInfo?86400000L:0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that can't be expanded is built directly from the track resource
                // arrays and shown at once, without the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Radio100136/radio_playlist_6";
                PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio100136_track_files, R.array.Radio100136_track_titles, R.array.Radio100136_track_descriptions, R.array.Radio100136_track_types);
                withTracks.source = PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.updateAdapter();
            }
        } else {
            // While the manager is already loading or expanding, no new job starts. The running
            // job's broadcast will deliver the playlist, and on a fresh start the refresh flags
            // are worked out here.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio100136_track_types, R.array.Radio100136_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio100136_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        // Records the current rotation in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Starts from the toolbar theme's primary color; onToolbarSwatchReady may replace the
        // colors later.
        this.applyColorTheme(-1);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100136.PlaylistManager.action.LOAD", null, this, Radio100136_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100136_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int complementaryColor) {
        // A swatch of -1 leaves the controls' background unchanged. The complementary color goes
        // to applyColorTheme, where -1 again means the theme's primary color.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(complementaryColor);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup with interruption and drops the service reference
        // before the base class tears down.
        if(this.pendingTrackInfoTask != null) {
            this.pendingTrackInfoTask.cancel(true);
            this.pendingTrackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, playback state and current track each time the screen leaves the
        // foreground.
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen comes back, an expanded playlist is expanded again and a saved one is
        // reloaded with the same maximum age as in onCreate. Other statuses do nothing.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100136_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreate reads, including the "LastBad7Html" spelling. The
        // dialog's scroll position is taken only while the dialog is showing.
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Binds to AudioService with the START action once per start. The connection callback, not
        // this method, fills audioService.
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers use LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them. Each is created only if onStop has cleared it.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until the service is bound and on this playlist.
        this.updateUiFromService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Radio100136_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The binding is released only if it completed. bindPending is cleared at the same time so
        // the next onStart can bind again.
        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again, and a fresh title is written on
        // the next refresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio100136_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedListener.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the main thread. For each row with a cache entry it compares the downloaded
         * flag with the file on disk, starts queued downloads when the network allows, and marks
         * playing or streaming rows as stopped unless they are the service's current track. The
         * current track then gets STREAMING, PLAYING or PAUSED from the service. The result says
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changes = false;
            boolean downloadAllowed;
            boolean cacheAllowed;
            if(Radio100136.this.playlist != null && Radio100136.this.audioCacheService != null) {
                cacheAllowed = NetworkState.isStorageAvailable();
                downloadAllowed = NetworkState.isAvailable();
                if(Radio100136.this.audioService != null) {
                    boolean playingThisPlaylist = Radio100136.this.playlist.isSameAs(Radio100136.this.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(). Every state change below also requires
                    // playingThisPlaylist, so no row is marked as current.
                    AudioItem currentItem = playingThisPlaylist?Radio100136.this.audioService.getCurrentItem():AudioItem.empty();
                    int count = Radio100136.this.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = Radio100136.this.playlist.getItem(i);
                        if(item != null) {
                            String file = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            CacheState state;
                            if(Radio100136.this.audioCacheService.hasEntry(file)) {
                                CacheItem cacheItem = Radio100136.this.audioCacheService.getCacheItem(file);
                                if(cacheItem.downloaded) {
                                    // A file counts as missing when storage is unavailable or the
                                    // entry has no file name, so a downloaded flag is cleared in
                                    // those cases too.
                                    boolean fileExists = cacheAllowed && Radio100136.this.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0?(new File(Radio100136.this.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists():false;
                                    if(!fileExists) {
                                        Radio100136.this.audioCacheService.setDownloaded(file, false);
                                        changes = true;
                                    }
                                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAllowed && Radio100136.this.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0?(new File(Radio100136.this.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists():false;
                                    if(fileExists) {
                                        Radio100136.this.audioCacheService.setDownloaded(file, true);
                                    } else {
                                        Radio100136.this.audioCacheService.setStatus(file, CacheState.NONE);
                                    }

                                    changes = true;
                                }

                                state = cacheItem.state;
                                // Queued downloads start only when NetworkState.isAvailable() is
                                // true, and never for live streams or items that can't be
                                // downloaded.
                                if(downloadAllowed && state == CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        Radio100136.this.audioCacheService.download(item.uri);
                                    }
                                } else if(state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if(!playingThisPlaylist || !isCurrentItem) {
                                        Radio100136.this.audioCacheService.setStatus(file, CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            if(playingThisPlaylist && isCurrentItem) {
                                if(Radio100136.this.audioService.isPlaying()) {
                                    if(Radio100136.this.audioService.isStreaming()) {
                                        Radio100136.this.audioCacheService.setStatus(file, CacheState.STREAMING);
                                    } else {
                                        Radio100136.this.audioCacheService.setStatus(file, CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and doesn't count as a change.
                                    if(!Radio100136.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    Radio100136.this.audioCacheService.setStatus(file, CacheState.PAUSED);
                                }

                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; play states are left
                    // as they are.
                    int count = Radio100136.this.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = Radio100136.this.playlist.getItem(i);
                        if(item != null) {
                            String file = item.uri;
                            if(Radio100136.this.audioCacheService.hasEntry(file)) {
                                CacheItem cacheItem = Radio100136.this.audioCacheService.getCacheItem(file);
                                boolean fileExists;
                                if(cacheItem.downloaded) {
                                    fileExists = cacheAllowed && Radio100136.this.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0?(new File(Radio100136.this.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists():false;
                                    if(!fileExists) {
                                        Radio100136.this.audioCacheService.setDownloaded(file, false);
                                        changes = true;
                                    }
                                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    fileExists = cacheAllowed && Radio100136.this.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0?(new File(Radio100136.this.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists():false;
                                    if(fileExists) {
                                        Radio100136.this.audioCacheService.setDownloaded(file, true);
                                    } else {
                                        Radio100136.this.audioCacheService.setStatus(file, CacheState.NONE);
                                    }

                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changes);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean)result;
            // The rows are redrawn only for a task that was not cancelled and reported a change.
            if(!this.isCancelled() && changes.booleanValue() && Radio100136.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Radio100136.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED: the manager's current playlist replaces this screen's playlist with
            // repeat off and the saved shuffle mode. It is then synced into the service, shown,
            // saved again, and the UI and blinking are refreshed.
            if("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares with the old one.
                // Example: a service with no playlist gives true; a service on another screen's
                // playlist gives false and is left alone.
                boolean updateService = Radio100136.this.audioService != null && (Radio100136.this.audioService.getPlaylist() == null || Radio100136.this.audioService.getPlaylist().isSameAs(Radio100136.this.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio100136.this.getShuffleMode();
                Playlist loaded = Radio100136_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio100136.this.playlist = loaded;
                    Radio100136.this.playlist.repeatMode = repeatMode;
                    Radio100136.this.playlist.shuffleMode = shuffleMode;
                    Radio100136.this.syncServicePlaylist(Radio100136.this.playlist);
                    Radio100136.this.updateAdapter();
                    Radio100136.this.savePlaylist();
                    if(updateService) {
                        Radio100136.this.audioService.setPlaylist(Radio100136.this.playlist);
                        Radio100136.this.audioService.playerType = 3;
                    }

                    Radio100136.this.updateUiFromService();
                    if(Radio100136.this.audioService != null && Radio100136.this.isPlayingCurrentPlaylist()
                            && Radio100136.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio100136.this.startBlinking();
                    }
                }
            } else if("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded instead.
                Radio100136.this.expandPlaylist();
            } else if("com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED is handled like a load, except that it does not save and it
                // always stops the spinner, even when the manager has no playlist.
                boolean updateService = Radio100136.this.audioService != null && (Radio100136.this.audioService.getPlaylist() == null || Radio100136.this.audioService.getPlaylist().isSameAs(Radio100136.this.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio100136.this.getShuffleMode();
                Playlist expanded = Radio100136_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Radio100136.this.playlist = expanded;
                    Radio100136.this.playlist.repeatMode = repeatMode;
                    Radio100136.this.playlist.shuffleMode = shuffleMode;
                    Radio100136.this.syncServicePlaylist(Radio100136.this.playlist);
                    Radio100136.this.updateAdapter();
                    if(updateService) {
                        Radio100136.this.audioService.setPlaylist(Radio100136.this.playlist);
                        Radio100136.this.audioService.playerType = 3;
                    }
                }

                Radio100136.this.stopRefreshAnimation();
            } else if(!"com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usakentucky.Radio100136.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status matters, and it stops the spinner.
                // PlaylistStatus.valueOf throws on a name that isn't a constant.
                String statusName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        Radio100136.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this screen's
            // playlist.
            if(!Radio100136.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // Preparing shows Pause and resets progress. Stopped resets progress and clears
                // the title unless it is already no_track. Playing refreshes from the service.
                // Paused starts blinking. After any state the rows are redrawn.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if(Radio100136.this.audioService != null) {
                        Radio100136.this.setTrackTitle(Radio100136.this.audioService.getNowPlayingText());
                    }

                    Radio100136.this.updatePlayPauseButtons(true);
                    Radio100136.this.stopBlinking();
                    if(Radio100136.this.seekBar != null) {
                        Radio100136.this.seekBar.setProgress(0);
                    }

                    Radio100136.this.setTimeText("0:00");
                    break;
                case Stopped:
                    Radio100136.this.resetProgress();
                    Radio100136.this.updatePlayPauseButtons(false);
                    Radio100136.this.stopBlinking();
                    if(Radio100136.this.statusText != null && !Radio100136.this.statusText.equals(Radio100136.this.getString(R.string.no_track))) {
                        Radio100136.this.setTrackTitle("");
                    }
                    break;
                case Playing:
                    Radio100136.this.updateUiFromService();
                    Radio100136.this.updatePlayPauseButtons(true);
                    Radio100136.this.stopBlinking();
                    break;
                case Paused:
                    Radio100136.this.updatePlayPauseButtons(false);
                    Radio100136.this.startBlinking();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = Radio100136.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if(Radio100136.this.seekBar != null) {
                    // A missing position extra counts as 0, so the text shows the formatted start
                    // time.
                    position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    Radio100136.this.seekBar.setProgress(position);
                    Radio100136.this.setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    Radio100136.this.setTimeText(TimeFormatter.format(position));
                }

            } else if("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped and the title is not no_track is blanked.
                if(text != null && text.length() != 0) {
                    if(Radio100136.this.audioService != null && Radio100136.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio100136.this.statusText != null && !Radio100136.this.statusText.equals(Radio100136.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio100136.this.getString(R.string.no_track);
                }

                Radio100136.this.setTrackTitle(text);
            } else if(!"com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; TRACK_CHANGED broadcasts change
                    // nothing here.
                    String message = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                    if(message != null) {
                        Radio100136.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

}
