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
import android.content.res.AssetManager;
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
 * Activity that is also the click listener for the play, pause and stop buttons, and the row-click
 * and context-menu callback for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Radio100139
        extends
        AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Mirrors the RingtoneManager type constants so switch statements here can use them as case
     * labels; getRingtoneTypeName and startRingtoneService accept only these three values.
     */
    static abstract interface RingtoneConstants {
        public static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
        public static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
        public static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    }

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the
     * playlist position back from the item id. onCreateItemContextMenu adds items from the first
     * five groups; the remaining ids have handlers in onContextItemSelected as well.
     */
    static abstract interface GroupIds {
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;

        static final int CACHE_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY_FROM_STREAM = 14;
        static final int PLAY_FROM_DOWNLOADS = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int CLEAR_LAST_POSITION = 18;
        static final int DELETE = 19;
    }

    /**
     * These values are used three ways: as the request code given to requestPermissions, as the
     * value kept in pendingPermissionRequest, and as the case labels that
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private static abstract interface PermissionIds {
        static final int REQUEST_RINGTONE_PERMISSION = 1;
        static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
        static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    }

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. Its value differs from every PermissionIds value.
     */
    private static abstract interface RequestIds {
        static final int REQUEST_WRITE_SETTINGS = 50;
    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id.
     */
    private static abstract interface DialogIds {
        static final int DIALOG_TRACK_INFO = 2;
        static final int DIALOG_INFO_PROGRESS = 3;
    }

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live scroll
     * view, and onPrepareDialog posts a scrollTo with it after filling the description, so the
     * dialog reopens where the user left it after recreation.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, written by prepareTrackInfo and read by onPrepareDialog.
     * An empty or null value hides that field's heading, divider and text; the strings also pass
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. Non-null means a fetch is pending: it is saved
     * across recreation, makes onCreate treat track info as showing, and is cleared by
     * prepareTrackInfo, a cancelled progress dialog, an asset open failure or onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled with interruption when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when prepareTrackInfo receives a result.
     */
    TrackInfoTask infoTask;
    /**
     * Stream uri whose stream info fetch is skipped: when a live item's uri equals it, hasNewHtml
     * returns false and the dialog opens with empty stream info. volatile because it is compared
     * from the UI thread and saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, the dialog's OK and cancel handlers clear it, and in onCreate it makes
     * the playlist load with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Colour whose name is used in the share text when no label could be built; -1 means not yet
     * chosen, and onCreate then fills it with the accent colour.
     */
    int fallbackColor = -1;
    private View trackInfoView;
    /**
     * The three receivers below are non-null exactly while registered: onStart creates and
     * registers each one that is null, and onStop unregisters and nulls each one.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One checker shared by every instance of this activity; isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Set from the binder in playerConnection and nulled in onDestroy; it is not cleared on
     * disconnect, so methods test serviceConnected or null before using it.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. The delete and download context actions fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the track resources need expanding by the playlist manager. It decides between
     * loading and building in onCreate, whether onStop saves the playlist and whether onRestart
     * reloads; it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Play the first track once both the playlist and the service exist. It is true only for a
     * fresh launch that did not come from a notification, and whichever of onServiceConnected or
     * refreshPlaylistAdapter first sees both objects consumes it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity hands out a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    private boolean cacheBound;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; when false, onCreateOptionsMenu removes the
     * item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * The ringtone request (a PermissionIds value) and playlist position waiting for an
     * asynchronous permission or settings result; -1 in both means nothing is pending. They are
     * set before any dialog is shown and reset by every cancel, decline or result path.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null before the
     * menu is created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so that repeated shuffle or repeat toggles replace the
     * visible message.
     */
    private Toast toast = null;
    /**
     * ARGB text colour for the control bar (0xDF alpha over white) until applyToolbarColor
     * replaces it from the swatch or theme.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Accent variant of textColor derived from the toolbar theme; it starts equal to textColor and
     * is recomputed in applyToolbarColor.
     */
    private int themedTextColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBinding is set when bindService is called and serviceConnected when the connection
     * arrives. onStart binds only when both are false; onStop unbinds and resets both only when
     * connected.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and share action; all start true and gate which menu
     * items are added and handled.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Assigned lazily when a Stopped broadcast arrives and nulled in onStop; the progress code
     * updates it only when non-null and otherwise updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Visibility the next blink tick applies to the time text; each tick applies it and then flips
     * it.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that created the
     * activity; prepareTrackInfo and the dialog-removal paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    private CacheBinding cacheTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read
     * only on a fresh launch and, like shouldAutoPlay, is consumed by whichever of
     * onServiceConnected or refreshPlaylistAdapter runs first with both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the "listening to" label used for sharing. A null track gives the label with an empty
     * title, and a track without a title falls back to its uri and returns before any metadata or
     * uri suffix is added. Otherwise present metadata is joined in parentheses: title "Song",
     * artist "A", year "1999" and no album gives "Song (A, 1999)".
     */
    private String buildTrackLabel(AudioItem track) {
        String title = "";
        if (track == null) return getString(R.string.listening_to, title);
        title = track.title;
        if (title == null || title.length() <= 0) {
            title = "";
            if (track.uri != null && track.uri.length() > 0) title = track.uri;
            return getString(R.string.listening_to, title);
        }
        boolean hasArtist = track.artist != null && track.artist.length() > 0;
        String artist = track.artist;
        boolean hasAlbum = track.album != null && track.album.length() > 0;
        String album = track.album;
        boolean hasYear = track.year != null && track.year.length() > 0;
        String year = track.year;
        // Nothing is appended when artist, album and year are all missing; the bare title then
        // goes on to the uri step.
        if (!hasArtist && !hasAlbum && !hasYear)
            ;
        else {
            // The parenthesis opens here and closes after the pieces; separators are ", " between
            // present pieces only, e.g. album "B" plus year "2001" without artist gives " (B,
            // 2001)".
            title = new StringBuilder().append(title).append(" (").toString();
            if (hasArtist) {
                title = new StringBuilder().append(title).append(artist).toString();
                if (hasAlbum) {
                    title = new StringBuilder().append(title).append(", ").append(album).toString();
                }
                if (hasYear) {
                    title = new StringBuilder().append(title).append(", ").append(year).toString();
                }
            } else if (hasAlbum) {
                title = new StringBuilder().append(title).append(album).toString();
                if (hasYear)
                    title = new StringBuilder().append(title).append(", ").append(year).toString();
            } else {
                if (hasYear)
                    title = new StringBuilder().append(title).append(year).toString();
            }
            title = new StringBuilder().append(title).append(")").toString();
        }
        // A shareable uri is appended after one space, so "Song (A)" with uri u becomes "Song (A)
        // u".
        if (track.hasShareableUri()) {
            if (title != null && title.length() > 0) {
                title = new StringBuilder().append(title).append(" ").toString();
            }
            title = new StringBuilder().append(title).append(track.uri).toString();
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Maps a RingtoneConstants value to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int strRes = -1;

        switch (type) {
            case RingtoneConstants.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneConstants.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneConstants.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strRes);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is one the
     * playlist accepts, the item is not a live stream and, for the ringtone type only, that the
     * device has telephony; the first failing check shows its own toast. When all pass, the item,
     * the playlist folder and the type go to SetRingtoneService as extras.
     */
    private void startRingtoneService(int itemIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex))
                    selectedItem = playlist.getItem(itemIndex);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneConstants.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    // Reached when the index is rejected, including the -1 that pendingItemIndex
                    // holds when no request is pending.
                    int messageId = -1;

                    messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int messageId = -1;

                messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the mode both to this activity's playlist and to the service's playlist, which can
     * be a different object, then stores the mode name under PLAYLIST_MODE, the key
     * getPlaylistMode reads first. The commit is synchronous, so a later getPlaylistMode sees the
     * new mode; an empty or null message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null
                ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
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

    /**
     * Sets the mode on the service through its setter and on the local playlist, then stores the
     * mode name under REPEAT_MODE with a synchronous commit; a null or empty message suppresses
     * the toast.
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
     * Second step of the ringtone flow, reached once system settings are writable. The pending
     * fields are stored first because onRequestPermissionsResult only receives the request code
     * and needs pendingItemIndex. Without storage permission it either shows a rationale dialog or
     * requests directly; with permission it runs the action at once and clears the pending fields.
     */
    private void requestRingtonePermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        final int storageCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storageCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            // OK re-requests the permission using pendingPermissionRequest as the
                            // request code; any other button drops the pending request so a later
                            // result cannot act on a stale item.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100139.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The PermissionIds value is passed as the request code, which is how
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Translates the PermissionIds value into the matching RingtoneConstants type; a value
            // outside the three cases does nothing, and the pending fields are cleared either way.
            switch (type) {
                case PermissionIds.REQUEST_RINGTONE_PERMISSION:
                    startRingtoneService(itemIndex, RingtoneConstants.TYPE_RINGTONE);
                    break;
                case PermissionIds.REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    startRingtoneService(itemIndex, RingtoneConstants.TYPE_NOTIFICATION);
                    break;
                case PermissionIds.REQUEST_ALARM_SOUND_PERMISSION:
                    startRingtoneService(itemIndex, RingtoneConstants.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share the same click listener, which tells them apart by the button constant;
     * back or outside-touch dismissal goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Before Android M writing system settings needs no separate grant, so the result stays true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns false, so the base class is told this activity does no custom window colouring.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbarColor of -1 means no swatch colour was found, leaving the control bar background
     * untouched; the title colour is applied in every case, with -1 resolved from the theme by
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            int controlsId = R.id.music_controls;
            LinearLayout controlsView = (LinearLayout) findViewById(controlsId);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Resolves the control bar text colour: -1 means use the toolbar theme's primary colour, and
     * if no toolbar theme is set textColor keeps its previous value. themedTextColor is then the
     * theme accent with textColor as fallback. Play, pause and stop icons are tinted with SRC_IN,
     * which keeps their shape and replaces their colour.
     */
    private void applyToolbarColor(int titleTextColor) {
        if (titleTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = titleTextColor;
            }
        } else {
            textColor = titleTextColor;
        }

        themedTextColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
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
     * Play and pause are shown as a pair, one visible and the other gone; the views are looked up
     * lazily because this can run from a broadcast before onCreate's lookups found them.
     */
    private void updatePlayPauseButtons(boolean isTrackPlaying) {
        // The pause button only shows while the service is playing this playlist
        isTrackPlaying = isTrackPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Handles binding to AudioService. After taking the service from the binder it refreshes the
     * controls and resumes the pause blink, then reconciles playlists: an empty service list
     * receives ours, and a matching one replaces ours so the activity, adapter and service share
     * one object. Finally it consumes autoPlayTrack or shouldAutoPlay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            syncPlaybackUi();
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist
                // with auto-play off, so binding alone starts nothing.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback may start when the service is stopped, or
                // when it is paused on another playlist. A service playing anything, or paused on
                // this playlist, is left alone; e.g. autoPlayTrack 2 with a stopped service calls
                // playTrack(2). Both flags are cleared whether or not playback started.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !matches;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Cached title view. playTrack and onStop set it to null on purpose: syncPlaybackUi writes the
     * now-playing title only when this is null, so nulling it forces the next sync to refresh the
     * title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * Starts a track: marks the index current, looks the item up through the adapter (no adapter
     * or no item means nothing happens), gives the service our playlist and sends it a play intent
     * with the index. The service is started as well as bound, so playback does not depend on the
     * binding. If not yet connected it binds now and the connection callback syncs the UI;
     * otherwise the UI is synced at once.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Refreshes the position once a second while the service is playing. Each run reschedules
     * itself only if isPlaying() is true, so the loop ends on pause or stop and restarts from
     * syncPlaybackUi. A position of -1 shows "0:00"; without a seek bar it updates only the time
     * text.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Blinks the elapsed time while paused: each tick applies titleVisible to the time view and
     * then flips it. Every caller that stops it also forces the view visible, because a stop
     * mid-blink could otherwise leave the time hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * statusText is recorded even when the view cannot be found, so the saved instance state still
     * carries the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is found lazily and cached; the progress runnable and blinker both use the
     * cached reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * On connect it takes the cache service from the binder, selects the shared cache file and
     * preloads this activity's own cache file; on disconnect it clears the bound flag and
     * cacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Radio100139_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Static helper taking the activity explicitly so the background task can call it. It is false
     * when the cache service is missing or the file name is null or empty, and otherwise checks
     * that a file exists at the cache service's path for that name.
     */
    private static boolean isFileCached(Radio100139 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, returning true when anything was changed so onPostExecute
     * can redraw the list. The activity field must be assigned before execute, since
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask
            extends
            AsyncTask<Object, Void, Boolean> {
        Radio100139 activity;

        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean hasChanges = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // A false isWifiConnected clears every downloaded flag in the pass; isOnline only
                // gates the start of queued downloads.
                boolean isWifiConnected = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isAvailable();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no item here counts as the current track.
                    currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Flag and state are kept consistent: a downloaded flag with no
                                // file (or isWifiConnected false) is cleared; a DOWNLOADED state
                                // without the flag gets the flag back if the file exists, else
                                // returns to NONE. Both branches count as a change.
                                if (cacheItem.downloaded) {
                                    if (!isWifiConnected || !isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiConnected && isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                // state comes from the CacheItem read before the updates above.
                                // Queued downloadable non-live items start downloading when
                                // online, and a PLAYING or STREAMING mark on a track that is not
                                // the service's current one becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track's status is rewritten from the service on every
                            // pass and always counts as a change, so the list is redrawn whenever
                            // the current track is playing or paused.
                            if (matches && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download-flag reconciliation runs; playback marks
                    // are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!isWifiConnected || !isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiConnected && isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected void onPostExecute(Boolean hasChanges) {
            // The redraw is skipped once the task is cancelled, as onStop does, so no adapter is
            // touched after the activity stops.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Back from the system write-settings screen. If writing is now allowed, the
     * storage-permission step resumes with the stored request and item; if not, the pending
     * request is dropped. super is always called afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestIds.REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Turns AudioService broadcasts into control-bar updates. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so another screen's playback never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws on any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is preparing: show its now-playing text, switch to the pause
                    // button, stop any blink with the time forced visible, and reset position to
                    // zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // syncPlaybackUi also starts the one-second progress loop, since
                        // isPlaying() is now true.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    // The seek bar is looked up here because onStop nulls it. The title is blanked
                    // unless it is null or already the no_track text, so a no-track message
                    // survives a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }

                // Each state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows as the zero position.
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is blanked, unless the title currently shows no_track: with
                // status "Song" and state Stopped, the title becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title text; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or absent storage is treated as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is available, and is false only when the phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than the given
     * age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver. onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 ms for one day, or
     * 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100139.PlaylistManager.action.LOAD", null, this, Radio100139_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100139_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The expander is parked with setCurrentPlaylist before the service starts, because the intent
     * itself carries only resource ids and the file name. Keep setCurrentPlaylist ahead of
     * startService.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100139_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio100139/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode comes from preferences while repeat always starts OFF; the activity
        // class name is used as the playlist id.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100139_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100139_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100139_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100139_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100139_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100139_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as context, row-click and context-menu
     * listener, and afterwards only swaps its playlist. After restoring the scroll position it
     * consumes autoPlayTrack or shouldAutoPlay, but only if the service is already bound;
     * otherwise playerConnection does so when it connects. The play condition is the same one
     * onServiceConnected uses.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100139));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!shouldAutoPlay) {
                return;
            } else {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which holds the scroll position in this activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; valueOf throws if the stored string is not a ShuffleMode name. With
     * nothing stored, it falls back to the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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
     * Scrolls to the saved list index, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row as the scroll position; -1, meaning no row is fully
     * visible, is stored as 0. The playlist's state name and current index are saved with it, and
     * everything is skipped before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Main gate for UI updates: true only when a service and playlist both exist and the playlist
     * reports itself the same as the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist is parked in the manager's static slot before startService, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100139.PlaylistManager.action.SAVE", null, this, Radio100139_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100139_playlist.json");
        Radio100139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a newly received playlist in the service while keeping its place. Callers have
     * already stored the new list in the playlist field, so the equals test compares the service's
     * list with the new one. If they differ and are not the same playlist, the service keeps its
     * own list untouched; otherwise the current index carries over and the service's playback
     * state is copied onto the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused as long as it still points at the service's
                    // current item. If not, the item is searched in the new list by identity, then
                    // by uri: for example, index 4 in the old list whose item sits at 6 in the new
                    // list gives 6. An index the new list rejects leaves its current index as it
                    // was.
                    int itemIndex = serviceList.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(serviceList.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles results from the playlist manager service. Loaded and expanded playlists are read
     * from the manager's static slot, because the broadcast itself carries no playlist.
     */
    public class PlaylistManagerReceiver
            extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before the playlist field is replaced: true when the service
                // has no list, or its list is the same as the one being replaced, so the new list
                // can be handed over without disturbing foreign playback.
                boolean matches = false;
                if (audioService != null) {
                    matches = audioService.getPlaylist() == null;
                    if (!matches) {
                        matches = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100139_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The loaded list always gets repeat OFF and the stored shuffle mode, then is
                    // synced with the service, shown, saved back to file and, when matched,
                    // installed in the service before the controls are refreshed.
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the track resources are expanded instead;
                // that result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = false;
                if (audioService != null) {
                    matches = audioService.getPlaylist() == null;
                    if (!matches) {
                        matches = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio100139_PlaylistManager.getCurrentPlaylist();

                // Same adoption as for a loaded list, without the save and the control refresh;
                // the expander was already told to save after expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // Status names must be PlaylistStatus constants; only ERROR_EXPANDING hides
                    // the spinner, and other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item available the action view is expanded as a spinner at once; otherwise the
     * request is remembered and replayed from onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean enabled = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            enabled = true;
        }
        startProgressWhenReady = enabled;
    }

    /**
     * Collapses the spinner if the item exists and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track it writes the
     * title only when trackTitleView was reset, shows the position or "0:00", and starts the
     * progress loop if playing; without one it shows "0:00". The buttons are always matched to
     * isPlaying().
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                int position;
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                if ((position = audioService.getPosition()) != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts the current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local cursor and redraw the list. Shuffle toggles from the stored mode,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View sender) {
        if (sender == null) {
            return;
        }

        int id = sender.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Ordering matters here: the controls are inflated before buttons are looked up, the saved
     * state is restored before the playlist request reads showingTrackInfo, and the auto-play
     * flags are set before any playlist arrives to consume them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100139_activity_title);

        // The control bar layout is inflated into the stub; if inflation yields no view the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain this RecyclerView; it is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = ColorUtils.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(Extras.EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(Extras.EXTRA_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(Extras.EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(Extras.EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Extras.EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Extras.EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Extras.EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Extras.EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Extras.EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Extras.EXTRA_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(Extras.EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(Extras.EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(Extras.EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Extras.EXTRA_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is read only on a fresh launch, so recreation after rotation
            // does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from file with a one-day
        // maximum age, or age 0 when track info was showing or being fetched. A non-expandable
        // playlist is built from the resource arrays and shown at once.
        if (!Radio100139_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100139_track_types, R.array.Radio100139_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean expired = !(wasShowingTrackInfo || showingTrackInfo);
                if (expired) {
                    loadPlaylist(24 * 60L * 60L * 1000L);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100139/radio_playlist_9";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio100139_track_files, R.array.Radio100139_track_titles, R.array.Radio100139_track_descriptions, R.array.Radio100139_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100139_track_types, R.array.Radio100139_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100139_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are applied now; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * The track-info dialog clears showingTrackInfo on OK or cancel. Cancelling the progress
     * dialog cancels the fetch, forgets the item and removes the dialog, but only while a fetch
     * task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DialogIds.DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog dlgTrackInfo = builder.create();
                dialog = dlgTrackInfo;
                break;

            case DialogIds.DIALOG_INFO_PROGRESS:
                ProgressDialog dlgGettingTrackInfo = new ProgressDialog(this);
                dialog = dlgGettingTrackInfo;
                dlgGettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                dlgGettingTrackInfo.setIndeterminate(true);
                dlgGettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DialogIds.DIALOG_INFO_PROGRESS);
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

    /**
     * The item id of every entry is the row position, which onContextItemSelected reads back.
     * Track info is offered only when the item exists, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GroupIds.TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(GroupIds.RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(GroupIds.NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(GroupIds.ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(GroupIds.SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 and unknown groups go to super; every handled group returns true even when
     * its action found nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Deletes the cached copy directly when the cache service is bound, otherwise by
                // intent to AudioCacheService.
                case GroupIds.DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GroupIds.CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator request code, because
                            // PendingIntents whose intents match only in extras would otherwise
                            // share one entry and carry stale extras.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100139_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                            }
                            // A pending load intent for the saved playlist file travels with the
                            // play intent, next to the playlist id and manager prefix.
                            Intent loadIntent = Radio100139_PlaylistManager.createLoadIntent(this, "Radio100139_playlist.json");
                            playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The download is started with the pending play intent attached:
                            // directly when the cache service is bound, or through a DOWNLOAD
                            // intent with AUTOPLAY set otherwise.
                            PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingPlay);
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

                case GroupIds.DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-downloadable items are skipped; a download started
                        // here carries no play intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GroupIds.CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track.
                case GroupIds.PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case GroupIds.STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // On the service's current track it stops playback and resets the saved progress
                // to zero bytes; on any other track it resets progress only when the cache service
                // is bound. The list is redrawn only when a reset happened.
                case GroupIds.CLEAR_LAST_POSITION:
                    boolean lastPositionFound = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgressBytes(playlist.getUri(position), 0);
                            }
                            lastPositionFound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgressBytes(playlist.getUri(position), 0);
                            lastPositionFound = true;
                        }
                        if (lastPositionFound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GroupIds.PLAY_FROM_STREAM:
                case GroupIds.PLAY_FROM_DOWNLOADS:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case GroupIds.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DialogIds.DIALOG_INFO_PROGRESS);
                        }
                    }
                    break;

                // Setting a sound takes two grants: first writing system settings (via the
                // settings screen), then the storage permission in requestRingtonePermission.
                case GroupIds.RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PermissionIds.REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(PermissionIds.REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case GroupIds.NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PermissionIds.REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(PermissionIds.REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                    }
                    break;

                case GroupIds.ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PermissionIds.REQUEST_ALARM_SOUND_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(PermissionIds.REQUEST_ALARM_SOUND_PERMISSION, position);
                        }
                    }
                    break;

                case GroupIds.SHARE:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text is the track label; an empty label is replaced by
                                // a label naming the fallback colour.
                                String subject = buildTrackLabel(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                int messageId = -1;

                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int messageId = -1;

                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }

        return result;
    }

    /**
     * Fills or starts work for the dialog being shown. For track info each field shows its
     * heading, divider and text only when non-empty. For the progress dialog it starts the fetch
     * that matches the item: stream info for live streams, an asset descriptor read for bundled
     * files, or a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DialogIds.DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleText.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog lays out its
                                // new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DialogIds.DIALOG_INFO_PROGRESS:
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // A live stream's info is fetched only when its uri differs from
                        // lastBadHtml; otherwise the dialog opens straight away with empty stream
                        // info.
                        if (hasNewHtml(trackInfoItem.uri)) {
                            AudioItem audioItem = trackInfoItem;
                            trackInfoItem = audioItem;
                            StreamInfoTask.Listener infoTaskHandler = new StreamInfoTask.Listener() {
                                @Override
                                public void onResolved(TrackInfo2 info) {
                                    prepareTrackInfo(audioItem, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskHandler);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            prepareTrackInfo(trackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        final TrackInfoCallback infoTaskHandler = new Radio100139$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskHandler);
                            infoTask = assetInfoTask;
                            try {
                                AssetManager assets = getAssets();
                                String assetsPath = item.uri;
                                // Asset uris are relative to the playlist folder when it is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetsPath = playlist.folder + "/" + assetsPath;
                                }
                                AssetFileDescriptor assetFD = assets.openFd(assetsPath);
                                assetInfoTask.execute(assetFD);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DialogIds.DIALOG_INFO_PROGRESS);
                                            infoTaskHandler.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoTaskHandler);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DialogIds.DIALOG_INFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * False for a null uri, so a live stream with no uri never starts a stream info fetch.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Receives the result of any info fetch. The fetch state is cleared at once, and the dialog
     * update is posted through the handler because the caller may run outside the UI thread. Null
     * info, or the empty instance compared by reference, gives just the item title with no stream
     * statistics.
     */
    void prepareTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogIds.DIALOG_INFO_PROGRESS);
                    String shoutcast;
                    if (info == null || info == TrackInfo2.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // Each statistic is on its own line; any non-zero status reads as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        // A non-empty song title is added after a blank line: item "Radio X" with
                        // song "Tune" gives "Radio X", an empty line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                    }
                    // Artist, album and year are always cleared here, so only title, stream
                    // statistics and description can show, and the dialog opens scrolled to the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogIds.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The share item is forced into the action bar when enabled. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        int action = MenuItem.SHOW_AS_ACTION_ALWAYS;
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(action);
                if (menuItem != null) {
                    menuItem.setShowAsAction(action);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled ids set result, so super sees only unhandled ones. The shuffle items leave result
     * false, so super also receives them after the mode changes; the repeat items act and count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used unless it equals no_track, followed by
                // the current item's shareable uri; without a current track in the service, the
                // label comes from the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackLabel(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The scroll position is saved before the playlist is re-expanded, so the list can
            // return to it once the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always returns "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves scroll position and playlist state each time the activity leaves the foreground, and
     * resets retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses pendingItemIndex because the result carries only the request code; a denied or empty
     * result does nothing. The pending request is cleared afterwards in every case, including
     * unknown codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionIds.REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneConstants.TYPE_ALARM);
                }
                break;

            case PermissionIds.REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneConstants.TYPE_NOTIFICATION);
                }
                break;

            case PermissionIds.REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneConstants.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists refresh on return: an EXPANDED status re-expands, a SAVED status
     * reloads with a one-day maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is taken from the live view only while track info is showing;
     * otherwise the last stored offset is not written. The pending fetch item is saved only when
     * one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(Extras.EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(Extras.EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(Extras.EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(Extras.EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(Extras.EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(Extras.EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(Extras.EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(Extras.EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(Extras.EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(Extras.EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(Extras.EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(Extras.EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(Extras.EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(Extras.EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Re-reads the player type, binds with the START action unless a bind is connected or in
     * progress, registers the three receivers with the default category, and syncs the controls
     * for a service that may already be bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100139.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackUi();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds only when connected, and unregisters all receivers. The title view and
     * seek bar are dropped so they are looked up again later, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio100139_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the controls stub, the list and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * First step of the ringtone flow when settings are not writable. The pending fields are
     * stored before the dialog, since the settings screen result reaches onActivityResult carrying
     * only the request code; OK opens this package's write-settings screen, and every other
     * outcome drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, RequestIds.REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                            break;

                            default: {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Negative positions are ignored; other positions play that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Keys for the saved instance Bundle; a changed value means older saved state is read back as
     * defaults.
     */
    private static abstract interface Extras {

        static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";

        static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";

        static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";

        static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";

        static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

        static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";

        static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";

        static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";

        static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

        static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

        static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

        static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

        static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

        static final String EXTRA_STATUS_TEXT = "StatusText";
    }
}
