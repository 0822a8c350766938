/*
 * Runs a radio playlist screen. It builds or loads a list of tracks, shows it in a RecyclerView,
 * and drives playback by sending action intents to a bound AudioService. Loading, expanding and
 * saving the list happen in Radio100135_PlaylistManager. That service returns the result through
 * its static shared-playlist slot plus a local broadcast, and the activity then lines its list up
 * with whatever the audio service already holds. onStart binds the player and registers the local
 * receivers, and onStop undoes both, so live UI updates arrive only between those calls.
 * Long-press menus per track lead to track info, sharing, downloads and ringtone setting.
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
 * The activity is its own click, row-tap and long-press listener. The transport buttons and the
 * PlaylistAdapter are all handed `this`, so onClick, onItemClick and onCreateItemContextMenu
 * receive every user action from those views.
 */
public class Radio100135 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so all instances of this activity share one object; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability =
            new AndromoActivity.ParentReachability();
    /**
     * Both are created in onCreate. playTrack, onClick and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved. onCreate fills it from ColorUtils, and it is read only when share
     * text is empty, to name a colour in the fallback message.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved under
     * "StatusText" and compared with the no-track string by the audio receiver.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means nothing pending. While a confirmation dialog, the system write-settings screen or
     * the storage permission prompt is open, the request code (1 ringtone, 2 notification, 3
     * alarm) waits here. Despite its name, pendingTrackType holds the playlist index of the chosen
     * track. The cancel paths and onRequestPermissionsResult put both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Track whose info is being looked up. It is set before showDialog(3), saved as
     * "GettingTrackInfo" so that a recreated activity knows a lookup was under way, and cleared by
     * showTrackInfo or by cancelling the progress dialog.
     */
    AudioItem pendingTrack;
    /**
     * Background lookup now running. The progress dialog's cancel handler and onDestroy call
     * cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URI compared by hasNewHtml. When it equals the selected live stream's URI, the
     * network lookup is skipped and empty info is shown. It survives recreation through the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. In onCreate a restored true
     * value makes the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text for the info dialog. showTrackInfo fills these fields on the main thread,
     * onPrepareDialog copies them into views, and any null or empty entry hides its heading, rule
     * and text. All of them are saved in onSaveInstanceState, so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only. applyToolbarColors, called from onCreate with -1 and later from
     * onToolbarSwatchReady, overwrites themeColor whenever a toolbar theme is found.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Set when playerConnection connects and cleared only in onDestroy. Almost every caller checks
     * it for null first, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * bindRequested stops onStart and playTrack from issuing a second bindService while one is
     * already pending. onStop clears both flags together after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When this is null, download and delete requests go to AudioCacheService as intents. When it
     * is set, the service methods are called directly.
     */
    private AudioCacheService audioCacheService;
    private boolean retainingConfig;
    /**
     * refreshSpinning records a spinner request made before the options menu existed.
     * onCreateOptionsMenu then starts the spinner once it has found the refresh item. The flag is
     * also saved as "StartProgressWhenActionReady".
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu. onCreate sets it only when the playlist can be
     * expanded from resources.
     */
    private boolean needsRefresh;
    private View trackInfoView;
    /**
     * These views are looked up lazily with findViewById whenever the field is null. onStop nulls
     * titleText and seekBar, so the next update looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    /**
     * Gate the long-press menu entries and their handlers. All start true and nothing in this
     * class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    private CacheBinding cacheLoader;
    /**
     * The list shown by the adapter. When the audio service holds a list describing the same
     * tracks, this field is pointed at the service's own instance. Changes made here then reach
     * the service's copy as well.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the track resources describe a list that the playlist manager must expand. When
     * true, onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests from the launching intent. They are consumed once, by onServiceConnected
     * or refreshPlaylistAdapter, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Binding callback for AudioService. The binder carries a reference to the service instance,
     * which is unwrapped so the activity can call the service directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {

            // The cast requires the service's onBind to return a ServiceBinder. The null checks
            // below allow for get() giving back null.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The first UI refresh happens here, because before the bind nothing about the
            // playback state was known.
            updatePlaybackUi();
            if (audioService != null) {
                // If the service is paused on this list, the elapsed time starts blinking right
                // away, as it would after a Paused broadcast.
                if (isPlayingOurPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // Three outcomes. If the service has no list, ours is handed over without autoplay. If
            // the service has a list describing the same tracks, its instance is adopted and
            // shown, so the current index and state match. Otherwise the service keeps its other
            // list untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 3 is the same player-type value this activity puts in every PLAYER_TYPE
                    // extra it sends.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs at most once. An explicit AutoPlayTrack index from the launching
                // intent wins over the default start at track 0, and both flags are cleared after
                // use.
                // As in refreshPlaylistAdapter, a track already playing, or this playlist paused,
                // is never interrupted.
                boolean otherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && otherPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Only the flag is cleared; audioService stays assigned until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for the cache service. On connect it selects the shared cache file first
     * and then preloads this screen's own cache file. On disconnect it clears cacheBound and
     * cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.preloadCache("Radio100135_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each run flips timeText between visible and invisible, which makes the elapsed time blink
     * while playback is paused. Stopping the blinker leaves the view in whatever state the last
     * flip set, so every caller forces it back to VISIBLE after stop().
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created on the main thread with the activity, so runnables posted from background lookups
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service while audio plays. Each run shows the position and re-posts itself one
     * second later only if the service still reports playing, so the loop ends by itself after a
     * pause or stop. A position of -1, meaning none, is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            int advanceDelay;

            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        advanceDelay = 1000;
                        seekBar.postDelayed(progressUpdater, advanceDelay);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        advanceDelay = 1000;
                        timeText.postDelayed(progressUpdater, advanceDelay);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;

    /**
     * Builds the "listening to" line used for sharing. With title "Song", artist "A", no album and
     * year "1999" the core is "Song (A, 1999)". With title only it is "Song". A shareable URI is
     * appended after a space. With no title the URI alone is used. A null item yields an empty
     * core, still wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlaying = "";

        String trackTitle = null;

        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistAvailable = (artist != null && artist.length() > 0) ? true : false;
                boolean albumAvailable = (album != null && album.length() > 0) ? true : false;
                boolean yearAvailable = (year != null && year.length() > 0) ? true : false;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and inside them the present values are joined with ", " in that order.
                if (artistAvailable || albumAvailable || yearAvailable) {
                    nowPlaying = trackTitle + " (";
                    if (artistAvailable) {
                        nowPlaying += artist;
                        if (albumAvailable) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }
                        if (yearAvailable) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (albumAvailable) {
                        nowPlaying += album;
                        if (yearAvailable) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (yearAvailable) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                // The shareable URI is appended only in the titled branch. In the untitled branch
                // the URI already forms the whole text.
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external-storage write permission
     * is held. Without the permission the request is parked in the pending fields and a prompt is
     * shown. The work finishes later in onRequestPermissionsResult, so this method returns early
     * in that case.
     */
    private void requestTrackSetting(final int requestCode, final int trackType) {

        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // If Android says a rationale is due, the user first confirms a dialog. OK then
            // requests the permission using the parked code, and Cancel or dismissing the dialog
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                String explanation =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio100135.this,
                                                      new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                            },
                                                        pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt opens directly. Its answer comes
                // back in onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  },
                                                  requestCode);
            }
            return;
        }

        // Permission already granted. Request codes 1, 2 and 3 map to the ringtone, notification
        // and alarm types, and any other code does nothing.
        switch (requestCode) {
            case 1: {
                setTrackAsRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setTrackAsRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setTrackAsRingtone(trackType, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list. maxAge goes along as a millisecond
     * limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100135.PlaylistManager.action.LOAD", null, this,
                                   Radio100135_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                        "Radio100135_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from lookup callbacks, possibly off the main thread. The pending fields clear
     * immediately, while all dialog and field work is posted to the handler. Example: item title
     * "Station" with song title "Tune" gives a title of "Station", a blank line, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog opens, so
                    // a later lookup builds a fresh progress dialog.
                    removeDialog(3);
                    String shoutcastStatus;
                    // A null result or the empty() marker shows only the item title with no status
                    // block. Otherwise the status lists online state, listener counts and bitrate,
                    // one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine =
                                System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any status other than 0 counts as online.
                        shoutcastStatus = getString((info.status != 0) ?
                                                        R.string.metadata_status_online :
                                                        R.string.metadata_status_offline);
                        shoutcastStatus += newLine;
                        shoutcastStatus +=
                                getString(R.string.metadata_current_listeners,
                                          info.currentListeners,
                                          info.uniqueListeners);
                        shoutcastStatus += newLine;
                        shoutcastStatus +=
                                getString(R.string.metadata_peak_listeners,
                                          info.peakListeners);
                        shoutcastStatus += newLine;
                        shoutcastStatus +=
                                getString(R.string.metadata_max_listeners,
                                          info.maxListeners);
                        shoutcastStatus += newLine;
                        shoutcastStatus +=
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastStatus = "";
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup always opens the description at the top; only a recreated
                    // dialog restores a saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog the first time, and runs
                    // onPrepareDialog on every show to copy the fields into views.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        listener)
                .setNegativeButton(android.R.string.cancel,
                        listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause stays visible. Pause shows only when the flag is true and the
     * service is playing this activity's list, so another list playing still leaves the play
     * button shown here.
     */
    private void updatePlayPauseButtons(boolean flag) {
        final boolean playing = flag && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. The request is parked, and after the user
     * confirms, the system write-settings screen opens with request code 50. onActivityResult
     * picks the request up from there.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackType) {

        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        String explanation =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(explanation,
                          new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package: data URI opens the settings page for this
                                          // app's own entry.
                                          intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      }
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          pendingRequestCode = -1;
                                          pendingTrackType = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {

                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingTrackType = -1;
                              }
                          });
    }

    /**
     * Brings the freshly loaded playlist in line with the one the audio service is playing.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Call it after the local playlist field already points at newPlaylist, as both receiver
        // paths do.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this exact list object, its index needs no mapping.
                if (!servicePlaylist.equals(playlist)) {
                    // A service list describing different tracks is left alone, and newPlaylist is
                    // not handed to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the item
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. Example: the service plays item X at index
                    // 4, and the new list holds X at 2, so the new index is 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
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
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows can draw it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which makes newPlaylist its first.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. Otherwise it shows the message in the shared toast, creating
     * that toast on first use.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                                       "",
                                       Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means "derive it": the primary colour of the toolbar theme becomes
     * themeColor. If no toolbar theme is set, themeColor keeps its previous value. Any other
     * argument is used as given. The result then tints the play, pause and stop icons and colours
     * the title and time text.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this,
                                               R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                                                   themeId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        tintColor = this.themeColor;

        int themeId = ThemeUtils.getThemeResId(this,
                                           R.attr.toolbar_theme);
        if (themeId != 0) {
            // The tint starts as themeColor and becomes the theme's accent colour when a toolbar
            // theme exists, with themeColor passed along as well.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
                                               themeId),
                                             this.themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor,
                                     PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows a long toast naming the
     * problem. When every check passes, the item, its folder and the ringtone type go to
     * SetRingtoneService, whose result is broadcast back.
     */
    private void setTrackAsRingtone(final int track,
                                    final int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast toast =
                                Toast.makeText(this,
                                               getString(R.string.unable_to_set_live_stream,
                                                         getRingtoneTypeName(type)),
                                               Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast =
                                Toast.makeText(this,
                                               R.string.unable_to_set_ringtone_on_wifi,
                                               Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent serviceIntent =
                                new Intent(this,
                                           SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM",
                                               audioItem);
                        serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER",
                                               playlist.folder);
                        serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE",
                                               type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                                                 R.string.error_could_not_get_selected_item,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                                             R.string.error_no_playlist,
                                             Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast =
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_no_external_storage,
                                             getRingtoneTypeName(type)),
                                   Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Writes the elapsed-time label, finding the view on first use. Nothing happens if the layout
     * has no time view.
     */
    private void setTimeText(String text) {

        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * A tap on a row plays that track. A negative index such as -1 is ignored.
     */
    @Override
    public final void onItemClick(int track) {

        if (track >= 0) {
            playTrack(track);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the track current in the local list, then sends the service's play action with the
     * index. Nothing is sent if the adapter has no item at that index or the service is not yet
     * connected. An unbound connection is re-bound, and a bound one refreshes the UI at once.
     */
    private void playTrack(int track) {

        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                adapter != null ? adapter.getItem(track) : null;

        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this activity's list before the play intent, so TRACK_INDEX is
                // read against the right list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", track);
                startService(intent);
                // updatePlaybackUi sets the title only while titleText is null, so clearing it
                // here makes the next refresh show the new track's title.
                titleText = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent,
                                playerConnection,
                                BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Records the text in statusText, then shows it in the title view if the layout has one.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(final int type) {

        String typeName;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            typeName = getString(R.string.ringtone);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards. The template's name, shuffle mode, repeat mode and id go through the static
     * shared slot, while the resource ids travel in the intent. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100135.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio100135_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio100135/radio_playlist_5";
        playlistExpander.source =
                Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        // The template goes into the shared slot before startService, so it is in place when the
        // manager handles the intent.
        Radio100135_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio100135_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio100135_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio100135_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio100135_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                        "Radio100135_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter, giving it this activity as its row and menu listener and
     * the row layout. Later calls only swap the playlist. The saved scroll position is then
     * reapplied, and any pending autoplay is consumed under the rules described in
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_radio100135);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean otherPlaylist = false;
            if (autoPlayTrack >= 0) {
                otherPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                otherPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE. The
     * scroll and track state use getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences(
                "com.ixlevan.usakentucky.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Priority order: the saved preference, then the local list's mode, then the service's mode,
     * then SEQUENTIAL. A saved string that is not a ShuffleMode constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and to the service's list object, then persists it.
     * commit() writes synchronously, so the next getPlaylistMode sees the new value. A null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local list gets it as a field. The mode
     * is saved under REPEAT_MODE, and a toast appears only for non-empty messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the index stored by saveListState, or to 0 if none is stored.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex",
                                         0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, where -1 (no row fully visible) becomes 0. When a
     * playlist exists it also stores its playback state name and current index. Called from
     * onPause and before a manual refresh.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                                  listIndex);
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
     * True only when both sides exist and the service's list describes the same tracks as ours.
     * Every broadcast-driven UI update is gated on this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * ask the system.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view. If the menu is not built yet, it records the request
     * in refreshSpinning instead, and onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        refreshSpinning = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view if the item exists and clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service plays our list. Otherwise it fills in the title when
     * titleText is null, shows the position (0:00 when there is none or no current track), starts
     * the one-second poll while playing, and sets the play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        timeText.postDelayed(progressUpdater,
                                             1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through the shared slot, then asks it to write the
     * JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100135.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio100135_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                        "Radio100135_playlist.json");
        Radio100135_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each menu entry carries the track index as its item id and the action as its group id: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
     * Invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem trackItem = playlist.getItem(track);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6,
                        track,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone radio, matching the refusal
            // in setTrackAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1,
                        track,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        track,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                        track,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        track,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100135_activity_title);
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
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. resultCode is not consulted;
     * canWriteSettings re-reads the actual grant. When the grant is present and a request is
     * parked, requestTrackSetting resumes it, and that method then handles the storage permission.
     * Without the grant, the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite;
            canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackType != -1) {
                        requestTrackSetting(pendingRequestCode, pendingTrackType);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as intents. Previous and next go to the service only when it plays our list,
     * and otherwise move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // Play resumes at the local current index, and track 0 is used when there is
                    // no playlist.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                                    track);
                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                                    3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With nothing of ours playing, stepping only moves the highlighted track, and
                // playback starts later from the play button.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                                                 R.string.error_no_playlist,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                                                 R.string.error_no_playlist,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, and any
                // mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the mode
                // is treated as OFF, so a tap selects ONE_TRACK, which setRepeatMode still saves
                // and passes to the service.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id holds the track index and the group id selects the action. An id of -1 and any
     * unknown group go to the base class. Every known group reports the event as handled even when
     * its guard blocked the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        int track = item.getItemId();

        if (track != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // The write-settings grant is checked first, and requestTrackSetting then
                    // checks storage permission. Either step may pause the flow behind a dialog.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestTrackSetting(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestTrackSetting(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestTrackSetting(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    // Shares buildNowPlayingText for the chosen track through ACTION_SEND, or
                    // toasts an error when the playlist or item is missing.
                    if (shareAllowed) {
                        Intent intent = null;
                        int errorResId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // Falls back to "listening to" plus the accent colour's name when
                                // the built text is empty.
                                if (shareText.length() == 0) {
                                    String which = ColorUtils.getColorName(this,
                                                                               accentColor);
                                    shareText = getString(R.string.listening_to,
                                                          which);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorResId =
                                        R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (intent == null) {
                            if (errorResId != 0) {
                                Toast toast = Toast.makeText(this,
                                                             errorResId,
                                                             Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Only records the track and opens progress dialog 3; onPrepareDialog starts the
                // actual lookup.
                case 6: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Queues a download without autoplay. Live streams and non-downloadable items are
                // skipped.
                case 12: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                                        audioItem.uri);
                                        intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY",
                                                        false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {

                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Download, then play. A play intent for this track and list is wrapped in a
                // PendingIntent that the cache service fires when the download is done. Each
                // PendingIntent gets its own request code from IdGenerator.next(), so the nested
                // playlist-reload intent and the play intent never replace each other.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    PendingIntent autoPlayIntent = null;
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist =
                                            playlist;
                                    String trackTitle =
                                            audioItem.title;
                                    Intent intent =
                                            new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                                                    track);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                                                    3);
                                    if (currentPlaylist != null) {
                                        intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                    }
                                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio100135_PlaylistManager.getPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        intent.putExtra("com.ixlevan.usakentucky.extra.TITLE",
                                                        trackTitle);
                                    }
                                    // The play intent also carries a PendingIntent that reloads
                                    // this screen's playlist file, along with the manager's prefix
                                    // and the list id.
                                    Intent loadIntent =
                                            Radio100135_PlaylistManager.createLoadIntent(this,
                                                                          "Radio100135_playlist.json");
                                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this,
                                                                             IdGenerator
                                                                                     .next(),
                                                                             loadIntent,
                                                                             0));
                                    autoPlayIntent = PendingIntent.getService(
                                            this,
                                            requestCode,
                                            intent,
                                            0);
                                    if (autoPlayIntent != null) {
                                        if (audioCacheService == null) {
                                            intent = new Intent(
                                                    "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                                            audioItem.uri);
                                            intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY",
                                                            true);
                                            intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT",
                                                            autoPlayIntent);
                                            startService(intent);
                                        } else {
                                            audioCacheService.startDownload(audioItem.uri,
                                                                false,
                                                                true,
                                                                autoPlayIntent);
                                        }
                                        getEventPrefix();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast toast =
                                                Toast.makeText(this,
                                                               R.string.error_unable_to_start_audio_service,
                                                               Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both just play the track.
                case 14:
                case 15: {
                    playTrack(track);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                // Pause acts only when the service plays our list and the chosen track is the
                // current one. Otherwise the request is ignored but still counted as handled.
                case 16: {
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Same guard as pause, but sends the stop action.
                case 17: {
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Resets the stored download progress for the track to 0 bytes. If that track is
                // the one playing, playback stops first, and the rows redraw only when something
                // changed.
                case 18: {
                    if (audioService != null &&
                            playlist != null) {
                        boolean refreshed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(
                                        playlist.getUri(track),
                                        0);
                            }

                            refreshed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgressBytes(
                                    playlist.getUri(track),
                                    0);
                            refreshed = true;
                        }
                        if (refreshed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Removes the track's cached file, directly when the cache service is connected
                // and by intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                                audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Unknown groups return the base result at once, skipping the handled flag.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled =
                    super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The order matters here. The controls stub must be inflated before the buttons are looked up,
     * and the RecyclerView and layout manager must exist before refreshPlaylistAdapter runs
     * further down.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100135_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // Records that a lookup was running before recreation; together with showingTrackInfo it
        // selects a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            // Restores the last title text into the view, since that view is recreated empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // The launch extras are read only on a fresh start, so recreation never repeats an
        // autoplay. Example: a fresh launch without "fromNotification" sets autoPlayPending and
        // starts track 0 once the service and list are both ready, while a launch from the
        // notification leaves playback as it is.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is idle, an expandable list is loaded from its saved file (falling back
        // to expansion when none loads), and a fixed list is built here directly from the four
        // resource arrays and shown at once.
        if (!Radio100135_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100135_track_types, R.array.Radio100135_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours; while the info dialog or a lookup is being restored the
                // max age is 0 instead.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100135/radio_playlist_5";
                expander = expander.addTracks(this,
                                                                  R.array
                                                                          .Radio100135_track_files,
                                                                  R.array
                                                                          .Radio100135_track_titles,
                                                                  R.array
                                                                          .Radio100135_track_descriptions,
                                                                  R.array
                                                                          .Radio100135_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the list. Expandability
            // is recomputed only on a fresh start; otherwise the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                                R.array.Radio100135_track_types,
                                                                R.array.Radio100135_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio100135_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. Dialog 2 shows track info, dialog 3 shows lookup progress, and any other id
     * goes to the base class. Each is built once per id and reused, so content is filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
            // dialog.
            case 2: {
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info,
                                         null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(
                        R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            // Cancelling the progress dialog cancels the running lookup and discards the dialog.
            // With no task recorded, the cancel only closes it.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return (dialog);
    }

    /**
     * The share item is forced onto the toolbar. The refresh item is kept only when needsRefresh
     * is set, and a spinner requested before the menu existed starts now. The final base call
     * receives the inflater and `false`.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,
                         menu);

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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater,
                                          menu,
                                          false));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels any lookup and drops the service reference. Unbinding and receiver cleanup already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that leave `handled` false, such as the shuffle entries and
     * the repeat entries with no playlist, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // Share text comes from the service's now-playing line plus a shareable URI, else
                // from the local current item, else from the colour-name fallback. The service's
                // text is skipped when it equals the no-track string.
                String shareText = "";
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                              title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    String which = ColorUtils.getColorName(this, accentColor);
                    shareText = getString(R.string.listening_to, which);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // This entry always answers with the "no current track" toast.
            case R.id.goto_current_track: {

                Toast toast = Toast.makeText(this,
                                             R.string.no_current_track,
                                             Toast.LENGTH_LONG);
                toast.show();
                handled = true;

                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                    handled = true;
                }
                break;
            }
            // The scroll position is saved before expanding, so the rebuilt list reopens at the
            // same row.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the scroll position and track state each time the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 copies the stored fields into its views. Dialog 3 starts the lookup suited to the
     * pending track: a stream query for live streams, an asset read for bundled files, and a
     * remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                            ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, status, description) shows its heading, rule
                // and text only when its field is non-empty, and otherwise hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the network query and shows
                    // empty info straight away.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask.Listener ui = new StreamInfoTask.Listener() {

                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                Radio100135.this.showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(ui);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem,
                                      TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    TrackInfoCallback ui = new TrackInfoLoadCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(ui);
                        pendingTask = assetTask;
                        try {
                            // Bundled tracks live under the playlist folder. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3". A failed open clears the
                            // pending state and replaces the progress dialog with a toast.
                            String filename = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_open_track_for_metadata,
                                                            audioItem.uri));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(ui);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending track to look up, so the progress dialog is removed and a toast
                // explains it.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.unable_to_get_track_for_metadata));
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from the ringtone flow. A grant completes the parked request, and a denial
     * or empty result drops it silently. The parked fields are cleared after every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1: {
                            setTrackAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                            break;
                        }
                        case 2: {
                            setTrackAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        }
                        case 3: {
                            setTrackAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * On return to an expandable screen, the ad refreshes and the manager's last status decides
     * the next step. EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistManagerStatus = Radio100135_PlaylistManager.readStatus(this);

            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {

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
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and lookup state so onCreate can restore it. The scroll offset is read from the
     * open dialog only while it is showing; otherwise the key is absent and the restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo",
                                   pendingTrack);
        }
        outState.putString("LastBad7Html",
                           lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                            showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                                trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                           trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                           trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                           trackInfoArtist);
        outState.putString("TrackInfoYear",
                           trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                           trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                           trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                            refreshSpinning);
        outState.putBoolean("NeedRefreshAction",
                            needsRefresh);
        outState.putBoolean("PlaylistIsExpandable",
                            playlistExpandable);
        outState.putString("StatusText",
                           statusText);
    }

    /**
     * Binds the player with its START action and player type 3 unless a bind exists or is pending.
     * Then it registers the audio, ringtone and playlist receivers on the local broadcast manager
     * and refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                            3);
            bindService(intent,
                        playerConnection,
                        BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a repeated onStart never
        // registers it twice; onStop unregisters it and nulls the field.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                                               intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                                               intentFilter);
            }
        }

        IntentFilter pmIntentFilter;
        if (playlistReceiver == null) {
            pmIntentFilter =
                    new IntentFilter("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmIntentFilter.addAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmIntentFilter.addAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmIntentFilter.addAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmIntentFilter.addAction("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.ERROR");
            pmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                                               pmIntentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds the player, unregisters all three receivers and forgets the cached
     * title and seek views. The spinner is collapsed last.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio100135_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleText = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch was picked. Any other value colours the controls bar, and the toolbar
     * theme value always goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchSelection, int toolbarTheme) {
        if (swatchSelection != -1) {
            toolbarColor = swatchSelection;
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarTheme);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls. It ignores every broadcast while the service
     * plays a list other than ours.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws for
                // anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking, and
                    // resets the progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (timeText != null) {
                                progressBlinker.stop();

                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            if (timeText != null) {
                                progressBlinker.stop();

                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Stopping blanks the title unless it already reads the no-track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (timeText != null) {
                                progressBlinker.stop();

                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so their play-state markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string. A non-empty text is blanked
                // while the service is stopped, unless the title already reads no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the local
     * one, a missing saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useExistingPlaylist;
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the old local list.
                useExistingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // A loaded list always starts with repeat OFF and the saved or effective shuffle
                // mode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode =
                        getPlaylistMode();
                Playlist customizableDownloadableList =
                        Radio100135_PlaylistManager.getSharedPlaylist();
                if (customizableDownloadableList != null) {
                    playlist = customizableDownloadableList;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is written back straight away, through the same shared slot
                    // and save action as onStop.
                    savePlaylist();

                    if (useExistingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useExistingPlaylist;
                useExistingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode =
                        getPlaylistMode();
                Playlist customizableDownloadableList = Radio100135_PlaylistManager.getSharedPlaylist();
                if (customizableDownloadableList != null) {
                    playlist = customizableDownloadableList;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();

                    if (useExistingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ixlevan.usakentucky.Radio100135.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String statusName =
                        intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist track with the files on disk, the network state
     * and the service's playback. owner must be assigned before execute, since doInBackground
     * dereferences it. The result reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100135 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean isChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {

                boolean useDownloadedFiles =
                        NetworkState.isStorageAvailable();
                boolean useDownloadCache =
                        NetworkState.isAvailable();

                if (owner.audioService != null) {
                    boolean usePlaylistFromService =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = usePlaylistFromService
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            // Compared against AudioItem.empty() when the service plays another
                            // list, which lets the current-track branches below apply only to the
                            // service's own list.
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (owner.audioCacheService.hasEntry(uriString)) {
                                boolean hasUpdated = false;
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uriString);
                                // An entry flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag.
                                if (cacheItem.downloaded) {

                                    boolean useCachedFiles = false;
                                    if (useDownloadedFiles) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getCachedFilePath(
                                                    cacheItem.fileName));
                                            useCachedFiles = file.exists();
                                        }
                                    }
                                    if (!useCachedFiles) {
                                        owner.audioCacheService.setDownloaded(uriString, false);
                                        hasUpdated = true;
                                    }
                                } else {
                                    // An entry not flagged but in the DOWNLOADED state gets the
                                    // flag back if its file exists; otherwise it falls back to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean useCachedFiles = false;
                                        if (useDownloadedFiles) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(owner.audioCacheService.getCachedFilePath(
                                                        cacheItem.fileName));
                                                useCachedFiles = file.exists();
                                            }
                                        }
                                        if (useCachedFiles) {
                                            owner.audioCacheService.setDownloaded(uriString, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uriString,
                                                                             CacheItem.CacheState.NONE);
                                        }
                                        hasUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With a network available, queued downloadable tracks that are
                                // not live streams start downloading.
                                if (useDownloadCache && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            owner.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState ==
                                            CacheItem.CacheState.STREAMING) {

                                        // A PLAYING or STREAMING mark left on any track other than
                                        // the service's current one becomes STOPPED.
                                        if (!usePlaylistFromService || !isCurrentTrack) {
                                            owner.audioCacheService.setStatus(uriString,
                                                                CacheItem.CacheState.STOPPED);
                                            hasUpdated = true;
                                        }
                                    }
                                }
                                isChanged = hasUpdated ? true : isChanged;
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (usePlaylistFromService &&
                                    isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uriString,
                                                            CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uriString,
                                                            CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uriString,
                                                        CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, and no status is tied to
                    // playback.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;

                            if (owner.audioCacheService.hasEntry(uriString)) {
                                boolean hasUpdated = false;
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.downloaded) {

                                    boolean useCachedFiles = false;
                                    if (useDownloadedFiles) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getCachedFilePath(
                                                    cacheItem.fileName));
                                            useCachedFiles = file.exists();
                                        }
                                    }
                                    if (!useCachedFiles) {
                                        owner.audioCacheService.setDownloaded(uriString, false);
                                        hasUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean useCachedFiles = false;
                                        if (useDownloadedFiles) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(owner.audioCacheService.getCachedFilePath(
                                                        cacheItem.fileName));
                                                useCachedFiles = file.exists();
                                            }
                                        }
                                        if (useCachedFiles) {
                                            owner.audioCacheService.setDownloaded(uriString, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uriString,
                                                                             CacheItem.CacheState.NONE);
                                        }
                                        hasUpdated = true;
                                    }
                                }
                                isChanged = hasUpdated ? true : isChanged;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return isChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the rows only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
