/*
 * Shows one radio station list and drives playback through a bound AudioService. The list is
 * either built straight from the Radio100145 string-array resources or, when those resources mark
 * it expandable, loaded and expanded by the Radio100145_PlaylistManager service, with the result
 * coming back as local broadcasts to PlaylistManagerReceiver. Play, pause, stop and skip go to
 * AudioService as started-service intents, and its state, position and now-playing text return
 * through AudioServiceReceiver, which updates the control panel. Each row's context menu offers
 * track info (fetched by async tasks into a managed dialog), sharing, ringtone, notification and
 * alarm setting behind permission flows, and cache download actions. onStart binds the service and
 * registers the receivers, and onStop undoes both and saves the playlist file.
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
 * The adapter built in refreshPlaylistView receives this activity several times, so row taps
 * arrive in onItemClick and row long-presses arrive in onCreateItemContextMenu, while the control
 * buttons wired in onCreate arrive in onClick.
 */
public class Radio100145 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one tracker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key on each call.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * -1 means not yet set; onCreate fills it from ColorUtils.getAccentColor only while it still
     * holds -1, and both share paths pass it to ColorUtils.getColorName when building their
     * fallback text.
     */
    int appNameId = -1;

    @Override
    protected void setContentView() {
        // The layout must contain the R.id.recycler view, because onCreate calls setHasFixedSize
        // on it without a null check, and the R.id.music_controls stub that receives the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
     * Reads the class names from the activity_000_classes string-array resource on every call;
     * nothing is cached.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(
                R.array.activity_000_classes);
        return classNames;
	}

    /**
     * Builds the text for sharing a playlist row. With a title it appends the non-empty artist,
     * album and year in that order inside parentheses, separated by ", ". Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable URI is then appended
     * after a space. Without a title the URI alone is used. A null item leaves the text empty. The
     * result is always passed through the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three parts is non-empty;
                // with none of them the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum)
                            nowPlaying += ", " + album;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    } else if (haveYear)
                        nowPlaying += year;
                    nowPlaying += ")";
                } else
                    nowPlaying = title;

                // The URI is added only when hasShareableUri allows it, and it is separated by a
                // space only when some text precedes it.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        // Even an empty nowPlaying is wrapped here, so the caller receives the formatted
        // listening_to string rather than the raw text.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The last text given to setTrackTitle. It is written even when the title view is missing, is
     * saved under "StatusText" and restored in onCreate, and AudioServiceReceiver compares it with
     * the no_track string.
     */
    private String statusText;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate must have run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the content of the track info dialog. fetchTrackInfo or the asset-error fallback fills
     * it, onPrepareDialog reads it into the views, and onSaveInstanceState and onCreate carry it
     * across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. A non-null value saved in the instance state makes
     * onCreate pass a max age of 0 when it loads the playlist file.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Restored from the "LastBad7Html" key and compared by differsFromLastHtml. A live-stream URI
     * equal to it makes onPrepareDialog skip the stream lookup and show empty info. The volatile
     * keyword makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * A swatch of -1 keeps the previous swatchColor and panel background. The accent goes to
     * applyThemeColor, which treats -1 as a request to use the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout panel = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (panel != null)
                panel.setBackgroundColor(swatchColor);
        }
        applyThemeColor(accent);
    }

    /**
     * A ringtone request kept across the permission dialog, the system settings screen and the
     * permission callback. -1 means none, and every exit path of the flows resets both fields
     * together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts a ringtone, notification or alarm request. With WRITE_EXTERNAL_STORAGE granted it
     * dispatches at once; otherwise it asks for the permission, showing a rationale dialog first
     * when the system says one is due. The request type is used as the permission request code, so
     * onRequestPermissionsResult switches on the same REQUEST_PERMISSION_SERVICE_* constants and
     * reads pendingTrackIndex.
     */
    private void startRingtoneFlow(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Maps request codes to ringtone types: 1→1, 2→2 and 3→4 for the alarm. Any other type
            // falls through without starting anything, but the pending fields are still cleared
            // below.
            switch (type) {
                case REQUEST_PERMISSION_SERVICE_RINGTONE:
                    startSetRingtoneService(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SERVICE_NOTIFICATION:
                    startSetRingtoneService(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SERVICE_ALARM:
                    startSetRingtoneService(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            // No permission callback will follow a direct dispatch, so the pending request is
            // cleared here.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses pendingRingtoneType, which was set to type above, as
                // the request code, so the callback is the same as when the permission is
                // requested directly.
                String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(message,
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog,
                                          int which) {
                          switch (which) {
                              // After the user answers the system prompt,
                              // onRequestPermissionsResult resumes the request with
                              // pendingTrackIndex.
                              case DialogInterface.BUTTON_POSITIVE:
                                  // Request the permission. After the user
                                  // responds the callback will be called and
                                  // we can resume from there.
                                  ActivityCompat.requestPermissions(
                                          Radio100145.this,
                                          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          pendingRingtoneType);
                                  break;
                              // The Cancel button and any other button value drop the pending
                              // request, just as a back press or an outside touch does in the
                              // cancel listener.
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRingtoneType = -1;
                          pendingTrackIndex = -1;
                      }
                  }
                );
            } else { // Prompt the user.
                // No rationale is due, so the system prompt is shown directly with type as the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load Radio100145_playlist.json, passing the age limit
     * as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver turns the second one into expandPlaylist. onCreate
     * passes 0 while track info is shown or pending, and 86,400,000 ms (24 hours) otherwise;
     * onRestart always passes 24 hours.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.ixlevan.usakentucky.Radio100145.PlaylistManager.action.LOAD",
                null, this, Radio100145_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100145_playlist.json");
        intent.putExtra(
          "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives the StreamInfoTask result for a live stream. The task and item are cleared at once,
     * so a later onSaveInstanceState stores no pending fetch. The dialog work is posted to the
     * handler, which removes the progress dialog, fills the track fields and shows the track info
     * dialog. Artist, album and year are always cleared because stream info has no such fields.
     */
    void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        // The handler was created with the activity, so the posted runnable runs on the thread
        // that owns the dialogs.
        Handler handler = this.handler;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by identity; onPrepareDialog passes this same
                    // value when the stream URI matches lastBadHtml, so that case shows only the
                    // item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // Example: the item title "Station" and the song "Artist - Song" give
                        // "Station", two line separators, then "Artist - Song". An empty song
                        // title leaves just the item title.
                        if (description.length() > 0)
                            trackTitle = item.title + newline + newline +
                                    description;
                        else
                            trackTitle = item.title;
                        // A nonzero status counts as online. The block has five lines: status,
                        // current and unique listeners, peak, maximum, and bitrate, and only the
                        // bitrate line has no trailing separator.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline;
                        shoutcast += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                newline;
                        shoutcast += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                newline;
                        shoutcast += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else
                        trackTitle = item.title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // trackInfoScrollY is reset so the new dialog opens at the top.
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which; the cancel listener
     * covers a back press or an outside touch, which press neither button.
     */
    private void showPermissionDialog(String message,
                DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * Shows Pause and hides Play only when isPlaying is true and the service holds this playlist;
     * every other case shows Play and hides Pause. Both buttons are looked up once and then cached
     * in their fields.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingPlaylist = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * A null URI counts as not differing, so onPrepareDialog sends a live stream with no URI down
     * the empty-info path instead of starting a lookup.
     */
    private boolean differsFromLastHtml(String html) {
        if (html != null)
            return !html.equals(this.lastBadHtml);
        return false;
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configRetained;

    /**
     * Cached control views, looked up on first use. onStop and playTrack null trackTitleView,
     * which makes the next updatePlaybackUi reload the title from the service, and onStop also
     * nulls seekBar.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int swatchColor;

    /**
     * These double as permission request codes and as pendingRingtoneType values; 50 is the
     * request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_SERVICE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SERVICE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SERVICE_ALARM = 3;
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Sent to SetRingtoneService as the RINGTONE_TYPE extra; getRingtoneTypeLabel accepts only
     * these three values and throws for any other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
     * hands its playlist or a play request to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * IDs for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean flag = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady records a spinner request that arrived before the menu existed, and
     * onCreateOptionsMenu starts the spinner then. Both survive recreation through the saved
     * state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Null while the menu is not yet built or when the refresh item was removed; the spinner
     * methods then only update startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

	/**
	 * Null until onCreate builds the playlist or a manager broadcast delivers one. It is replaced
	 * by PLAYLIST_LOADED and PLAYLIST_EXPANDED, and on service connection by the service's own
	 * instance when isSameAs matches.
	 */
	private Playlist playlist;

    /**
     * Whether the track-type and track-file arrays describe a playlist the manager must expand; it
     * controls file loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Service connection or
     * refreshPlaylistView consumes it once to start track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * True while the track info dialog is meant to be showing. The dialog's OK and cancel
     * listeners clear it, and onCreate passes a max age of 0 to the file load when it was set.
     */
    boolean showingTrackInfo;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * Placeholders until applyThemeColor, called at the end of onCreate and from
     * onToolbarSwatchReady, replaces both.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Null until onServiceConnected and set back to null in onDestroy; many handlers do nothing
     * while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued, so onStart does not bind a second time while a bind from onStart
     * or playTrack is still pending; onStop clears it only when it unbinds.
     */
    private boolean serviceBindRequested = false;

    /**
     * On connection this updates the controls, starts the blink when the service is paused on this
     * playlist, and reconciles playlists. A non-empty service playlist that isSameAs this one
     * replaces the activity's instance, so both sides share one object; an empty or missing one
     * receives this playlist. Any pending auto-play then runs once.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder only carries a reference to the service; the instance is taken
                    // from serviceReference.
                    audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist audioPlaylist =
                                audioService.getPlaylist();
                        // A non-empty service playlist that is a different playlist is left in
                        // place; this screen's playlist is handed over only when a track is
                        // played.
                        if (audioPlaylist != null && audioPlaylist.size() != 0) {
                            if (playlist.isSameAs(audioPlaylist)) {
                                playlist = audioPlaylist;
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(audioPlaylist);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                        }
                        // mayPlay is true when the service is stopped, or paused on another
                        // playlist. Example: paused on this same playlist gives false, so
                        // reopening the screen does not restart the paused track.
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                        // An explicit AutoPlayTrack index wins over autoPlayOnStart; both are
                        // cleared, so auto-play is tried at most once per launch whether or not it
                        // played.
                        if (autoPlayTrackIndex >= 0) {
                            if (mayPlay)
                                playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            autoPlayOnStart = false;
                        } else if (autoPlayOnStart) {
                            if (mayPlay)
                                playTrack(0);
                            autoPlayOnStart = false;
                        }
                    }
                }

                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    serviceBound = false;
                }
            };

    /**
     * Set when cacheServiceConnection connects. Several context actions start AudioCacheService
     * with an intent when it is still null instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The cache file is selected before the preload, so the preload applies to the
                    // selected cache.
                    audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.preloadCache("Radio100145_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    // pendingCallback is dropped with the connection, together with the bound
                    // flag.
                    pendingCallback = null;
                }
            };

    private CacheBinding pendingCallback;

    /**
     * Formats a position in milliseconds through TimeFormatter; the callers substitute "0:00" for
     * -1 before or instead of calling it.
     */
    private static String timeText(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Writing system settings needs an explicit grant only from API 23 (Android M) on; older
     * versions report it as allowed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        return true;
    }

    /**
     * A null telephony manager counts as having telephony. Only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone menu entry and refuses the ringtone type in
     * startSetRingtoneService.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state string with MEDIA_MOUNTED, so read-only and missing storage both
     * count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then offers to open the system write-settings screen for this package.
     * The return lands in onActivityResult with code 50, which resumes through startRingtoneFlow
     * when writing is now allowed.
     */
    private void startSettingsPermissionFlow(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
           new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission.  After the user responds
                            // the callback will be called and we can resume
                            // from there
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.ixlevan.usakentucky");
                            intent.setData(uri);
                            // The result is handled in onActivityResult, which checks
                            // canWriteSystemSettings again rather than the result code.
                            startActivityForResult(intent,
                                    REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony when the type is a ringtone. Each failure shows its own toast and
     * starts nothing. On success SetRingtoneService receives the item, the playlist folder and the
     * type. An index rejected by isValidIndex, such as a cleared -1, gives
     * error_could_not_get_selected_item.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null);
                if (item != null) {
                    // The live-stream toast is built with getRingtoneTypeLabel, which throws for a
                    // type other than the three RINGTONE_TYPE constants.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type is refused.
                    if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the shuffle mode in this order: the saved PLAYLIST_MODE preference, the activity
     * playlist's mode, the service's mode, then SEQUENTIAL. The stored string must be a
     * ShuffleMode constant name, as setPlaylistMode writes it, because valueOf throws on any other
     * value.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getSettingsPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The settings file holds PLAYLIST_MODE and REPEAT_MODE, and is separate from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores it with a synchronous commit and shows the text as a toast when it
     * is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String stringToDisplay) {
        Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.shuffleMode = mode;

        // The local is reused for the service's playlist so the same null check covers it.
        playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
            playlist.shuffleMode = mode;

        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (stringToDisplay != null && stringToDisplay.length() > 0)
            showStatusToast(stringToDisplay);
    }

    /**
     * Maps a RINGTONE_TYPE constant to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int id = -1;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Starts a refresh: builds a playlist with name, modes and id but no tracks, hands it to the
     * manager, and asks the manager to expand it from the track resource arrays and save it to
     * Radio100145_playlist.json. The spinner started here is stopped by PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usakentucky.Radio100145.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100145_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Radio100145/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, the same id onCreate gives the playlist it builds
        // directly.
        expander.id = getClass().getName();
        Playlist playlist = expander.build();

        // The intent carries only resource ids and the file name, so the playlist reaches the
        // manager through this static setter, called before the service is started.
        Radio100145_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100145_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100145_track_titles);
        intent.putExtra(
                "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100145_track_descriptions);
        intent.putExtra(
                "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100145_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100145_playlist.json");
        intent.putExtra(
                "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Scrolls to the "listIndex" that savePlaylistState stored, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. It repeats the auto-play step from onServiceConnected for the case where
     * the playlist arrives after the service has already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio100145);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // see if we have to play the first track when we start again
        if (playlist != null && audioService != null) {
            // Same rule as at connection time: play only when the service is stopped, or paused on
            // another playlist.
            if (autoPlayTrackIndex >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist. A paused session of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // autoPlayOnStart is cleared whenever both the playlist and the service exist, even
            // when the explicit-index branch ran or no track played.
            autoPlayOnStart = false;
        }
    }

    /**
     * Marks the track current, then plays it only when the adapter has an item at that index and
     * the service is connected. The playlist is handed to the service before the play intent so
     * TRACK_INDEX refers to it. trackTitleView is nulled so updatePlaybackUi reloads the title.
     * When not yet bound it binds with the same intent and returns, leaving the UI update to
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state and current index, using a synchronous commit. It does nothing
     * while the layout manager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True only when the service is connected and its playlist isSameAs this one; most control
     * updates and the whole AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * A color of -1 takes the primary color of the toolbar theme. When that theme attribute is
     * missing, textColor keeps its previous value. The accent is derived from the theme and
     * textColor. The play, pause and stop icons are tinted and the title and time texts colored
     * with textColor, not with the accent.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeAttr =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themeStyleResId =
                    ThemeUtils.getThemedContext(this, themeAttr);
                this.textColor = ThemeUtils.getPrimaryColor(themeStyleResId);
            }
        } else {
            this.textColor = color;
        }

        accentColor = textColor;
        int themeAttr =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context themeStyleResId =
                    ThemeUtils.getThemedContext(this, themeAttr);
            accentColor =
                    ThemeUtils.getAccentColor(themeStyleResId, textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Null or empty text shows nothing. One Toast instance is created on first use and reused,
     * each call setting its text and showing it again.
     */
    private void showStatusToast(String status) {
        if (status != null && status.length() > 0) {
            if (this.statusToast == null)
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.statusToast != null) {
                this.statusToast.setText(status);
                this.statusToast.show();
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected relies on. Track info is added only when the row has an item, and the
     * ringtone entry also needs telephony. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Only the write-settings request is handled here. When writing is now allowed and a request
     * is pending, it resumes through startRingtoneFlow, which then checks the storage permission;
     * otherwise the pending request is dropped. super is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        startRingtoneFlow(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 when there is no
     * playlist. Pause and stop need a connected service. Previous and next go through the service
     * when it plays this playlist and otherwise only move the local index. The shuffle indicator
     * toggles between two modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        // Handle button clicks.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                            PLAYER_TYPE_RADIO);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on another playlist or idle, only the highlighted index moves
                // and the list is redrawn; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including one read from preferences, switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode counts as OFF, so the first press asks for ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null ?
                        playlist.repeatMode :
                        Playlist.RepeatMode.OFF);
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID holds the index of the selected audio item in the
        // playlist; the group ID selects the action.
        int index = item.getItemId();
        // An item id of -1 carries no row and goes straight to super. For the groups listed below
        // true is returned even when the action did nothing, such as a disabled feature or a
        // missing playlist.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm entries first need write-settings access;
                // without it the settings flow runs, and its result later continues into the
                // storage-permission flow.
                case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            startRingtoneFlow(REQUEST_PERMISSION_SERVICE_RINGTONE, index);
                        } else {
                            startSettingsPermissionFlow(REQUEST_PERMISSION_SERVICE_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                                startRingtoneFlow(REQUEST_PERMISSION_SERVICE_NOTIFICATION, index);
                            } else {
                            startSettingsPermissionFlow(REQUEST_PERMISSION_SERVICE_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            startRingtoneFlow(REQUEST_PERMISSION_SERVICE_ALARM, index);
                        } else {
                            startSettingsPermissionFlow(REQUEST_PERMISSION_SERVICE_ALARM, index);
                        }
                    }
                    break;
                // Shares the row as plain text through ACTION_SEND, falling back to the appNameId
                // text when the formatted string is empty.
                case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled) {
                        Intent intent = null;
                        String nowPlaying = "";
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ColorUtils.getColorName(this, appNameId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog, which runs
                // before each show of a managed dialog, starts the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Play and resume both start the row from its beginning through playTrack.
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_RESUME:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when this row is the current track of the playlist the service
                // holds; otherwise nothing is sent.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When this row is the current track in the service, playback stops and its cached
                // progress is reset to 0 bytes. For any other row only the progress is reset, and
                // only when the cache service is bound. The list is redrawn only when a reset
                // happened.
                case CONTEXT_MENU_GROUP_REWIND:
                    boolean didSetProgress = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                String url = playlist.getUri(index);
                                audioCacheService.setProgressBytes(url, 0);
                            }
                            didSetProgress = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setProgressBytes(url, 0);
                            didSetProgress = true;
                        }
                        if (didSetProgress) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Only downloadable, non-live items are fetched. Without a bound cache service the
                // download is started by intent with AUTOPLAY false; otherwise the service is
                // called directly.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                String url = audioItem.uri;
                                audioCacheService.download(url);
                            }
                        }
                    }
                    break;
                // Downloads the item, then plays it. The play request is a PendingIntent to
                // AudioService carrying the index, player type, playlist id, manager action prefix
                // and title, plus a nested PendingIntent that reloads Radio100145_playlist.json.
                // Without a bound cache service it goes in the download intent's AUTOPLAY_INTENT
                // extra; otherwise it is passed to startDownload.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // one made for an earlier row is not reused in place of this one.
                            int autoPlayRequestCode = IdGenerator.next();
                            // Play pending item at this index in the playlist
                            // after the download has completed
                            Playlist aPlaylist = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.ixlevan.usakentucky.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoPlayIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                                    PLAYER_TYPE_RADIO);
                            if (aPlaylist != null)
                                autoPlayIntent.putExtra(
                                        "com.ixlevan.usakentucky.extra.PLAYLIST_ID",
                                        aPlaylist.id);
                            autoPlayIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100145_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoPlayIntent.putExtra(
                                        "com.ixlevan.usakentucky.extra.TITLE", title);
                            // The reload intent is wrapped in its own PendingIntent with another
                            // fresh request code.
                            Intent afterLoadIntent =
                                    Radio100145_PlaylistManager.createLoadIntent(this,
                                            "Radio100145_playlist.json");
                            autoPlayIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                     PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            afterLoadIntent, 0));
                            PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this,
                                        autoPlayRequestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                Intent intent = null;
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                            "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(intent);
                                } else {
                                    String url = audioItem.uri;
                                    audioCacheService.startDownload(url, false,
                                            true, autoPlayPendingIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Deletes the cached copy, by DELETE intent when the cache service is not bound
                // and by a direct call otherwise.
                case CONTEXT_MENU_GROUP_DELETE_MP3_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                 intent = new Intent(
                                        "com.ixlevan.usakentucky.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                String url = audioItem.uri;
                                audioCacheService.deleteCached(url);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's result; every group handled above returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores the track info and refresh state, reads the
     * auto-play request from the launching intent, and then either builds the playlist from
     * resources, asks the manager to load the saved file, or waits for an expansion already
     * running. It finishes with the stream, ad, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100145_activity_title);
        // The radio_controls layout is inflated into the music_controls stub. With NO_ID the
        // inflated root keeps the id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(android.view.View.GONE);
        }
        // Only play, pause and stop are wired here; the buttons are cached for updatePlayButtons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The list is required; the lines below use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = ColorUtils.getAccentColor(this);

        boolean getTrackInfo = false;
        // A non-null saved item means a track info fetch was in progress; getTrackInfo records
        // that so the file load below uses a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = (trackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText =
                    savedInstanceState.getString("StatusText");
            // The restored status text is written back into the title view and statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                        savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start; a recreated activity uses -1
            // so it does not start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification does not auto-play track 0.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle: an expandable playlist is loaded from its file, which makes
        // the refresh action available, while a fixed one is built from the resource arrays and
        // shown at once. When the manager is busy, the playlist arrives later by broadcast, and
        // only a fresh start recomputes playlistExpandable.
        if (!Radio100145_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio100145_track_types,
                                                R.array.Radio100145_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with track info showing the limit is 0, otherwise 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                long maxAge =
                        (showingTrackInfo || getTrackInfo ? 0 :
                        24 * 60 * 60 * 1000);
                loadPlaylistFile(maxAge);
            } else {
                // The tracks come from four parallel arrays (files, titles, descriptions, types),
                // so an entry's index must match across all four.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Radio100145/radio_playlist_15";
                expander = expander.addTracks(this,
                                R.array.Radio100145_track_files,
                                R.array.Radio100145_track_titles,
                                R.array.Radio100145_track_descriptions,
                                R.array.Radio100145_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Radio100145_track_types,
                                        R.array.Radio100145_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back after recreation; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING stops it.
            if (Radio100145_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks for the toolbar theme color, since no swatch is known yet.
        applyThemeColor(-1);
    }

    /**
     * The view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * Creates each managed dialog once, and removeDialog discards it. The track info dialog keeps
     * its inflated view in trackInfoView, and its OK and cancel both clear showingTrackInfo. The
     * progress dialog is indeterminate, and cancelling it stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info,
                                null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                            R.string.track_info_dialog_title).setView(
                            trackInfoView).setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    showingTrackInfo = false;
                                }
                            }
                        ).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        ).create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With a task running, the task is cancelled, the item dropped and the
                            // dialog removed, so the next showDialog builds it again.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon when enabled, else removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem item = 
                    menu.findItem(R.id.share);
            if (item != null) {
                // For title bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (this.needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the item and service reference; unbinding is done in
     * onStop.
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
     * Share prefers whatever the service is playing, even from another playlist: its now-playing
     * text unless it equals no_track, plus a shareable URI. Without a current service track it
     * formats the playlist's current item, and with neither it uses the appNameId fallback. Items
     * not marked handled, such as the shuffle entries, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String fallback = "";
                    if (audioService != null &&
                                audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null &&
                                title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            fallback = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem =
                                audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri()) {
                            if (fallback.length() > 0)
                                fallback += " ";
                            fallback += audioItem.uri;
                        }
                    } else if (playlist != null &&
                                playlist.getCurrentIndex() != -1) {
                        // Used only when the playlist has a current index other than -1.
                        AudioItem current = playlist.getCurrentItem();
                        fallback = formatNowPlaying(current);
                    }
                    String nowPlaying = fallback;
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to,
                                ColorUtils.getColorName(this, appNameId));
                    }
                    Intent intent =
                            new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                            nowPlaying);
                    startActivity(intent);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat entries count as handled only when a playlist exists.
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
            // The shuffle entries are applied but not marked handled, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Counts as handled even when no service is connected to receive the stop.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The list position is saved before the expansion replaces the playlist, so
            // refreshPlaylistView can restore it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Hands the playlist to the manager through the static setter, then asks it to write
     * Radio100145_playlist.json. It is called from onStop and after each PLAYLIST_LOADED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.ixlevan.usakentucky.Radio100145.PlaylistManager.action.SAVE", null, this,
                Radio100145_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME",
                "Radio100145_playlist.json");
        Radio100145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Runs before each show of a managed dialog. For the progress dialog it starts the fetch that
     * fits the item: a stream lookup for live streams, an asset read for bundled files and a
     * remote read otherwise. For the info dialog it copies the track fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // A null item, as after a restore with no fetch in progress, makes the else
                    // branch remove the dialog.
                    final AudioItem item = this.trackInfoItem;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // A live-stream URI equal to lastBadHtml skips the lookup and goes
                            // straight to fetchTrackInfo with the empty info.
                            if (differsFromLastHtml(item.uri)) {
                                this.trackInfoItem = item;
                                StreamInfoTask.Listener callback =
                                    new StreamInfoTask.Listener() {
                                        @Override
                                        public void onResolved(TrackInfo2 result) {
                                            fetchTrackInfo(item, result);
                                        }
                                    };
                                StreamInfoTask task =
                                        new StreamInfoTask(callback);
                                trackInfoTask = task;
                                task.execute(item.uri);
                            } else {
                                TrackInfo2 info =
                                        TrackInfo2.empty();
                                fetchTrackInfo(item, info);
                            }
                        } else {
                            this.trackInfoItem = item;
                            // The same callback object serves the asset and the remote task.
                            TrackInfoCallback callback = new Radio100145$16(this, item);
                            if (item.isAsset()) {
                                AssetInfoTask task = new AssetInfoTask(callback);
                                trackInfoTask = task;
                                try {
                                    String assetFile = item.uri;
                                    // A non-empty playlist folder is prefixed to the asset path.
                                    // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3";
                                    // a null or empty folder leaves the URI as it is.
                                    String folder = this.playlist != null ? this.playlist.folder : null;
                                    if (folder != null && !"".equals(folder))
                                        assetFile = folder + "/" + assetFile;

                                    // AssetManager.openFd throws an IOException for assets stored
                                    // compressed. That lands in the catch below and shows a
                                    // title-and-description dialog.
                                    AssetFileDescriptor afd =
                                            getAssets().openFd(assetFile);
                                    task.execute(afd);
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    Handler handler = this.handler;
                                    // The progress dialog is still being prepared at this point,
                                    // so its removal and the info dialog are posted to run
                                    // afterwards.
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                String shoutcast = "";
                                                String artist = "";
                                                String album = "";
                                                String year = "";
                                                trackTitle = item.title;
                                                trackShoutcast = shoutcast;
                                                trackArtist = artist;
                                                trackAlbum = album;
                                                trackYear = year;
                                                trackDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                }
                            } else {
                                RemoteInfoTask remoteInfoTask =
                                        new RemoteInfoTask(callback);
                                trackInfoTask = remoteInfoTask;
                                remoteInfoTask.execute(item.uri);
                            }
                        }
                    } else {
                        // Removal is posted because this dialog is still being prepared.
                        Handler handler = this.handler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                break;
            // Fills the views only while showingTrackInfo is set. An empty title shows
            // track_has_no_title; each of the artist, album, year, stream and description sections
            // shows its heading, rule and text only when its field is non-empty, and hides all
            // three otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        CharSequence title = (trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null &&
                            trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null &&
                            trackDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when a description exists, and
                            // the scroll is posted so it runs after the dialog has laid out its
                            // content.
                            final ScrollView scroll =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the service and the playlist, stores it as REPEAT_MODE and shows the
     * text when it is non-empty. PlaylistManagerReceiver gives each loaded or expanded playlist
     * RepeatMode.OFF rather than this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String stringToDisplay) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (stringToDisplay != null && stringToDisplay.length() > 0)
            showStatusToast(stringToDisplay);
    }

    /**
     * The request codes are the REQUEST_PERMISSION_SERVICE_* types set by startRingtoneFlow. A
     * grant starts the service for pendingTrackIndex; a denial or an empty result array does
     * nothing. The pending fields are cleared after every result, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                   String permissions[],
                                   int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SERVICE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RINGTONE_TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_SERVICE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RINGTONE_TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_PERMISSION_SERVICE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RINGTONE_TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: the ad is refreshed and the manager's last status decides the
     * next step. EXPANDED expands again, SAVED reloads the file with the 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100145_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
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

    /**
     * Marks that the activity is being recreated with retained state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item is stored only when non-null, because onCreate treats its presence as a fetch still
     * in progress. The dialog's scroll offset is read only while the dialog is showing; otherwise
     * the last stored trackInfoScrollY is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless bound or already binding, registers
     * the three local receivers that are not yet registered, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action carries the radio player type, and BIND_AUTO_CREATE creates the
            // service when it is not running.
            Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this,
                                            AudioService.class);
            intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                            PLAYER_TYPE_RADIO);
            bindService(intent,
                        audioServiceConnection, BIND_AUTO_CREATE);
        }

        // A null receiver field means unregistered, so a receiver is created and registered only
        // once per start; it is registered with LocalBroadcastManager, so only broadcasts from
        // this process reach it.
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

        // Receives the two SetRingtoneService outcomes.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the five manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // A service already connected, as after a stop and restart, refreshes the controls here.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist file when it is expandable and the manager is not already saving or
     * expanding, cancels the cache sync, unbinds and unregisters. A bind still pending here is
     * left alone and serviceBindRequested stays true, so the next onStart does not bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio100145_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
		}

        // Clearing the cached views forces a fresh lookup and title reload after a restart; with
        // seekBar null the progress updater reposts on the time view instead.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no auto-play request; onCreate sets it only from the AutoPlayTrack extra of a fresh
     * launch.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Feature switches, checked when the context menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareIconEnabled = true;

    /**
     * The receiver fields double as registration flags: onStart registers when null and onStop
     * unregisters and nulls.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The menu item id carries the row position, so the group id alone selects the action and
     * every group id must differ. onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4;
     * onContextItemSelected also handles the playback and cache groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_MP3_FILE = 19;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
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
     * LOADED adopts the manager's playlist, reconciles it with the service, redraws, saves the
     * file and hands it to the service when allowed. NOT_LOADED falls back to expanding from
     * resources. EXPANDED adopts like LOADED, without saving, and stops the spinner. ERROR stops
     * the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The local playlist is declared further down, so playlist here still names the
                // field: the service may take the new list only when it holds none or holds the
                // playlist this screen showed before.
                boolean setPlaylist =
                       (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)));
                // Loaded playlists always start with repeat off and take the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist =
                        Radio100145_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio100145.this.playlist = playlist;
                    Radio100145.this.playlist.repeatMode = repeatMode;
                    Radio100145.this.playlist.shuffleMode = shuffleMode;

                    // Run before the service's playlist is replaced, so it can carry the current
                    // index and playback state over to the new instance.
                    setCurrentPlaylistForService(Radio100145.this.playlist);

                    refreshPlaylistView();

                    // The loaded playlist is written back to the file right away.
                    savePlaylistFile();

                    if (setPlaylist) {
                        audioService.setPlaylist(Radio100145.this.playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    // Same blink rule as at service connection: paused on this playlist makes the
                    // time text blink.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the LOADED branch, compared against the playlist held before this
                // broadcast.
                boolean setPlaylist =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist =
                        Radio100145_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio100145.this.playlist = playlist;
                    Radio100145.this.playlist.repeatMode = repeatMode;
                    Radio100145.this.playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistForService(Radio100145.this.playlist);

                    refreshPlaylistView();
                    if (setPlaylist) {
                        audioService.setPlaylist(Radio100145.this.playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Stops the spinner even when the manager had no playlist to deliver.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100145.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus constant name, because valueOf throws on any
                // other string; a missing extra is ignored.
                String status =
                        intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Cancelled and cleared in onStop.
     */
    private AudioCacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so runnables posted by fetchTrackInfo and onPrepareDialog run on
     * the thread that owns the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the time view up once and caches it; does nothing when the layout has no such view.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks the file
     * at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Brings the cache entries of the playlist's items in line with the files
    // on disk and the playback state of the audio service.
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read the activity's
         * playlist, services and list through it.
         */
        Radio100145 activity;

        /**
         * Cancellation needs no UI work; onPostExecute also skips the redraw when cancelled.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the sync changed some entry and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                                    activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Brings each playlist item's cache entry in line with the files on disk and, when the
         * audio service is connected, with its playback state. The returned flag tells
         * onPostExecute whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateList = false;
            final Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null) {
                // Both checks are made once per run, so a change to storage or network during the
                // loop is not seen.
                boolean isStorageReady = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for the current item when the service plays another
                    // playlist, so no row matches the service's track then.
                    AudioItem currentItem = (samePlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean sameTrack =
                                  item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = 
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is missing, or whose storage is
                                    // unavailable, is cleared.
                                    if (!(isStorageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag becomes downloaded when
                                    // the file exists and falls back to NONE otherwise.
                                    if (isStorageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    updateList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are requested again only when the network is
                                // available and the item is downloadable and not a live stream.
                                if (canDownload &&
                                            cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!samePlaylist || !sameTrack)) {
                                    // A row shown as playing or streaming that is not the
                                    // service's current track is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Example: the service playing a
                            // stream gives STREAMING. A stopped service leaves the entry as it is.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url,
                                        state);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flag and the DOWNLOADED state are
                    // checked against the disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                // A flag still backed by an existing file is left alone.
                                if (cacheItem.downloaded) {
                                    if (isStorageReady && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    // Only entries in the DOWNLOADED state need checking in this
                                    // branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isStorageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service =
                        activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return Boolean.valueOf(updateList);
        }

    }

    /**
     * Hands a freshly loaded playlist to the service without losing its position. When the service
     * already holds a different instance of the same playlist, the current index is carried over;
     * the service's index is kept when it points at the service's current item, and otherwise the
     * new list is searched for that item by identity, then by URI. A service holding a different
     * playlist is left untouched. Playback state is copied whenever the service holds a playlist.
     */
    private void setCurrentPlaylistForService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.equals(this.playlist)) {
                    // The service plays another playlist, so it keeps it and this list is not
                    // handed over.
                    if (!audioPlaylist.isSameAs(playlist))
                        return;
                    // Example: if the old instance has index 3 and its item 3 is the service's
                    // current item, index 3 is set on the new list; if item 3 no longer matches,
                    // the current item is looked up instead.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // A URI match is the fallback when the item is not found by indexOf;
                            // -1 from both leaves the current index unchanged through the
                            // isValidIndex check.
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Copies the service's playback state so the new list shows it.
                playlist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the new list becomes the
            // service's.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Expands the refresh item's action view as the spinner. Without the item,
     * startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns "radio_event": "Radio" lower-cased plus the "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The analytics title is the same string resource used for the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100145_activity_title);
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates
     * buttons, time, title and blink per state, then redraws the list. POSITION_CHANGED moves the
     * seek bar and time text. NOW_PLAYING_TEXT_CHANGED sets the title, using no_track for empty
     * text. ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra(
                        "com.ixlevan.usakentucky.extra.PLAYER_TYPE",
                        0);
                // STATE must be a PlaybackState constant name, because valueOf throws on any other
                // value.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track resets the position display to 0:00 and stops any blink with the
                    // time made visible.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // The seek bar is looked up here when not yet cached, then reset along with
                    // the time text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // Playing refreshes the title and time, starts the one-second position polling
                    // when the service reports playing, and stops any blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Pausing shows Play and starts blinking the time text.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                    
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in milliseconds; a missing extra counts as 0.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
 
                    setTimeText(timeText(seekPosition));
                } else  {
                    int seekPosition =
                            intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(timeText(seekPosition));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // Example: "Song" arriving while stopped, with the title not showing no_track,
                // becomes an empty title; when the title already shows no_track the new text is
                // kept.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (status != null)
                    setTrackTitle(status);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Null while not registered, which onStart checks before registering.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Polls the service position every 1000 ms and reposts itself on the seek bar or, without one,
     * on the time view, only while the service reports playing, so the chain ends once playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int milliseconds = audioService.getPosition();
                        if (milliseconds != -1) {
                            seekBar.setProgress(milliseconds);
                            setTimeText(timeText(milliseconds));
                        } else {
                            seekBar.setProgress(milliseconds);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int milliseconds = audioService.getPosition();
                        if (milliseconds != -1) {
                            setTimeText(timeText(milliseconds));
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
     * Acts only while the service plays this playlist. The title is reloaded only when the title
     * view cache is empty, as after playTrack or onStop. The time shows the position, or 0:00
     * before a track starts, and polling begins when playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            boolean playbackStarted = audioService.hasCurrentTrack();
            if (playbackStarted) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int milliseconds = audioService.getPosition();
                String time =
                        (milliseconds != -1 ?
                                timeText(milliseconds) :
                                "0:00");
                setTimeText(time);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else
                setTimeText("0:00");
            // Buttons follow the service's playing flag, so a paused track shows Play.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Each run toggles the time text between visible and invisible; Paused starts it, and
     * Preparing, Stopped and Playing stop it and make the text visible. How often it runs is set
     * inside BlinkController.
     */
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        int visibility = (blinkVisible ?
                                View.VISIBLE :
                                View.INVISIBLE);
                        currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Starts false, so the first blink run hides the time text and the next one shows it.
     */
    private boolean blinkVisible = false;

}
