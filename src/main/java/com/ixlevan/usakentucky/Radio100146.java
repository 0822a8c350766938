/*
 * Displays a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * reacting to the service's local broadcasts to update the title, time, seek bar and play/pause
 * buttons. The playlist is either built directly from array resources or, when it is expandable,
 * loaded, expanded and saved by Radio100146_PlaylistManager, which hands the result back through a
 * static current playlist and a broadcast. Context-menu actions set ringtone, notification or
 * alarm sounds, share tracks, show track metadata in dialogs, and drive AudioCacheService
 * downloads. Setting a sound runs a chain of checks for the write-settings and storage
 * permissions, keeping the pending request in two fields across dialogs and activity results.
 * Receivers and the service binding live between onStart and onStop, while scroll position,
 * track-info text and flags survive recreation through preferences and the saved-instance Bundle.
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
 * Serves as its own click listener for the control buttons and as the playlist adapter's
 * item-click and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with a track index.
 */
public class Radio100146 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One static helper is shared by every instance of this activity and is only queried in
     * isParentReachable.
     */
    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();

    /**
     * Holds the seed color from the last toolbar swatch; it is written in onToolbarSwatchReady and
     * used there as the control bar background.
     */
    private int toolbarColor;
    /**
     * Starting accent and text colors, kept until applyToolbarColors replaces them from the theme
     * or from a swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * These receivers are created and registered in onStart and set back to null after
     * unregistering in onStop, so a non-null value means the receiver is registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private CacheBinding cacheConnection;
    private Radio100146.CacheSyncTask cacheSyncTask;
    /**
     * The pending request holds 1, 2 or 3 for ringtone, notification or alarm, and the same number
     * doubles as the permissions request code; -1 in both fields means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized title of this screen, also shown in the toolbar by onCreate.
        return getString(R.string.Radio100146_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the event name by lower-casing the fixed category and appending "_event", giving
     * "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtonePermission, which passes its type as the
        // code; for example a request made with code 2 ends up here and, when granted, sets the
        // pending item as the notification sound.
        switch (requestCode) {
            case 1:
                // A cancelled request arrives with an empty results array, so the length check
                // keeps the index access from failing and treats it as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to the base activity and are passed on unchanged.
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        // Cleared after every result, granted, denied or foreign, so a stale item index cannot be
        // reused by a later request.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Reports whether the device has a phone radio; if the telephony service is missing the method
     * answers true, so the ringtone option is not hidden on that account.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * The ringtone service needs mounted external storage; any other storage state, such as
     * read-only or removed, counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) apps could write system settings without a runtime grant, so the check
     * only applies from M on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * telephony present when the type is a ringtone; the first failed check shows its own toast
     * and nothing is started.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index becomes null here rather than reaching getItem, so it
                // falls into the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams have no fixed file to copy, so they are refused with a
                        // message that names the requested sound type.
                        Toast.makeText(Radio100146.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, its playlist folder and the RingtoneManager type travel as
                        // extras; SetRingtoneService does the work and reports back through the
                        // broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent(Radio100146.this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Reached only for the ringtone type on a device without telephony;
                        // notification and alarm sounds pass the previous check regardless of
                        // telephony.
                        Toast.makeText(Radio100146.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio100146.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio100146.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Radio100146.this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending type and index first, so the rationale dialog, the permission result and
     * the write-settings return can all pick them up later.
     */
    private void requestRingtonePermission(int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;

        if (ContextCompat.checkSelfPermission(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                 PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown (the user denied before), the
            // explanation dialog runs first and the system prompt appears only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Reads the field rather than the type argument because
                                        // this runs later from the dialog; the field still holds
                                        // the type unless the dialog was dismissed.
                                        ActivityCompat.requestPermissions(Radio100146.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than positive, and cancelling the
                                        // dialog below, drops the pending request so a later grant
                                        // does nothing unexpected.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // The type (1, 2 or 3) is sent as the request code so onRequestPermissionsResult
                // can map it back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the type code is turned into the matching
            // RingtoneManager constant and applied at once; codes outside 1 to 3 do nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request finished synchronously here, so nothing remains pending.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Used when the app cannot yet write system settings: the pending type and index are stored,
     * and after the user agrees the system write-settings screen opens; the flow resumes in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The package URI opens the settings page for this app directly,
                                // and request code 50 is what onActivityResult checks for on
                                // return.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used because the settings screen does not report one; instead the
        // permission is checked again. For example, after granting write access for a pending
        // alarm request with type 3 and item 5, this calls requestRingtonePermission(3, 5) to go
        // on to the storage check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                // Write access is still missing, so the pending request is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the fixed key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the layout from setContentView exists before any view
        // lookups below.
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all three receivers registered in onStart, so this manager
        // must be set before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100146_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Swaps the stub's layout for the radio controls; with NO_ID the inflated root keeps
            // the id from its own layout instead of taking the stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by updatePlayPauseButtons, so they are looked up
        // only when still null.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's size, which lets the RecyclerView skip a full
        // relayout on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once with the theme accent color; it is later given to ColorUtils.getColorName to
        // build the fallback share text.
        if (listeningSuffixId ==  -1) {
            listeningSuffixId = ColorUtils.getAccentColor(this);
        }

        boolean pendingTrackInfo = false;

        // A recreated activity restores the track-info dialog state, the last stream that returned
        // no info, the status line and the refresh flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means a metadata lookup was running when the activity was
            // destroyed, which later forces a fresh playlist load.
            pendingTrackInfo = pendingTrackInfoItem != null;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; after recreation it is forced to -1
            // so the same track is not restarted on rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the playback notification, or restoring saved state, turns off the
        // automatic start of track 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is made; the running
        // one answers through PlaylistManagerReceiver.
        if (!Radio100146_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                 R.array.Radio100146_track_types,
                 R.array.Radio100146_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86,400,000 ms (24 hours) old; when track info is
                // showing or pending the limit passed is 0 instead.
                long maxAgeMillis = showingTrackInfo || pendingTrackInfo ? 0
                        : 86400000L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays,
                // starting with repeat off and the stored shuffle mode, and its id is this class
                // name so isSameAs can match it against the service's list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100146/radio_playlist_16";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                 R.array.Radio100146_track_files,
                                 R.array.Radio100146_track_titles,
                                 R.array.Radio100146_track_descriptions,
                                 R.array.Radio100146_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandability flag is computed here; after recreation the value
            // restored from the Bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                     R.array.Radio100146_track_types,
                     R.array.Radio100146_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Radio100146_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // Passing -1 applies the colors derived from the toolbar theme before any swatch is ready.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast instance is reused and its text replaced, so quick repeated messages replace each
     * other instead of queuing; null or empty strings are ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int seedColor, int targetColor) {
        // A seed color of -1 means no new toolbar color, so the control bar background is left as
        // it is.
        if (seedColor != -1) {
            toolbarColor = seedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(targetColor);
    }

    /**
     * A target of -1 asks for the primary color of the toolbar theme; if the theme attribute
     * resolves to 0 the previous accent color stays.
     */
    private void applyToolbarColors(int targetColor) {
        if (targetColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                targetColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = targetColor;
            }
        } else {
            accentColor = targetColor;
        }

        // The text color starts as the accent color and is refined from the toolbar theme when one
        // is set; the controls below are tinted with the accent color.
        textColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps only the icon's shape and paints it fully in the accent color.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its text views and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing the dialog with OK and cancelling it clear the
                                // flag, so the dialog is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;

            case DLG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog
                        = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because no lookup task reports progress; the dialog only signals
                // that one is running.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and drops the
                        // pending item; removeDialog discards the dialog so it is built anew next
                        // time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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

        // Each section (artist, album, year, stream stats, description) is shown only when its
        // text is non-empty; otherwise its heading, divider line and text are hidden together.
        if (id == DLG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleView = null;
            TextView textView = null;
            View line = null;
            View heading = null;

            titleView
                = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title falls back to a fixed "no title" string instead of hiding the
                // section.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView
                = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView
                = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView
                = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView
                = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView
                = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DLG_GETTING_TRACK_INFO && pendingTrackInfoItem != null) {
            // The item stays in pendingTrackInfoItem until showTrackInfo clears it, so a rotation
            // during the lookup can restart it from the saved Bundle.
            AudioItem item = pendingTrackInfoItem;

            if (item.type.isLiveStream()) {
                final String streamUrl = item.uri;
                // A stream URL that returned nothing before is not queried again; empty info is
                // shown right away.
                if (!isNewHtml(streamUrl)) {
                    TrackInfo2 trackInfo = TrackInfo2.empty();
                    showTrackInfo(item, trackInfo);
                } else {
                    pendingTrackInfoItem = item;
                    final AudioItem theItem = item;

                    StreamInfoTask.Listener resultListener
                            = new StreamInfoTask.Listener() {
                        public void onResolved(TrackInfo2 trackInfo) {
                            // Both a null result and the shared empty marker count as failure; the
                            // comparison is by reference, so only the TrackInfo2.empty() instance
                            // matches.
                            if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                // remember the stream so it is not queried again
                                lastBadHtml = streamUrl;
                            }
                            showTrackInfo(theItem, trackInfo);
                        }
                    };
                    // The task is kept in trackInfoTask so the cancel listener and onDestroy can
                    // stop it.
                    StreamInfoTask task = new StreamInfoTask(resultListener);
                    trackInfoTask = task;
                    task.execute(new String[]{streamUrl});
                }
            } else {
                pendingTrackInfoItem = item;
                final AudioItem theItem = item;

                // Non-stream items get their result through a Radio100146$16 callback built with
                // this activity and the item.
                TrackInfoCallback resultListener = new Radio100146$16(this, theItem);

                if (item.isAsset()) {
                    // metadata is in an asset
                    AssetInfoTask task = new AssetInfoTask(resultListener);
                    trackInfoTask = task;
                    try {
                        String assetPath = item.uri;
                        // Asset paths are relative to the playlist folder when one is set; a
                        // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                        // folder leaves the uri as it is.
                        String folderName = playlist != null ? playlist.folder : null;
                        if (folderName != null && !"".equals(folderName)) {
                            assetPath = folderName + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch(IOException e) {
                        // A missing asset ends the lookup: the task and item are cleared and the
                        // progress dialog is removed through the handler, outside the prepare
                        // callback that is still running.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // metadata is in a remote file
                    RemoteInfoTask task = new RemoteInfoTask(resultListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // Nothing to look up (for example the pending item was cleared), so the progress
            // dialog is removed again on the next pass of the main loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Called from a lookup callback; clears the task state at once and then posts the dialog swap
     * to the main thread, since the caller may be off it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The handler field is a final object built at construction, so this branch always runs.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String trackTitle = null;
                    String trackAlbum = null;
                    String trackArtist = null;
                    String trackYear = null;
                    String trackShoutcast = null;
                    String trackDescription = null;

                    // Stream statistics are shown only for real results; for example title
                    // "Station" with song title "Song" becomes "Station", two line separators,
                    // then "Song".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        String status = "";
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineEnd + lineEnd
                                    + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Any non-zero status is shown as online and 0 as offline.
                        if (trackInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Listener counts and bitrate are placed into localized format strings and
                        // joined with the platform line separator into one stream-statistics
                        // block.
                        String listeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackShoutcast = status + lineEnd
                                + listeners + lineEnd
                                + peakListeners + lineEnd
                                + maxListeners + lineEnd
                                + bitrate;
                    } else {
                        // fallback to name only
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoTitle = trackTitle;
                    trackInfoAlbum = trackAlbum;
                    trackInfoArtist = trackArtist;
                    trackInfoYear = trackYear;
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoDescription = trackDescription;
                    // The scroll is reset so a new info dialog opens at the top; only
                    // onSaveInstanceState stores a non-zero value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Showing the dialog triggers onPrepareDialog, which reads the fields just
                    // assigned.
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on each start into streamType.
        streamType = PodcastPreferences.getPlayerType(this);

        // establish a connection to the AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            // The binding flag stops a second bindService while the first connection is still
            // pending; onServiceConnected sets the bound flag.
            audioServiceBinding = true;

            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START",
                    null, this, AudioService.class);
            // The same player type value 3 is written to the service in every other place this
            // activity touches it.
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it is not already, so calling onStart
        // twice without onStop does not register duplicates.
        if (audioReceiver == null) {
            IntentFilter audioFilter
                    = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter expanderFilter = new IntentFilter(
                    "com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expanderFilter.addAction("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expanderFilter.addAction("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expanderFilter.addAction("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanderFilter.addAction("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.ERROR");
            expanderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver
                    = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, expanderFilter);
            }
        }

        // Refreshes the controls right away when the service was already bound; otherwise
        // onServiceConnected does it once the binding completes.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write its own copy.
        if (playlistExpandable) {
            if (!Radio100146_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled because its results only refresh this screen's list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Unregistering here matches the registration in onStart, so no broadcast reaches a
        // stopped activity.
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

        // These views are dropped so they are looked up again after restart; a cleared
        // trackTitleView also makes updateNowPlaying set the title anew.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed on stop; refreshSpinning goes false too, so it is not
        // re-expanded by onCreateOptionsMenu.
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause so they are current even
        // if the process is killed afterwards.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again when the base class signals a delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled before destruction so it does not deliver into a
        // dead activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status repeats the
        // expansion and a SAVED status reloads the file with a 24-hour age limit; other states do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100146_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate treats its absence as no lookup
        // in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog view, so the restored dialog reopens at
        // the same place via the post in onPrepareDialog.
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
        // The spinner flag is stored under this key so onCreateOptionsMenu can expand the refresh
        // item once the menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist travels through the manager's static setter, not the intent, so it is set
     * before startService and the SAVE request writes it to Radio100146_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100146.PlaylistManager.action.SAVE",
                null, this, Radio100146_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100146_playlist.json");
        Radio100146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The LOAD request names the same JSON file and the oldest acceptable age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100146.PlaylistManager.action.LOAD",
                null, this, Radio100146_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100146_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The local playlist cursor moves first, even if nothing can be played; playback starts only
     * when the adapter returns an item and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the index is a position in the list as shown.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if ( item != null) {
            if (audioService != null) {
                // The whole playlist is handed over so the service's TRACK_INDEX refers to this
                // list; autoplay is turned off so only this explicit request starts playback.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateNowPlaying set the title for
                // the new track.
                trackTitleView = null;

                // If the connection was lost while the service object is still held, the play
                // intent is reused to bind again; otherwise the controls refresh now.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    // saving and restoring scroll position
    // call in onPause
    private void savePlaylistState() {
        // Stores the first fully visible row, falling back to row 0 when no row is fully visible,
        // plus the playback state and current index when a playlist exists.
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }
            // These activity-private preferences are separate from the named audio preferences
            // that hold shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row stored by savePlaylistState, or the top when none was stored; called each
     * time the adapter is set up.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; getPlaylistMode reads the
     * shuffle mode from it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item stays only for expandable playlists; if an expansion started before the
        // menu existed, refreshSpinning is set and the spinner is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with this inflater; the false flag is passed through to
        // it unchanged.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch(item.getItemId()) {
            // Refresh saves the scroll position and then starts a full expansion, which shows the
            // spinner until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                consumed = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle items set the mode but report not consumed, so the base class also sees
            // the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            // Repeat changes count as handled only when a playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.goto_current_track:
                // This screen always answers the go-to-current-track item with a no-current-track
                // message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;


            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.share:
                {
                    // The share text starts from the service's now-playing text and adds the
                    // current item's URI when it is shareable; with no current track it falls back
                    // to the local playlist's current item.
                    String shareMessage = "";

                    if (audioService != null
                            && audioService.hasCurrentTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                             && !trackTitle.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // getListeningText already wraps the text in the listening-to string, so
                        // this path skips the URI appending done above.
                        shareMessage = getListeningText(playlist.getCurrentItem());
                    }

                    // When nothing yielded text, the message falls back to the listening-to string
                    // filled with the name ColorUtils gives for listeningSuffixId.
                    if (shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to,
                                ColorUtils.getColorName(this, listeningSuffixId));
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(sendIntent);
                    consumed = true;
                }
                break;

            default:
                consumed = false;
                break;
        }

        // Unhandled items, and the shuffle items marked not consumed, are passed to the base
        // class; its answer is returned.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a full rebuild in the playlist manager from the resource arrays, then shows the
     * spinner; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100146.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100146_PlaylistManager.class);

        // An expander with no tracks added is placed as the manager's current playlist to carry
        // name, id and modes; the tracks come from the resource ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio100146/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio100146_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100146_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100146_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100146_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100146_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100146_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * If the menu item does not exist yet, only the flag is set and onCreateOptionsMenu expands
     * the item later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred spinner is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Builds the adapter on first use and afterwards swaps the playlist into the existing one,
     * then restores the scroll position and runs any pending autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100146));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay needs both the playlist and the service; if the service is not connected yet,
        // the same decision is made in onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit track wins over start-up autoplay; for example AutoPlayTrack 3 with the
            // service stopped plays track 3, and both autoplay settings are cleared whether or not
            // it played.
            if (autoPlayTrack >= 0) {
                Playlist playingList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(playingList);
                // A running service, or one paused on this same playlist, is left alone so
                // reopening the screen does not restart playback.
                if (audioService.isStopped()
                   || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;  // use once only
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist playingList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(playingList);
                if (audioService.isStopped()
                  || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Moves the service's current position onto the newly built playlist: when the service plays a
     * list equal to the new one but not the activity's current object, its index is kept if it
     * still points at the playing item, else the item is looked up by identity and then by URI.
     */
    private void syncWithPlayingPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.prepare();
                // When the playing list is the activity's own playlist object, the index and item
                // lookup is skipped and only the playback state is copied.
                if (!playingList.equals(playlist)) {
                    // A service playing some other playlist is not touched at all; the early
                    // return also skips handing the new list to the service.
                    if (!playingList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = playingList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be found stays -1 and fails this check, so the new
                    // playlist keeps its own cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied from the service so the list can show the right playing or
                // paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or after syncing, so the service then plays
            // from the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateNowPlaying() {
        // Nothing is updated unless the service is playing this screen's playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the service has none, shown as 0:00.
                int mp3Position = audioService.getPosition();
                setTimeText(mp3Position != -1
                        ? TimeFormatter.format(mp3Position)
                        : "0:00");

                // Starts the once-per-second progress loop; progressUpdater keeps rescheduling
                // itself while playback continues.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            }
            else {
                setTimeText("0:00");
            }
            // The play and pause buttons follow the service's playing state even when it has no
            // current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The time view is looked up lazily and the text dropped while it cannot be found.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * The text is stored in statusText before display so it is saved with the instance state and
     * restored in onCreate.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be different
     * objects, then stores it under PLAYLIST_MODE, the value getPlaylistMode returns first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playingList;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        } else {
            playingList = null;
        }
        if (playingList != null) {
            playingList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service, the local playlist and the stored REPEAT_MODE preference are updated together;
     * a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps the three RingtoneManager types to localized names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * A stored PLAYLIST_MODE always wins; Enum.valueOf never returns null, so the fallbacks (local
     * playlist, then service, then SEQUENTIAL) run only when nothing was stored, and an unknown
     * stored name throws instead.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and starts it at the playlist's
                        // current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this list the step is delegated to it; otherwise only the
                // local cursor moves and the list is redrawn to show the new current row.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio100146.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio100146.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes using the stored mode, not the
                    // playlist's field, and confirms with a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                    // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSameAs
     * this one; the receivers and controls use it to ignore other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = audioService != null && playlist != null
                &&
                playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id selects the action;
        // onCreateItemContextMenu builds them that way.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:  // set ringtone
                    if (ringtoneAllowed) {
                        // Without system-settings write access the settings screen is requested
                        // first; the storage check follows when the user returns.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:  // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:  // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (shareAllowed) {
                        // The intent stays null on any failure, so nothing is sent after the error
                        // toast.
                        Intent sendIntent = null;
                        String messageText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                messageText = getListeningText(audioItem);
                                // getListeningText wraps even an empty result in the listening-to
                                // string, so this length check only matches when that string
                                // itself is empty.
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to,
                                            ColorUtils.getColorName(this, listeningSuffixId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(Radio100146.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio100146.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Setting the pending item and showing the progress dialog starts the
                            // lookup in onPrepareDialog.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // play/stream
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Items that cannot be downloaded and live streams are skipped without
                            // any message.
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                break;
                            }

                            String url = audioItem.uri;
                            // Request codes from IdGenerator keep the two PendingIntents from
                            // being merged with earlier ones that have equal intents.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            int trackIndex = index;

                            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // add info for loading the playlist again
                            intent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                     Radio100146_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                            }

                            // The playlist-load intent is carried along as a PendingIntent so
                            // whoever fires the play intent can reload the playlist from
                            // Radio100146_playlist.json.
                            Intent loadIntent
                                 = Radio100146_PlaylistManager.createLoadIntent
                                        (this, "Radio100146_playlist.json");
                            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));

                            PendingIntent startIntent
                                    = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (startIntent != null) {
                                // Without a connected cache service the download goes through an
                                // intent with autoplay set; with one, startDownload gets the same
                                // URL and play intent directly.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", url);
                                    cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.startDownload(url, false, true, startIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                break;
                            }

                            String url = audioItem.uri;

                            // Plain download: without the service connection the cache service is
                            // started with autoplay false; otherwise the service method is called.
                            if (audioCacheService == null) {
                                // download without autoplay or autoplay intent
                                Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", url);
                                intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(url);
                            }
                        }
                    }
                    break;

                case 13: // cancel
                    // Cancelling needs a connected cache service; without one the item is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // replay
                case 15: // play
                    // Replay and play both start the chosen track from its index.
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service plays this playlist and the index
                    // is the current track, so commands for other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {

                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // reset progress
                    // Resetting the current track stops playback first and then zeroes its stored
                    // progress; for other tracks only the progress is zeroed, and that needs the
                    // cache service, and the list is redrawn when something changed.
                    boolean refreshListView = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(index), 0);
                            }
                            refreshListView = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(index), 0);
                                refreshListView = true;
                            }
                        }
                        if (refreshListView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // remove
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // connected, otherwise through the service call.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups and items with id -1 go to the base class; every handled
                    // group returns true below.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index; the track-info entry appears only when the
        // item exists, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry uses the track index as item id so onContextItemSelected can recover
                // the row.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty fields plus a shareable URI; for
     * example title "A", album "B", year "C" and no artist give "A (B, C)". Without a title only
     * the URI is used, and the result is always wrapped in the listening-to string.
     */
    private String getListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result += item.title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                else {
                    result += item.title;
                }
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                if (item.uri != null
                        && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Reacts to the playlist manager's outcomes: a loaded or expanded playlist replaces the local
     * one and is synced to the service, a failed load triggers an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playing = false;

            if ("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the new list goes to the service if it
                // has none or is playing the old one.
                if (audioService != null) {
                    playing = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                // A loaded playlist always starts with repeat off and takes the stored shuffle
                // mode, whatever was saved in the file.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio100146_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Syncing comes before setupAdapter so the adapter and any autoplay see the
                    // service's current index and state.
                    syncWithPlayingPlaylist(playlist);

                    setupAdapter();

                    // The loaded playlist is saved straight back, so the stored copy carries the
                    // modes just applied.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused track of this playlist makes the time display blink again after the
                    // reload.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    playing  = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio100146_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithPlayingPlaylist(playlist);

                    setupAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100146.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // on an unknown name; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus psi = PlaylistStatus.valueOf(status);
                    switch (psi) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered for the ringtone service's success and error broadcasts; both are accepted
         * and currently cause no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks every cache entry of the playlist against the files on disk and the service's
     * playback state in the background, returning true when any entry changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100146 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            // Without a playlist or a connected cache service there is nothing to check, and false
            // means the list is not redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    if (activity.audioCacheService == null) {
                        // audio cache unavailable
                    }
                }
                return result;
            }

            // File existence is checked only when NetworkState.isStorageAvailable returns true;
            // otherwise every file counts as missing.
            boolean networkConnected = NetworkState.isStorageAvailable();
            boolean wifiConnected = NetworkState.isAvailable();

            // With the service playing another list, the current item is the empty marker, so no
            // track matches and states are reset to STOPPED.
            boolean playingCurrentList = false;
            AudioItem currentItem = null;
            if (activity.audioService != null) {
                playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (playingCurrentList) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    // When the service plays another list, the current item is AudioItem.empty()
                    // for the isSameAs test below.
                    currentItem = AudioItem.empty();
                }

                int trackCount = activity.playlist.size();

                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    // Marks the one entry whose state should follow the service's playing or
                    // paused state.
                    boolean isCurrentTrack = item.isSameAs(currentItem);

                    if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        // An entry flagged as downloaded whose file is gone loses the flag.
                        if (cacheItem.downloaded) {
                            boolean cachedFileExists = false;
                            if (networkConnected) {
                                // network is connected
                                if (activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    String absolutePathname
                                            = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                    File file = new File(absolutePathname);
                                    cachedFileExists = file.exists();
                                }
                            }
                            if (cachedFileExists) {
                            } else {
                                // cached file is missing, get rid of cache item
                                activity.audioCacheService.setDownloaded(url, false);
                                result = true;
                            }
                        } else {
                            // An entry in the DOWNLOADED state without the flag gets the flag if
                            // its file exists, or goes back to NONE if it does not.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean localFileExists = false;
                                if (networkConnected) {
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String absolutePathname
                                                = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                        File file = new File(absolutePathname);
                                        localFileExists = file.exists();
                                    }
                                }

                                if (localFileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    // local file is missing, reset cache state
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }

                        // The state is read from the item fetched before the updates above. Queued
                        // items start downloading only on wifi, and PLAYING or STREAMING entries
                        // that are no longer the current track are set to STOPPED.
                        CacheItem.CacheState itemState = cacheItem.state;
                        if (wifiConnected && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (itemState == CacheItem.CacheState.PLAYING
                                || itemState == CacheItem.CacheState.STREAMING) {
                            if (!playingCurrentList
                                    || !isCurrentTrack) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }

                    // The current track's entry mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED when paused; a stopped service leaves it unchanged.
                    if (playingCurrentList
                            && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            result = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // audio service unavailable

                int trackCount = activity.playlist.size();

                // Without the service only file consistency is checked; playback states are left
                // as they are.
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        if (cacheItem.downloaded) {
                            boolean cachedFileExists = false;
                            if (networkConnected) {
                                // network is connected
                                if (activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    String absolutePathname
                                            = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                    File file = new File(absolutePathname);
                                    cachedFileExists = file.exists();
                                }
                            }
                            if (cachedFileExists) {
                            } else {
                                // cached file is missing, get rid of cache item
                                activity.audioCacheService.setDownloaded(url, false);
                                result = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean localFileExists = false;
                                if (networkConnected) {
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String absolutePathname
                                                = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                        File file = new File(absolutePathname);
                                        localFileExists = file.exists();
                                    }
                                }

                                if (localFileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    // local file is missing, reset cache state
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;

            // The list is redrawn only when an entry changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioService broadcasts registered in onStart and updates the title, time, seek
     * bar, buttons and blinking time for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this playlist, so events for
            // another screen's list do not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // null or unknown text.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true /* playing */);
                        // Leaving the paused state stops the blinking and makes sure the time
                        // stays visible, since the blinker may have left it hidden.
                        if (timeBlinker != null
                                && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true /* playing */);

                        if (timeBlinker != null
                                && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // handle the time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false /* not playing */);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false /* not playing */);

                        if (timeBlinker != null
                                && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the old title is cleared unless it already shows the no-track
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // service stopped
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after any state change so the rows show the new playing
                // marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown in the seek bar only when one has been found; the time
                // text is updated either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText
                        = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; a real title that arrives while the
                // service is stopped is blanked instead of shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // handle the case where the service has stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // there is a current track title
                        // but the playback state is Stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons go to the same click handler, which tells them apart by the which argument;
     * dismissing the dialog calls the cancel handler.
     */
    private void showPermissionDialog(String rationale,
            DialogInterface.OnClickListener permissionAllowedHandler,
            DialogInterface.OnCancelListener permitCanceledHandler) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok,
                permissionAllowedHandler)
            .setNegativeButton(android.R.string.cancel,
                permissionAllowedHandler)
            .setOnCancelListener(permitCanceledHandler)
            .create();
            dialog.show();
    }

    /**
     * A URL is worth querying when it is not null and differs from the last stream that returned
     * no info.
     */
    private boolean isNewHtml(String shoutcastUrl) {
        return shoutcastUrl != null && !shoutcastUrl.equals(lastBadHtml);
    }

    /**
     * -1 until onCreate fills it with the accent color.
     */
    int listeningSuffixId = -1;

    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because a lookup callback can write it while the main thread reads it in isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Text of the open track-info dialog; kept in fields so it can be saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;

    /**
     * Feature switches read when building and handling the track context menu; all start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * True when the playlist comes from the playlist manager rather than being built directly from
     * resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when the two match.
     */
    private Playlist playlist;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private boolean timeBlinkVisible = false;

    private LocalBroadcastManager
            broadcastManager;
    private AudioServiceReceiver audioReceiver;

    /**
     * Index of a track to start automatically once adapter and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    private Toast toast = null;

    private PlayerType streamType = PlayerType.STREAM;

    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;

    /**
     * Created with the activity, so posted dialog work runs on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Binding callbacks for AudioService; the connect callback takes the service from the binder,
     * refreshes the controls and then shares or hands over the playlist and runs pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service object; it is cast directly to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            updateNowPlaying();

            // Restarts the blinking time when reconnecting to a service paused on this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                // A service with a matching non-empty list keeps it and the activity adopts that
                // instance, so both share one object; a service without a list, or with an empty
                // one, gets this playlist.
                if (playingList != null && playingList.size() != 0) {
                    if (playlist.isSameAs(playingList)) {
                        playlist = playingList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in setupAdapter, autoplay runs only if the service is stopped, or paused on a
                // different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track takes priority and returns early, so start-up autoplay of
                // track 0 cannot also fire.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service: on connect the service is told which cache file to
     * use and preloads this screen's cache file.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100146_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            // Losing the connection also drops the stored cache binding.
            cacheConnection = null;
        }
    };

    // toggles the time display while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible, so the blinker's timing
            // sets the blink rate.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the time, and the seek bar when it is known, from the service's position, then
     * reposts itself after 1000 ms while the service is still playing; -1 shows 0:00.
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
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

}
