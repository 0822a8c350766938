/*
 * Shows a list of radio streams and audio tracks and plays them through a bound audio service. The
 * list also offers per-track actions: set as ringtone, notification or alarm sound, share, show
 * track info, download, and cache control. onCreate either builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it; the result comes back as a
 * local broadcast handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers three local receivers, and onStop saves, unbinds and unregisters them. The activity's
 * callbacks share the playlist, the service reference, lazily found views and the pending ringtone
 * request. Track info goes through progress dialog 3 while a task resolves it, then dialog 2 shows
 * the result.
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
import android.content.res.Resources;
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

public class Radio100133 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    // Getting track info
    AudioItem trackInfoItem;
    /**
     * Lookup currently resolving trackInfoItem; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved to instance state under the LastBad7Html key; isNewBadHtml compares
     * a stream URL with it. volatile makes a write from one thread visible to readers on another.
     */
    volatile String lastBadHtml;

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object. It then stores the enum name under PLAYLIST_MODE, which currentShuffleMode
     * reads back first, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        // Declared after the first check, so from here on playlist names this local (the service's
        // list), not the field.
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null)
            playlist.shuffleMode = mode;

        // commit writes synchronously, so a currentShuffleMode call right after this sees the new
        // value.
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null and stay silent; the shuffle indicator passes a localized
        // message so the toggle is announced.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then the local playlist, then the name is stored under
     * REPEAT_MODE; this class never reads REPEAT_MODE back, and loaded or expanded playlists are
     * forced to RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // The request code is 1 for ringtone, 2 for notification sound and 3 for alarm sound.
    private void requestStoragePermissionThenSet(final int ringtoneType, final int trackIndex) {
        // The pending fields carry the request across the asynchronous permission dialog, because
        // onRequestPermissionsResult only receives the request code (the same 1, 2 or 3) and must
        // still find the track index.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // With the permission already held, the sound is applied at once; otherwise the user sees
        // an explanation first when the platform says one is due, or the permission is requested
        // directly.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // OK requests the permission with pendingRingtoneType as request code; Cancel, any
            // other button or dismissing the dialog resets both pending values to -1 so no stale
            // request remains.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio100133.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, where request code 1, 2 or 3
                // selects ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the menu code to a RingtoneManager type, e.g. 2 becomes TYPE_NOTIFICATION; an
            // unknown code sets nothing but still clears the pending request.
            switch (ringtoneType) {
                case 1: setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Radio100133_playlist.json, accepting it only up to
     * maxAge milliseconds old. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0 when the track-info dialog is
     * involved.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.ixlevan.usakentucky.Radio100133.PlaylistManager.action.LOAD", null,
                this, Radio100133_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100133_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a lookup result for item and turns it into dialog contents. It clears the task and
     * item first, so the cancel listener and onDestroy no longer treat a lookup as running.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            // All dialog work is posted to mainHandler, so it runs on the main thread whichever
            // thread delivers the result.
            mainHandler.post(new Runnable () {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadata = "";
                    // Null or the shared empty instance means no stream metadata: the title is
                    // just the item title and trackInfoShoutcast stays empty, which hides that
                    // section in dialog 2.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String linesep = System.getProperty("line.separator");
                        // With a song title the dialog title becomes item title, blank line, song;
                        // e.g. "Station" and "Band - Tune" give "Station", an empty line, then
                        // "Band - Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + linesep + linesep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        // Builds five lines joined by the platform line separator: online or
                        // offline (any nonzero status counts as online), current/unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        sb.append(getString(trackInfo.status != 0?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(linesep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sb.append(linesep);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(linesep);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(linesep);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        metadata = sb.toString();
                    }
                    // Stream info has no artist, album or year, so those are blanked to hide their
                    // sections, and the scroll position resets to the top.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // leaves the view unfilled when it is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives the AudioService through the binder's service reference after bindService in
     * onStart or playTrack. It then refreshes the now-playing bar and reconciles the service's
     * playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            playerBound = true;
            refreshNowPlaying();

            // A paused session of this playlist makes the elapsed time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }

            // An empty service receives this list without auto-play. A service already playing an
            // equivalent list is adopted, so the screen and the service share one playlist
            // instance with the same current index, and the adapter is pointed at it. A different
            // non-empty list is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist service_list = audioService.getPlaylist();
                if (service_list == null || service_list.size() == 0) {
                    // The service isn't active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(service_list)) {
                    // The service is active.
                    playlist = service_list;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(service_list);
                }

                // An AutoPlayTrack index from the launch intent wins over autoPlayOnStart. Either
                // one starts playback only when the service is stopped, or paused on another list,
                // so an ongoing session of this list is not restarted. Both flags are consumed so
                // a later rebind does not replay; e.g. index 2 with a stopped service calls
                // playTrack(2) once.
                final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy, so
            // null checks on it do not detect a lost connection.
            playerBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * On connect the cache service is told to use the shared audio_cache.dat and to preload this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100133_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Moves the playlist's current index, then, if the adapter has an item there and a service
     * reference exists, hands the service this playlist and sends a play intent carrying
     * TRACK_INDEX.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The adapter is the source for the item check, so an index beyond the displayed rows
        // sends nothing to the service.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
            // startService is used alongside binding so playback can continue after onStop
            // unbinds.
            startService(audioIntent);
            // Clearing the cached title view forces refreshNowPlaying to fetch and show the new
            // now-playing text.
            trackTitleView = null;
            // Binding with the play intent when not bound lets onServiceConnected refresh the bar
            // once the connection exists.
            if (!playerBound) {
                playerBinding = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * screen's list, play in every other case. The buttons are looked up lazily in case the cached
     * references are still null.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPaused = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPaused)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPaused)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the service is playing this playlist, so another screen's session never
     * shows here.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only pushed when the view reference is null, which playTrack and
                // onStop force; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                // A position of -1 means none is known and shows "0:00"; any other value goes
                // through TimeFormatter.
                final int position = audioService.getPosition();
                setElapsedText(position != -1?
                        TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second progress loop; progressUpdater keeps re-posting itself
                // while the service reports playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setElapsedText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Always returns "radio_event", built from constant parts.
     */
    private static String getEventName() {
        return "" + "Radio".toLowerCase() + "" + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. An empty template is
     * registered with the manager: name, automatic source, current shuffle mode, repeat off, and
     * this class's name as id. The manager service is asked to fill it and save it to the JSON
     * file. The result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and
     * the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent("com.ixlevan.usakentucky.Radio100133.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio100133_PlaylistManager.class);

        // The expander is given the activity as context, while the service intent above uses the
        // application context.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio100133.this);

        expander.name = "Radio100133/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.id = Radio100133.this.getClass().getName();
        // The template goes through the manager's static current-playlist slot, set before the
        // intent is sent.
        Radio100133_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100133_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100133_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100133_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100133_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100133_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // showRefreshing runs after the request, expanding the refresh action now or, if the menu
        // is not built yet, flagging it for onCreateOptionsMenu.
        startService(intent);
        showRefreshing();
    }

    /**
     * Publishes the playlist through the manager's static slot and asks the service to write it to
     * the same JSON file that startPlaylistLoad reads; the PLAYLIST_SAVED reply is received with
     * no further action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usakentucky.Radio100133.PlaylistManager.action.SAVE", null,
                this, Radio100133_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100133_playlist.json");
        Radio100133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * onCreate then looks up the recycler, the music_controls stub and contentAdLayout in this
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Compares with isSameAs rather than identity, so an equivalent list loaded afresh still
     * counts as the one playing; most now-playing updates and every audio broadcast are gated on
     * it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * setTrackAsSound refuses to run unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * From Android 6.0 (API 23) changing system sound settings needs the special write-settings
     * grant, checked with Settings.System.canWrite; earlier versions have no such grant, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option and is refused when setting a ringtone.
     */
    private boolean hasTelephony() {

        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; e.g. with lastBadHtml null, any
     * stream URL counts as new. onPrepareDialog uses it to choose between a live stream lookup and
     * showing empty info.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request, explains why write-settings access is needed and, on OK, opens the
     * system screen with request code 50. onActivityResult then checks the grant again and
     * continues with the storage-permission step. Any other outcome drops the request.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI names this app, so the settings screen shows this app's
                        // own write-settings toggle.
                        intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        startActivityForResult(intent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils, and share falls back to a text
     * naming this color.
     */
    int accentColor = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100133_activity_title);
    }

    /**
     * A light color of -1 means the swatch gave none and the controls keep their background;
     * darkColor goes to applyToolbarTheme, where -1 falls back to the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(final int lightColor, final int darkColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(darkColor);
    }

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, saved across recreation; the Stopped and now-playing
     * handlers compare it with the no_track placeholder to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when showRefreshing runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh action once it does.
     */
    private boolean startProgressOnReady;
    /**
     * Only expandable playlists get the refresh menu item; onCreateOptionsMenu removes it
     * otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and it is
     * saved so a recreated activity can reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list; it may be swapped for the service's equivalent instance or for one
     * freshly loaded or expanded by the manager.
     */
    private Playlist playlist;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters and nulls it, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheBinding cacheHandle;

    /**
     * One reused Toast, so rapid messages replace each other's text instead of queueing up.
     */
    private Toast toast = null;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained first in onCreate, because onStart and onStop use it to register and unregister the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of dialog 2, inflated when the dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Track metadata
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2, set by showTrackInfo or the track-info callback and saved in
     * instance state so the dialog can be rebuilt after recreation; an empty or null value hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions; both
     * branches are empty, so neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Acts only with a service reference and a non-null new list. When the service holds a
        // list that is not the playlist field but isSameAs the new one, the new list inherits the
        // service's current track. When it holds an unrelated list, the method returns and the
        // service keeps its list.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item being
                    // played; otherwise the playing item is searched for by object, then by URI.
                    int newTrackIndex = serviceList.getCurrentIndex();
                    // Example: the service index is 4 but its item differs from the playing one,
                    // which sits at index 2 of the new list; indexOf returns 2 and the new list's
                    // current index becomes 2.
                    if (newTrackIndex == -1
                            || ! AudioItem.areSame(serviceList.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        // Try to find the current track in the new list.
                        final AudioItem referenceTrack = audioService.getCurrentItem();
                        if (referenceTrack != null) {
                            newTrackIndex = newPlaylist.indexOf(referenceTrack);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(referenceTrack.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // A -1 result, such as nothing playing or the track missing from the new list,
                    // leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The service's playback state is copied so the new list reports the same Playing,
                // Paused or Stopped state as the running session.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no list at all skips the index transfer and simply receives the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list becomes this screen's
     * playlist, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service has no list or
                // one equivalent to the old one, meaning it may take the new list directly.
                final boolean isPlayingExisting = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist = Radio100133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A loaded list always gets repeat OFF and the shuffle mode from
                    // currentShuffleMode, whatever the saved file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync comes before setupPlaylistView, so the adapter and any auto-play see
                    // the list with the service's current track already carried over.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    // The list is written back right away, so the saved file carries the modes
                    // just applied.
                    savePlaylist();
                    if (isPlayingExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();
                    // Resumes the blinking time if the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be loaded, it is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here (the expand request
                // already asked for SAVE_AFTER_EXPANDING) and the spinner is hidden even when no
                // playlist came back.
                final boolean isPlayingExisting = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist = Radio100133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (isPlayingExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
            } else if ("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed into PlaylistStatus; only ERROR_EXPANDING needs a UI
                // change, which is stopping the refresh spinner.
                final String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus lastStatus = PlaylistStatus.valueOf(status);
                    switch (lastStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshing();
                        } break;
                        default: break;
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
     * Updates the controls bar from the audio service's local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service plays some other list, so another screen's
            // session never changes this bar.
            if (!isPlayingPlaylist()) return;

            // Each playback state sets the play/pause buttons, the elapsed time and whether it
            // blinks; the rows are redrawn afterwards so they show the new state.
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the seek bar and time to zero, shows play, stops blinking and
                    // makes the time visible again, since a blink may have left it hidden.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows real text; the no_track
                        // placeholder is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    } break;
                    // Preparing already shows pause and the upcoming title, so the controls
                    // respond before audio starts.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedText("0:00");
                    } break;
                    // refreshNowPlaying also restarts the once-a-second progress loop.
                    case Playing: {
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;
                    // Paused shows play and blinks the elapsed time as the paused cue.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                    } break;
                    default: break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as getPosition, since both go through
                // TimeFormatter and the seek bar.
                final int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setElapsedText(TimeFormatter.format(seekPosition));
                } else {
                    setElapsedText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows the no_track placeholder. A real text arriving
                // while stopped and while a real title is showing blanks the title instead,
                // matching the Stopped handling.
                String nowPlaying = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing extra leaves the title as it
                // was.
                final String error = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * -1 in either field means no request is pending; the two are always set together and cleared
     * together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only with a cache service, a non-empty file name and a file existing at the path the
     * service reports for that name.
     */
    private boolean isCacheFilePresent(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the service's
     * playback, off the main thread. It returns whether any entry changed, so onPostExecute
     * redraws only when needed. activity must be assigned before execute, since doInBackground
     * reads it first.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100133 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(final Object[] unused) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            // No work is done without both a playlist and a cache service; the result is then
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean isWifiConnected   = NetworkState.isStorageAvailable();
                final boolean isDownloadAllowed = NetworkState.isAvailable();
                // With a service, download queues and playback states are reconciled too; without
                // one, only the downloaded flags are.
                if (activity.audioService != null) {
                    final boolean isPlaylistActive  = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the active one, rows are compared against
                    // AudioItem.empty() rather than a real item.
                    final AudioItem currentItem     = isPlaylistActive? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A row flagged as downloaded loses the flag when the file check
                            // fails. A row in DOWNLOADED state without the flag gains it when the
                            // file is present, and otherwise drops back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(isWifiConnected && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifiConnected && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts downloading when downloads are allowed, except
                            // for items that are not downloadable or are live streams. A PLAYING
                            // or STREAMING entry on any row other than the active current track is
                            // set to STOPPED.
                            if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistActive || !isCurrentItem))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The active current track then takes its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves whatever the checks above set, and this runs even for
                        // rows with no cache entry.
                        if (isPlaylistActive && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming()?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded/DOWNLOADED reconciliation runs; rows
                    // already consistent hit continue, so they do not mark the result changed.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (isWifiConnected && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isWifiConnected && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because the AsyncTask is raw-typed and passes Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected void onPostExecute(final Object result) {

            final boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Empty or null messages are dropped before any Toast is created.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The view is looked up lazily, because it may be null before inflation or after the reference
     * is cleared.
     */
    private void setElapsedText(final String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded even when the view is missing, so the text still survives recreation
     * and the placeholder comparisons still work.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Gives the localized name used in error messages; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException. Placing default first does not matter, because a
     * switch matches by value.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int id;
        switch (ringtoneType) {
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound ; break;
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone ; break;
        }
        return getString(id);
    }

    /**
     * Checks the request before handing it on: external storage mounted, a playlist with a valid
     * index, not a live stream, and telephony present for ringtones. It then passes the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        // Each refusal shows a long toast naming the sound type, e.g. "ringtone", and returns.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio100133.this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // An out-of-range index, e.g. 7 in a five-track list, fails isValidIndex and gives the
        // could-not-get-item toast.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(Radio100133.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio100133.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (audioItem != null) {
            // A live stream has no fixed file, so it cannot become a sound.
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                return;
            }

            // Only ringtones need telephony; notification and alarm sounds are allowed on devices
            // without it.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio100133.this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            final Intent intent = new Intent(Radio100133.this, SetRingtoneService.class);
            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Track from the AutoPlayTrack launch extra, read only on a fresh creation; -1 means none.
     * Consumed by setupPlaylistView or onServiceConnected, whichever can act first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh launch not opened from a notification; starts track 0 when the service is
     * idle, then is cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Saved across recreation; it enables the refresh action, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration change retains the instance and reset in every onPause.
     */
    private boolean retainingConfig;

    /**
     * Looked up lazily and dropped in onStop, so it is fetched again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Found and given this activity as click listener in onCreate; play and pause visibility is
     * switched by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * playerBinding marks a bind in progress, so onStart never issues a second bind before the
     * connection arrives; onStop clears both flags after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Set by onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each switch gates both adding the matching context-menu entry and handling it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * ARGB defaults, replaced by applyToolbarTheme from the toolbar theme or the swatch tint.
     */
    private int textColor = 0xDFFFFFFF;
    private int dimTextColor = 0xDFFFFFFF;

    /**
     * Stays -1 if no default display is available in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Flipped on every blink tick to alternate the elapsed time between visible and hidden.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posts to it run on the main
     * looper.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Each tick shows or hides the elapsed time and flips the flag, making the time blink while
     * paused; the Stopped, Preparing and Playing handlers stop it and force the time visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(Radio100133.this.titleBlinkVisible?
                        View.VISIBLE : View.INVISIBLE);
                Radio100133.this.titleBlinkVisible = !Radio100133.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed text from the service and re-posts itself after 1000 ms
     * while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position, so the label reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    // Re-posted through the seek bar when it exists, otherwise through the time
                    // view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the shared static checker, with the "material" tag, whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Chooses the controls' text color, -1 meaning use the toolbar theme's primary color and
     * anything else the given tint, then tints the play, pause and stop icons and the title and
     * time texts with it.
     */
    private void applyToolbarTheme(final int tint) {
        // If the theme attribute resolves to 0, textColor keeps its previous value, initially the
        // ARGB default.
        if (tint == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = tint;
        }
        // dimTextColor starts equal to textColor and is replaced by the theme's accent color when
        // the theme resolves, with textColor passed to getAccentColor.
        dimTextColor = textColor;

        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        // SRC_IN keeps each icon's shape and paints it entirely in textColor.
        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(textColor);
        final ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh action as a progress indicator when the menu item exists; otherwise it
     * sets startProgressOnReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshing() {
        boolean defer = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        }
        startProgressOnReady = defer;
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start a stale spinner.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Request code 50 comes back from the write-settings screen. Its result code is ignored and
     * the grant is checked again directly; if granted, the stored request moves on to the
     * storage-permission step.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case 50: {
            // A denial drops the pending request; a grant with nothing pending does nothing.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        } break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests from
     * requestStoragePermissionThenSet. An empty grantResults array, as from an interrupted
     * request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // pendingTrackIndex is read here, before the clearing at the end, so the order of
            // these steps matters.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        } break;
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        } break;
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        } break;
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } break;
        }
        // Cleared for every code, including ones handed to super, so a denied or stray result
        // never leaves a request pending.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebinds the audio service and re-registers the local receivers each time the screen becomes
     * visible, undoing what onStop did.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read fresh each time, since it comes from preferences that may change
        // while the screen is stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries player type 3, the same value this screen sets on the service
        // elsewhere.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            final Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with CATEGORY_DEFAULT and only when its field is null, which
        // onStop guarantees after unregistering.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) // prevent analyzer warning
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) // prevent analyzer warning
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) // prevent analyzer warning
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On the first start the bind is still pending, so this does nothing until
        // onServiceConnected calls it again.
        refreshNowPlaying();
    }

    /**
     * Releases everything onStart set up and saves the playlist for expandable lists.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two writes of the same file
        // do not run at once.
        if (playlistExpandable && !Radio100133_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, since it reads audioService and
        // audioCacheService from the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding alone does not stop playback; the service was also started with startService.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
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
        // The title and seek bar references are dropped so they are looked up again after restart;
        // playTrack and refreshNowPlaying rely on a null title view to re-read the text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    /**
     * Saves the track-info and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from dialog 2's scroll view only while it is showing;
        // otherwise the last stored trackInfoScrollY is kept in memory but not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a spinner that was waiting for the menu is started once the recreated menu
        // exists.
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * Saves the list position and playback info each time the screen loses focus, so
     * restoreListScroll can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the delayed ad into the content ad container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * On returning to a stopped screen with an expandable list, ads are refreshed and the playlist
     * is brought up to date. EXPANDED triggers a new expansion, SAVED reloads the file if no more
     * than 86400000 ms (24 hours) old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio100133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Context entries carry the track index as item id and the action as group id (see
     * onCreateItemContextMenu); an id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a sound type; 4 shares; 6 shows track info; 11, 12, 13, 19 and 18
        // handle downloads and the cache; 14/15, 16 and 17 play, pause and stop.
        switch (item.getGroupId()) {
        case 1: {
            if (!ringtoneAllowed) break;
            // Without write-settings access that grant is obtained first, then the storage
            // permission; with it, the storage step starts at once.
            if (canWriteSettings()) {
                requestStoragePermissionThenSet(1, menuItemIndex);
            } else {
                requestWriteSettingsThenSet(1, menuItemIndex);
            }
        } break;

        case 2: {
            if (!notificationAllowed) break;
            if (canWriteSettings()) {
                requestStoragePermissionThenSet(2, menuItemIndex);
            } else {
                requestWriteSettingsThenSet(2, menuItemIndex);
            }
        } break;

        case 3: {
            if (!alarmAllowed) break;
            if (canWriteSettings()) {
                requestStoragePermissionThenSet(3, menuItemIndex);
            } else {
                requestWriteSettingsThenSet(3, menuItemIndex);
            }
        } break;

        // Shares the row's title, details and shareable URI as plain text, falling back to a line
        // naming the accent color when the built text is empty.
        case 4: {
            if (!shareAllowed) break;
            Intent intent = null;
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    String text = buildNowPlayingText(audioItem);
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                ColorUtils.getColorName(Radio100133.this, accentColor));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                } else {
                    Toast.makeText(Radio100133.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio100133.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
        } break;

        // The item is stored before showDialog(3) because onPrepareDialog reads trackInfoItem to
        // start the matching lookup.
        case 6: { // show track info
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
        } break;
        // Downloads the track and plays it when done. A play intent is built with index, player
        // type 3, playlist id, the manager's action prefix, the title and a pending reload of the
        // playlist file, then wrapped in a PendingIntent and passed to the cache service.
        case 11: { // download
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Fresh ids as request codes keep each download's PendingIntents distinct, so
                    // a later download does not overwrite an earlier one's extras.
                    final int notificationId = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String audioTitle = audioItem.title;
                    final Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
                            null, Radio100133.this, AudioService.class);
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", menuItemIndex);
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100133_PlaylistManager.getActionPrefix());
                    if (audioTitle != null && !audioTitle.isEmpty()) {
                        playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", audioTitle);
                    }
                    final Intent loadIntent = Radio100133_PlaylistManager.createLoadIntent(
                            this, "Radio100133_playlist.json");
                    playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));
                    final PendingIntent autoplayIntent = PendingIntent.getService(
                            this, notificationId, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service starts the download directly; otherwise a DOWNLOAD
                        // intent starts the service with the same autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            // start AudioCacheService and autoplay upon finishing download.
                            final Intent downloadIntent = new Intent(
                                    "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Radio100133.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } break;
        // Downloads without autoplay, through the bound cache service if present or a DOWNLOAD
        // intent with AUTOPLAY false.
        case 12: { // download without autoplay
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent downloadIntent;
                    if (audioCacheService == null) {
                        downloadIntent = new Intent(
                                "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.download(audioItem.uri);
                    }
                }
            }
        } break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: { // stop download
            if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        } break;
        // Removes the cached copy, through the bound service or a DELETE intent that starts the
        // cache service.
        case 19: { // delete cache
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        final Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                }
            }
        } break;
        // Pause and stop act only when this list is playing and the row is its current track, so
        // another row's menu cannot pause this one.
        case 16: { // pause
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                        Radio100133.this, audioService.getClass());
                startService(audioIntent);
            }
        } break;
        case 17: { // stop
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        Radio100133.this, audioService.getClass());
                startService(audioIntent);
            }
        } break;
        // Groups 14 and 15 both play the row, as a tap on it does.
        case 14:
        case 15: { // play
            playTrack(menuItemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        } break;
        // Clears a row's download progress; if the row is the track now playing, playback stops
        // first. The rows are redrawn only when something changed.
        case 18: { // delete download
            if (audioService != null && playlist != null) {
                boolean updated = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setProgressBytes(playlist.getUri(menuItemIndex), 0);
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgressBytes(playlist.getUri(menuItemIndex), 0);
                    updated = true;
                }
                if (updated) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } break;
        default: {
            return super.onContextItemSelected(item);
        }
        }
        // Every handled group returns true, even when its allowed flag made it skip the action.
        return true;
    }

    /**
     * Inflates the list menu, then pins share as an always-visible action with its icon, or
     * removes it. The refresh item is kept only for expandable lists, and a spinner deferred by
     * showRefreshing is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The super overload receives the inflater and false along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text for one item inside the listening_to string. A title gets album,
     * artist and year in parentheses, comma-separated and skipping empty parts, then a shareable
     * URI after a space. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". Without a title only the URI is used.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                final String album       = item.album;
                final String handle      = item.artist;
                final String year        = item.year;
                final boolean hasAlbum   = album != null && album.length() > 0;
                final boolean hasHandle  = handle != null && handle.length() > 0;
                final boolean hasYear    = year != null && year.length() > 0;

                nowPlaying = item.title;

                // The opening parenthesis is added only when at least one of album, artist or year
                // is present, so a bare title gets no empty "()".
                if (hasAlbum || hasHandle || hasYear) {

                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasHandle) nowPlaying += ", " + handle;
                        if (hasYear)   nowPlaying += ", " + year;
                    } else if (hasHandle) {
                        nowPlaying += handle;
                        if (hasYear)   nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                // The URI is appended only when hasShareableUri allows it.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        // Add space between title and URL.
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // With no title, the URI alone is used when present, and without a URI the text
                // stays empty inside listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        // Dialog 2 wraps trackInfoView; its OK and cancel both clear showingTrackInfo, so a
        // recreated activity does not reopen it.
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } break;
        // Dialog 3 is an indeterminate "getting info" progress dialog shown while a lookup task
        // runs.
        case 3: {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog starts a new lookup.
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        } break;
        default: {
            dialog = super.onCreateDialog(id);
        } break;
        }
        return dialog;
    }

    /**
     * For dialog 3 it starts the lookup that fits the stored item; for dialog 2 it fills the view
     * from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // Live streams use StreamInfoTask, assets use AssetInfoTask on an opened file descriptor,
        // and anything else uses RemoteInfoTask on the URI; each result ends in the dialog-2 info
        // display.
        case 3: {
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem.type.isLiveStream()) {
                    // A stream URL equal to lastBadHtml skips the network lookup and shows the
                    // title-only empty info at once.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onResolved(final TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new Radio100133$16(this, audioItem);
                    // Asset paths are resolved against the playlist folder; e.g. folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            final String assetBase = playlist != null? playlist.folder : null;
                            if (assetBase != null && !"".equals(assetBase)) {
                                assetPath = assetBase + "/" + assetPath;
                            }
                            final AssetFileDescriptor  afd= getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                final AudioItem audioItem_ = audioItem;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (audioItem_ != null)
                                            showTrackInfo(audioItem_, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is closed through a post, so the
                // removal runs after the current show completes.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        } break;
        case 2: {
            // Skipped unless showTrackInfo or a restore has marked the dialog as showing.
            if (!showingTrackInfo)
                break;
            if (trackInfoView != null) {
                TextView textView;

                // An empty or null title shows the track_has_no_title string.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                // Each optional section is shown with its heading and divider only when its text
                // is non-empty; otherwise all three views are hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line    = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading  = trackInfoView.findViewById(R.id.album_heading);
                line     = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading  = trackInfoView.findViewById(R.id.year_heading);
                line     = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading  = trackInfoView.findViewById(R.id.shoutcast_heading);
                line     = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading  = trackInfoView.findViewById(R.id.description_heading);
                line     = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied through a post, so it runs after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio100133.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

            } // view != null

        } break;
        default: {

        } break;
        }
    }

    /**
     * Options menu actions; the ones it handles are marked consumed, and the rest fall through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        // This entry only shows the no_current_track toast.
        case R.id.goto_current_track: {
            Toast.makeText(Radio100133.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } break;
        // Shares the service's now-playing text when it has a current track and the text is not
        // the no_track placeholder, followed by the item's shareable URI. Otherwise it uses the
        // playlist's current item, and failing both a line naming the accent color.
        case R.id.share: {
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                final String statusText = audioService.getNowPlayingText();
                if (statusText != null && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, statusText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem nowPlayingItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(nowPlayingItem);
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        ColorUtils.getColorName(Radio100133.this, accentColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            consumed = true;
        } break;
        // Repeat entries count as consumed only when a playlist exists; otherwise super receives
        // them.
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } break;
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } break;
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } break;
        // Shuffle entries are applied but not marked consumed, so super also receives them.
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } break;
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } break;
        case R.id.stop: {
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        Radio100133.this, audioService.getClass());
                startService(audioIntent);
            }
            consumed = true;
        } break;
        // Manual refresh stores the list position, then rebuilds the playlist from the resource
        // arrays.
        case R.id.refresh: {
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } break;
        }
        // Uses || so super is only consulted for items not handled here.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Any screen that opens this preferences name shares these values, including the stored
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        final SharedPreferences prefs = getSharedPreferences(
                "com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE name, the playlist's mode,
     * the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            shuffleMode = playlist != null? playlist.shuffleMode :
                    audioService != null? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Uses getPreferences, which is private to this activity, and scrolls to row 0 when nothing
     * was stored.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        final int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Attaches the playlist to the list and then runs any auto-play still pending.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio100133));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position is restored after the adapter holds the new rows.
        restoreListScroll();

        // Same auto-play rules as onServiceConnected. With no service yet, both flags stay set and
        // onServiceConnected consumes them once bound.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayOnStart) {
                    final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so the flags need no reset.
                    return;
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Sets up the controls and list, restores saved state, reads the launch intent and then
     * builds, loads or waits for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else, because onStart registers the receivers with it right after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100133_activity_title);
        boolean showingInfo = false;
        boolean fromNotification = false;
        // Inflate the stub and initialize the controls.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The music_controls stub is replaced by the radio_controls layout, and the inflated
            // view keeps its own id because NO_ID is passed.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            // If inflation yields no view, the stub is hidden so no empty controls area shows.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found after inflating the stub, because they live in the inflated
        // controls layout.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Radio100133.this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Radio100133.this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio100133.this);

        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Radio100133.this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The accent color is resolved once and reused for share fallbacks.
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getAccentColor(Radio100133.this);
        }

        // Restores the state saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was still running counts as showing info, which later shortens the
            // playlist max age to 0.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is put straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so a rotation does not restart
            // playback.
            autoPlayTrackIndex = savedInstanceState == null? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches opened from a notification do not auto-play, since a session is presumably
        // already running.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If no load is running, an expandable list is loaded through the manager and any other
        // list is built from the resource arrays right away. If a load is already running, for
        // example after recreation mid-load, its broadcast is awaited, the flags are recomputed on
        // a fresh start and the spinner is shown while expanding.
        if (!Radio100133_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100133_track_types,
                    R.array.Radio100133_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load saved playlist if it isn't too old, then try to expand it.
                long maxAge = 86400000L;
                // While the info dialog is involved, the max age passed is 0 instead of 24 hours.
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Builds the same template as expandPlaylist, but fills it with tracks
                // synchronously here.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio100133.this);

                expander.name = "Radio100133/radio_playlist_3";
                final Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Radio100133_track_files,
                        R.array.Radio100133_track_titles,
                        R.array.Radio100133_track_descriptions,
                        R.array.Radio100133_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = currentShuffleMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;

                filledExpander.id = Radio100133.this.getClass().getName();
                playlist = filledExpander.build();
                setupPlaylistView();
            }
        } else {
            // On recreation the restored flags already hold these values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100133_track_types,
                        R.array.Radio100133_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100133_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Routes the volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Records the current display rotation; it stays -1 without a display.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies theme colors until onToolbarSwatchReady supplies a tint.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels any running lookup so its result cannot reach a destroyed activity, and drops the
     * service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative indexes, such as -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as item id and the action code as group id, the same codes
     * onContextItemSelected handles.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Invalid indexes get no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Info is offered only when the row has an item; otherwise the generic header is
                // used.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so devices without it never offer it.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the play, pause, stop, previous, next, shuffle and repeat controls; a null view is
     * ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;
        final int id = view.getId();
        // Play gives the service this playlist and its current index (0 without a playlist) with
        // player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                        Radio100133.this, audioService.getClass());
                audioIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                startService(audioIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                        Radio100133.this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        Radio100133.this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it is playing this list; otherwise
            // only the local current index moves and the rows are redrawn, with no playback
            // started.
            if (isPlayingPlaylist()) {
                final Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
                        Radio100133.this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio100133.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent audioIntent = new Intent(audioService.getNextAction(), null,
                        Radio100133.this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio100133.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from the effective mode given by currentShuffleMode, not from the
            // playlist field alone.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced
            // with a toast; without a playlist it starts from OFF.
            switch (playlist != null? playlist.repeatMode : Playlist.RepeatMode.OFF) {
              case OFF: {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
              }
              case ONE_TRACK: {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
              }
              case ALL_TRACKS: {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
              }
              default: break;
          }
        }
    }

    /**
     * Set in onCreateOptionsMenu, null when the refresh item was removed; showRefreshing and
     * hideRefreshing check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;

}
