/*
 * Drives a radio-style audio screen: it builds or loads a track list, shows it in a RecyclerView
 * and hands playback to a bound AudioService by sending it play, pause, stop, next and previous
 * intents. The list comes straight from string-array resources, or, when those tracks are
 * expandable, from a separate playlist manager service that loads, expands and saves a JSON file
 * and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver copies service state into the title, time text, play/pause buttons and a
 * blinking paused indicator. Context-menu actions for ringtone, notification and alarm sounds pass
 * through write-settings and storage permission steps, with the pending request kept in two fields
 * until a result arrives.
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
 * Acts as its own click listener for the control buttons and as the row-click and row context-menu
 * listener that PlaylistAdapter calls back into; refreshPlaylistAdapter passes this activity to
 * the adapter for these roles.
 */
public class Radio100147 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers, so every playlist and playback notification in this class arrives as an
     * in-process broadcast, not a system-wide one.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Starts at -1 and is replaced in onCreate with ColorUtils.getAccentColor. Its only other use
     * is as the argument to ColorUtils.getColorName when building fallback share text because no
     * track text exists.
     */
    int stationId = -1;

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it with this activity
     * and a fixed style key.
     */
    private static ParentReachability sMenuHelper = new ParentReachability();

    /**
     * Holds the last color from onToolbarSwatchReady other than -1, which is also applied as the
     * background of the controls container.
     */
    private int toolbarColor;

    /**
     * Sound type of the permission flow in progress: 1 ringtone, 2 notification, 3 alarm, -1 when
     * none. The same number is used as the runtime permission request code, which is how
     * onRequestPermissionsResult maps the answer back to a RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist index the pending sound request applies to. It is reset to -1 together with the
     * type when the flow finishes, is declined or cancelled, so a later result cannot act on an
     * old row.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Created in onCreate. saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls it back to the row stored under listIndex.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Index from the launch intent's AutoPlayTrack extra on a fresh start, -1 otherwise. It is
     * consumed once, by whichever of onServiceConnected and refreshPlaylistAdapter first finds
     * both a playlist and a service, and then reset to -1 whether or not playback was allowed.
     */
    private int autoPlayTrack = -1;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the same toast
     * when repeat or shuffle is toggled several times in a row, rather than queuing a new toast
     * each time.
     */
    private Toast toast = null;

    /**
     * Tint used for the play, pause and stop icons and for the title and time text;
     * applyToolbarTheme sets it from the swatch background or the toolbar theme's primary color.
     */
    private int toolbarColorValue = 0xdfffffff;

    /**
     * Accent color derived in applyToolbarTheme from the toolbar theme, starting from
     * toolbarColorValue when no theme resolves.
     */
    private int toolbarColorAlt = 0xdfffffff;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no-track string so a stop blanks the title only when a real
     * track name was showing.
     */
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. playTrack
     * and onStart read it, together with bindPending, to decide whether a bind is needed.
     */
    private boolean serviceBound = false;

    private boolean cacheBound;

    /**
     * Binding callbacks for the audio cache service. On connect the service object is taken from
     * the binder's serviceReference, marked bound, and then asked to select the cache file and
     * preload the screen-specific cache file, in that order. On disconnect the bound flag and
     * cacheBinding are cleared, while audioCacheService keeps its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100147_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private AudioCacheService audioCacheService;

    /**
     * Set when a bind request for the player service is sent and cleared only in onStop after
     * unbinding, so onStart does not send a second bind while the first is still connecting.
     */
    private boolean bindPending = false;

    private CacheBinding cacheBinding;

    /**
     * The four show...Option flags gate two things at once: which entries onCreateItemContextMenu
     * adds, and whether onContextItemSelected acts on a selected entry of that group. All start
     * true.
     */
    private boolean showRingtoneOption = true;


    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-visible toolbar action
     * with its icon, false removes it from the menu.
     */
    private boolean showShareAction = true;

    private AudioServiceReceiver audioReceiver;

    /**
     * Flipped on each blink tick; when true the tick shows the time text, when false it hides the
     * text while keeping its space in the layout.
     */
    private boolean blinkVisible = false;

    /**
     * Built on the thread that constructs the activity, so work posted from track-info callbacks
     * touches dialogs on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily only when a Stopped state broadcast arrives and cleared in onStop. The
     * position updaters write to it when present and otherwise update only the time text.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    /**
     * Cached lazily and cleared in onStop and playTrack. updatePlaybackUi writes the now-playing
     * text only while this is null, so clearing it is how those methods force the title to be
     * refreshed.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * The track list this screen shows. It may be replaced by the service's own instance when both
     * describe the same tracks, so index and state changes made by the service are seen here too.
     */
    private Playlist playlist;

    protected RecyclerView recycler;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * the list is loaded from the JSON file, refreshed in onRestart and saved in onStop, and it
     * survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification. It makes the first track
     * start once a playlist and a service are both available, and it is cleared after that
     * attempt.
     */
    private boolean autoPlayOnStart;

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int screenRotation = -1;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    private AudioService audioService;

    /**
     * Binding callbacks for the player service. On connect the UI is synchronised first, then the
     * local playlist is either pushed to an idle service or swapped for the service's matching
     * copy, and finally any pending auto-play request is honoured.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so it reflects whatever list the service
            // already held at bind time.
            updatePlaybackUi();
            // A service that was already paused on this list when the bind completed gets its
            // blinking indicator restarted here, because AudioServiceReceiver starts the blink
            // only when a Paused state broadcast arrives.
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState ps = audioService.getState();
                    if (ps == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so the local list
                // is handed over with auto-play off; a non-empty list that describes other tracks
                // is left in place.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Both lists describe the same tracks, so the service's instance is adopted
                    // and the adapter is pointed at it, which lets row highlights follow the
                    // service's current index.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Playing is allowed when the service is stopped, or paused on a different list; a
                // pause on this same list is left alone. Example: service paused on list A, this
                // screen shows list B and autoPlayTrack is 2, so track 2 of B starts.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                // An explicit track request wins over start-of-list auto-play. Both flags are
                // cleared even when playing was not allowed, so the request is tried at most once
                // per launch.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Builds the sentence used for sharing one item. With a title it gives the title plus, in
     * parentheses, the non-empty parts among year, album and artist, or just the title; a
     * shareable URI is then appended. Without a title the raw URI is used. Example: title Live,
     * empty year, album A, artist B gives Live (A, B).
     */
    private String buildNowPlayingText(AudioItem item) {
        String altText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String track = item.year;
                String album = item.album;
                String artist = item.artist;

                boolean haveTrack = track != null && track.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;

                if (haveTrack || haveAlbum || haveArtist) {
                    // Parts are joined with a comma and space only after an earlier part, in the
                    // fixed order year, album, artist; each branch below covers which part comes
                    // first.
                    altText = title + " (";
                    if (haveTrack) {
                        altText += track;
                        if (haveAlbum) {
                            altText += ", " + album;
                        }
                        if (haveArtist) {
                            altText += ", " + artist;
                        }
                    }
                    else if (haveAlbum) {
                        altText += album;
                        if (haveArtist) {
                            altText += ", " + artist;
                        }
                    }
                    else if (haveArtist) {
                        altText += artist;
                    }
                    altText += ")";
                }
                else {
                    altText = title;
                }

                // The space separator is added only when text already precedes the URI.
                if (item.hasShareableUri()) {
                    if (altText.length() > 0) {
                        altText += " ";
                    }
                    altText += item.uri;
                }
            }
            else {
                // An item without a title but with a URI is described by the URI alone; without
                // either, the text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    altText = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, also when the inner text
        // is empty.
        return getString(R.string.listening_to, altText);
    }

    /**
     * Second step of the set-as-sound flow, reached after write-settings access. It records type
     * and track, then asks for external-storage write permission, first showing a rationale dialog
     * if the platform suggests one. If permission is already held the sound is applied at once.
     * Types 1, 2 and 3 map to ringtone, notification and alarm; other values do nothing on the
     * granted path.
     */
    private void requestStoragePermission(int type, int trackPosition) {

        pendingPermissionRequest = type;
        pendingPermissionTrack = trackPosition;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the real request waits for the dialog's OK button, which uses
            // pendingPermissionRequest as request code; the cancel button, back or touching
            // outside clears the pending pair instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio100147.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // The sound type itself is the request code, which onRequestPermissionsResult maps
                // back to a ringtone type.
                ActivityCompat.requestPermissions(Radio100147.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setItemAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because the sound was applied synchronously and no permission callback
            // will follow.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * max-age extra in milliseconds. onCreate passes 86400000 (24 hours) normally and 0 while
     * track info is shown or being fetched. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100147.PlaylistManager.action.LOAD", null, this,
                Radio100147_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100147_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
     * in onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved across
     * recreation and makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * infoTitle and the following info fields hold the texts the info dialog shows, so a recreated
     * activity can fill the dialog again from the saved bundle without fetching.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    String infoShoutcast;

    String infoDescription;

    /**
     * Completion point of every track-info fetch. It clears the task and pending item, then posts
     * to the handler, which removes the wait dialog, fills the info fields and opens the info
     * dialog. A stream result that is neither null nor the empty marker adds the song line and a
     * status block; otherwise only title and description are filled.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        activeTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(AUDIO_TRACK_INFO_WAIT_DIALOG);

                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newlineStr = System.getProperty("line.separator");

                        String albumStr = "";

                        String artistStr = "";

                        infoTitle = trackInfo.getSongTitle();
                        // A non-empty song title is placed under the item title after an empty
                        // line. Example: item title Station and song Tune give Station, two line
                        // separators, then Tune.
                        if (infoTitle.length() > 0) {
                            infoTitle = item.title + newlineStr + newlineStr + infoTitle;
                        }
                        else {
                            infoTitle = item.title;
                        }

                        String yearStr = "";

                        // Status block of online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each on its own line using the platform line
                        // separator.
                        String shoutcastInfo = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newlineStr +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newlineStr +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                newlineStr +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                newlineStr +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        // Album, artist and year stay empty on this path, which makes
                        // onPrepareDialog hide those sections.
                        infoAlbum = albumStr;
                        infoArtist = artistStr;
                        infoYear = yearStr;
                        infoShoutcast = shoutcastInfo;
                        infoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(AUDIO_TRACK_INFO_DIALOG);

                        isNewHtml(item.uri);
                    }
                    else {
                        // No stream data: album, artist, year and status are blank, so the dialog
                        // shows only the title and the description.
                        infoTitle = item.title;
                        infoAlbum = "";
                        infoArtist = "";
                        infoYear = "";
                        infoShoutcast = "";
                        infoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(AUDIO_TRACK_INFO_DIALOG);

                        isNewHtml(item.uri);
                    }
                }
            });
        }
    }

    /**
     * Both buttons share the one click listener, which tells them apart through its which
     * argument; back or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener returnMethod,
                                   DialogInterface.OnCancelListener cancelMethod) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, returnMethod)
                .setNegativeButton(android.R.string.cancel, returnMethod)
                .setOnCancelListener(cancelMethod)
                .create();

        dialog.show();
    }

    /**
     * Shows pause while playing and play otherwise, but a playing service counts only when it
     * holds this screen's list. Example: the service plays another list, true is passed,
     * isPlaylistPlaying returns false and the play button stays visible.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean playingMedia = playing;
        if (playingMedia) {
            playingMedia = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) Radio100147.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingMedia) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio100147.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingMedia) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running track-info fetch. It is cancelled when the wait dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo or by a failed asset open.
     */
    TrackInfoTask activeTask;

    /**
     * Compared with a stream URI by isNewHtml; a stream whose URI equals it is shown without a
     * fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is wanted. It is set before the wait dialog is shown, and onPrepareDialog
     * starts the fetch for it. It is saved across recreation, which marks a fetch as in progress
     * in onCreate.
     */
    AudioItem pendingTrackItem;

    /**
     * Lowercases the fixed type label and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100147_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Rebuilds the list from resources through the playlist manager. A playlist with no tracks
     * yet, carrying name, automatic source, stored shuffle mode, repeat off and this class name as
     * id, becomes the manager's current playlist; the intent carries the resource ids for files,
     * titles, descriptions and types, and asks for a save after expanding. The spinner shows until
     * PLAYLIST_EXPANDED or an expansion error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100147.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100147_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio100147/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The header playlist is handed to the manager before the service is started with the
        // intent.
        Radio100147_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100147_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100147_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100147_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100147_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100147_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept as an always-visible action only when showShareAction is set;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and its reference is kept so
        // showRefreshAction and hideRefreshAction can expand and collapse its action view.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // refreshInProgress stays true when showRefreshAction ran before the menu existed;
            // calling it again now expands the item and clears the flag.
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu: shuffle, repeat, share, stop, refresh and go-to-current. Any item
     * returning false here, including shuffle, is passed on to the base class handler as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // handle item selection

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                // The shuffle items change the mode without a toast; result is false so the base
                // handler also sees the selection.
                setShuffleMode(itemId == R.id.shuffle_mode_on ?
                                Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                        null);

                result = false;
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single: {
                // Without a playlist nothing is changed and the selection falls through to the
                // base class.
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    switch (itemId) {
                        case R.id.repeat_mode_single: {
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }
                        case R.id.repeat_mode_all: {
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }
                        case R.id.repeat_mode_off: {
                            newMode = Playlist.RepeatMode.OFF;
                            break;
                        }
                    }
                    setRepeatMode(newMode, null);
                }
                else {
                    result = false;
                }

                break;
            }
            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text when it has a
                // current track, ignoring the no-track placeholder, plus a shareable URI; else the
                // local current item's text; else a generic line built from stationId's color
                // name.
                String altText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        altText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (altText.length() > 0) {
                            altText += " ";
                        }
                        altText += currentItem.uri;
                    }
                }
                else {
                    // A current index of -1 means nothing is selected, so no item text is built.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        altText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (altText.length() == 0) {
                    altText = getString(R.string.listening_to, ColorUtils.getColorName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, altText);
                startActivity(shareIntent);

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.refresh: {
                // The visible row is saved before expanding so restoreListPosition can return the
                // user to the same row when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                result = false;
            }
        }

        // Items handled here return true without calling the base class; the rest go to
        // super.onOptionsItemSelected.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the local playlist and, separately, on the service's playlist, since the
     * two can be different objects. It then stores the mode under PLAYLIST_MODE, which
     * getPlaylistMode reads before anything else, and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Repeat is set through the service's setter rather than a playlist field, then on the local
     * list, then stored under REPEAT_MODE; msg is shown when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast is created on first use and
     * its text replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The refresh menu entry while the menu keeps it; null when the menu removed it or has not
     * been built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * The text is recorded in statusText even when the view cannot be found, so it is still saved
     * and restored.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) Radio100147.this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A value of -1 for either color means none was extracted: the controls background is left as
     * it is, and applyToolbarTheme falls back to the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int backgroundColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout audioControlsContainer = (LinearLayout) Radio100147.this.findViewById(R.id.music_controls);
            if (audioControlsContainer != null) {
                audioControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(backgroundColor);
    }

    /**
     * Picks the tint: the given background, or for -1 the toolbar theme's primary color when the
     * theme attribute resolves, otherwise the previous value stays. It then derives the accent and
     * tints play, pause and stop with SRC_IN, so only the icon shapes take the color, and colors
     * the title and time text.
     */
    private void applyToolbarTheme(int backgroundColor)
    {
        int themeId;
        if (backgroundColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            toolbarColorValue = backgroundColor;
        }

        toolbarColorAlt = toolbarColorValue;
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColorValue);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the current playlist to the manager as its current one, then asks it to save to the
     * shared JSON filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usakentucky.Radio100147.PlaylistManager.action.SAVE", null, this,
                Radio100147_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100147_playlist.json");
        Radio100147_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view to show progress when the item exists. Otherwise
     * refreshInProgress stays true so onCreateOptionsMenu applies it later; for example an
     * expansion started in onCreate, before the menu is built, leaves the flag set.
     */
    private void showRefreshAction() {
        boolean inProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            inProgress = false;
        }
        refreshInProgress = inProgress;
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a later menu
     * build does not show a spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Saved as StartProgressWhenActionReady so a spinner still waiting for its menu item survives
     * recreation.
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needsRefresh;

    /**
     * Refreshes title, time and buttons from the service, but only when the service holds this
     * screen's list. A reported position of -1 shows as 0:00, and while audio plays the one-second
     * progressUpdater is scheduled on the time view.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {

            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is rewritten only while the cached view is null, which playTrack
                    // and onStop arrange to force this refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timeRemaining = audioService.getPosition();
                    String timeText = timeRemaining != -1 ? TimeFormatter.format(timeRemaining) : "0:00";
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                setPlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Selects the index locally, then, if the adapter has an item there and the service is known,
     * hands the whole playlist to the service and sends its play action with that index. If the
     * service is not bound yet it binds with the same intent and returns, leaving the UI update to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes updatePlaybackUi rewrite the now-playing text
            // for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Copies the current position and state from the service playlist into the newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object describing the same tracks, its current track
        // is carried over: the service's index if it still points at the service's current item,
        // otherwise that item is looked up in the new list, first by identity and then by URI. A
        // service list describing other tracks leaves everything untouched. Example: the service
        // is at index 4 but its current item now sits at index 2 of the new list, so 2 is
        // selected.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that could not be resolved, such as -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, then replaces the
                // service's playlist below; with no service list the replacement happens without
                // this copy.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its listeners and the radio row
     * layout, or swaps the playlist into the existing one. It restores the scroll row and then
     * performs pending auto-play by the same rule as onServiceConnected. Without a service nothing
     * is played and the flags are left for the later connection.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100147));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            else {
                // No request is pending, so return without touching autoPlayOnStart.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus, with a playlist, its
     * playback state name and current index, in the activity's private preferences. It runs in
     * onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preference file that holds PLAYLIST_MODE and REPEAT_MODE for the audio screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. The stored string is a ShuffleMode constant name as setShuffleMode writes it,
     * and valueOf throws for any other value.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * True when the service's playlist describes the same tracks as this screen's, whatever the
     * playback state. Callers use it to decide whether service events and controls concern this
     * screen.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Accepts only the ringtone, notification and alarm types and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }

        return getString(id);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so the answer is true;
     * from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of the set-as-sound flow when write-settings access is missing. After
     * confirmation it opens the system screen for this package's write-settings access with
     * request code 50, and onActivityResult then re-checks access and continues with
     * requestStoragePermission using the stored type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int trackPosition)
    {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        startActivityForResult(intent, 50);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage makes setItemAsSound refuse
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when there is no telephony service or the device reports any phone type, so only a
     * device reporting PHONE_TYPE_NONE counts as phoneless. It hides and blocks the ringtone
     * option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, index and the item's type, then starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. Live streams are refused, as are
     * ringtones on devices without a phone; every refusal shows a toast naming the reason.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean selectionIsValid = playlist.isValidIndex(index);
                AudioItem item = null;
                if (selectionIsValid) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on phoneless devices; only the
                        // ringtone type needs telephony.
                        if (isPhoneAvailable() ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sMenuHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves track-info state (pending fetch item, dialog flag, scroll and texts), the refresh
     * flags and the status text. onCreate reads the same keys back, so any key renamed here must
     * be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog view only while the dialog shows; otherwise the
        // key is absent and onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses where the playlist comes
     * from. While the manager is already busy it waits for its broadcast; for expandable tracks it
     * starts a load; otherwise it builds the list straight from resources and shows it. Binding to
     * the player service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100147_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of getting a new one.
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

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // A station id set before creation is kept; only the -1 default is replaced by the accent
        // color.
        if (stationId == -1) {
            stationId = ColorUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either an open info dialog or a fetch in progress counts as track-info activity,
            // which makes the load below pass a max age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra counts only on a fresh start, so recreation after rotation does
            // not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent; its broadcast delivers the list, and the spinner is restored when it is expanding.
        if (!Radio100147_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100147_track_types,
                    R.array.Radio100147_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100147/radio_playlist_17";
                Playlist.PlaylistExpander trackListBuilder = expander.addTracks(this, R.array.Radio100147_track_files,
                        R.array.Radio100147_track_titles,
                        R.array.Radio100147_track_descriptions,
                        R.array.Radio100147_track_types);
                trackListBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackListBuilder.shuffleMode = getPlaylistMode();
                trackListBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackListBuilder.id = getClass().getName();
                playlist = trackListBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the saved flags are kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100147_track_types,
                        R.array.Radio100147_track_files);
            }
            if (Radio100147_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the theme's primary color until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * True for any non-null value other than lastBadHtml; a null URI counts as not new, which
     * sends onPrepareDialog straight to the basic view for a stream.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = html != null && !html.equals(lastBadHtml);

        return newHtml;
    }

    /**
     * Ids of the two managed dialogs; removeDialog with the wait id discards it, so onCreateDialog
     * builds a fresh one on the next showDialog.
     */
    private final int AUDIO_TRACK_INFO_DIALOG = 2;

    private final int AUDIO_TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo. The wait dialog is
     * indeterminate; cancelling it aborts the active fetch and discards the dialog. Other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case AUDIO_TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no active task, cancelling only closes the dialog and
                        // pendingTrackItem is left as it is.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;

                            pendingTrackItem = null;

                            removeDialog(AUDIO_TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * For the info dialog it fills the title and shows each optional section (artist, album, year,
     * infoShoutcast, description) with its heading and divider only when the text is non-empty.
     * For the wait dialog it starts the fetch suited to the pending item: stream info for live
     * streams, asset info for bundled files, remote info otherwise; each one ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView infoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (infoTitleView != null) {
                            String titleStr = "";
                            // An empty or missing title falls back to the no-title string.
                            if (infoTitle != null && infoTitle.length() > 0) {
                                titleStr = infoTitle;
                            }
                            else {
                                titleStr = getString(R.string.track_has_no_title);
                            }
                            infoTitleView.setText(titleStr);
                        }

                        View view = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        infoTitleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setText(infoArtist);
                                infoTitleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        infoTitleView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setText(infoAlbum);
                                infoTitleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        infoTitleView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setText(infoYear);
                                infoTitleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        infoTitleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setText(infoShoutcast);
                                infoTitleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        infoTitleView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setText(infoDescription);
                                infoTitleView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // restored offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoTitleView != null) {
                                infoTitleView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case AUDIO_TRACK_INFO_WAIT_DIALOG: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A stream whose URI equals lastBadHtml skips the fetch and goes straight to
                    // the basic view through the empty marker.
                    if (item.type.isLiveStream()) {

                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public final void onResolved(final TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            activeTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new InfoCallback(this, item);
                        // Bundled files are read through an asset file descriptor; any other
                        // non-stream item is fetched by its URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            activeTask = task;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder music and uri a.mp3 give music/a.mp3.
                                String pathName = playlist != null ? playlist.folder : null;

                                if (pathName != null && !"".equals(pathName)) {
                                    filename = pathName + "/" + item.uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(AUDIO_TRACK_INFO_WAIT_DIALOG);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            activeTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing pending there is nothing to fetch, so the wait dialog is
                    // removed right away.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(AUDIO_TRACK_INFO_WAIT_DIALOG);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The list position is saved on every pause, so the next restoreListPosition returns to the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Once a second while the service plays, writes the position to the seek bar when there is one
     * and to the time text, showing -1 as 0:00. It reposts itself through the view it used and
     * stops rescheduling as soon as the service reports not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeRemaining = audioService.getPosition();
                    if (timeRemaining != -1) {
                        seekBar.setProgress(timeRemaining);
                        setTimeText(TimeFormatter.format(timeRemaining));
                    }
                    else {
                        seekBar.setProgress(timeRemaining);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int timeRemaining = audioService.getPosition();
                    if (timeRemaining != -1) {
                        setTimeText(TimeFormatter.format(timeRemaining));
                    }
                    else {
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
     * Request codes 1 to 3 are the sound types sent by requestStoragePermission; on a grant the
     * stored track is applied. The pending pair is cleared afterwards in all cases, including
     * denial and an empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private CacheSyncTask fetchTask;

    /**
     * Reconciles the audio cache service's records with the playlist in the background and returns
     * whether anything changed, so the list can redraw. All state is read through its activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100147 activity;

        /**
         * With the player service known: downloaded flags are checked against the files, queued
         * items start downloading when NetworkState.isAvailable is true, playing or streaming
         * marks on tracks that are not current become STOPPED, and the current track's status is
         * set from live playback. Without the service only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean hasNetwork = NetworkState.isStorageAvailable();
                boolean hasWifi = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the empty item is used as the current
                    // one so that no row matches.
                    AudioItem currentAudioItem = playlistMatches ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when the isStorageAvailable
                                    // flag is true, a file name is recorded and the cached path
                                    // exists; otherwise the downloaded flag is removed.
                                    boolean fileExists = hasNetwork &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A record in DOWNLOADED state without the flag is repaired
                                    // either way: flagged when the file exists, reset to NONE when
                                    // it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = hasNetwork &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(itemUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only when isAvailable is true and the item
                                // is downloadable and not a live stream; otherwise a playing or
                                // streaming mark is cleared for any row that is not the service's
                                // current track.
                                if (hasWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!playlistMatches || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's status follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (playlistMatches) {
                                if (isCurrentItem) {
                                    CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }
                                        else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else {
                                        if (activity.audioService.isPaused()) {
                                            state = CacheItem.CacheState.PAUSED;
                                        }
                                        else {
                                            // Neither playing nor paused: the current track's
                                            // status is left as it is.
                                            continue;
                                        }
                                    }
                                    activity.audioCacheService.setStatus(itemUri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A file still present needs no change and skips to the next item.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = hasNetwork &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = hasNetwork &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a record was changed; unchanged items left the
                                // loop iteration earlier through continue.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds to the player service with a start intent carrying the player type, unless already
     * bound or binding, and registers each of the three local receivers that is not yet
     * registered. onStop unbinds and unregisters all of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent serviceIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a fresh start the bind has not completed, audioService is null and nothing changes;
        // after a restart the reference kept from before is used.
        updatePlaybackUi();
    }

public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            }
        }
}

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one with
     * repeat off and the stored shuffle mode, is synced into the service and shown, and a loaded
     * one is saved again. A failed load falls back to expanding from resources, and completed or
     * failed expansion hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or its
                // list matches the old local one, meaning the service should follow the new list
                // too.
                boolean playlistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistMatches = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist trackList = Radio100147_PlaylistManager.getCurrentPlaylist();
                if (trackList != null) {
                    playlist = trackList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    // audioService is non-null here, because playlistMatches can only be true when
                    // it was checked.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the UI and the paused blink are brought in line with the
                    // service, just as onServiceConnected does.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState ps = audioService.getState();
                            if (ps == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a full expansion from resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistMatches = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist trackList = Radio100147_PlaylistManager.getCurrentPlaylist();
                if (trackList != null) {
                    playlist = trackList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no list was delivered, so the spinner never stays on after an
                // expansion broadcast.
                hideRefreshAction();
            }
            else if ("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usakentucky.Radio100147.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI.
                final String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies player service broadcasts into the UI and ignores every event unless the service's
     * playlist matches this screen's. State changes also redraw the list so row highlights follow
     * the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (!isPlaylistPlaying) {
                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {

                AudioService.PlaybackState playbackState = null;
                String stateStr = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws on null or
                // any other name.
                playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Stopped resets progress and buttons, ends the blink with the time text
                    // visible, and blanks the title if a real track name was showing.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Preparing shows the new now-playing text and the pause button and resets the
                    // shown position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisibility(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing refreshes the UI, which also starts the one-second progress updates,
                    // and ends any blink.
                    case Playing: {
                        updatePlaybackUi();

                        setPlayPauseVisibility(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    // Paused shows the play button and starts blinking the time text.
                    case Paused: {
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {

                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newText = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; non-empty text is blanked while the
                // service is stopped if a real title was showing, matching the Stopped handling.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                final String message = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Toggles the position text on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The off phase uses INVISIBLE rather than GONE so the controls do not shift; the
                // Stopped, Preparing and Playing handlers stop the blink and force the text
                // visible.
                int visibility = View.GONE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and the list: an EXPANDED
     * status triggers a new expansion, a SAVED status a load that accepts a file up to 24 hours
     * old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus contentStatus = Radio100147_PlaylistManager.getStatus(this);
            if (contentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (contentStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L); // 24 hours
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that a configuration change is handing over state; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the player service and unregisters all receivers. Cached title and seek
     * bar views are dropped so they are looked up again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio100147_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        if (serviceBound) {
            // bindPending is cleared with the binding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With access
     * now granted the flow goes on to the storage step when both pending values are still set;
     * without access it is abandoned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play starts this screen's list at its current index, 0 without a playlist. Previous and next
     * go to the service only when it holds this list and otherwise just move the local selection.
     * Repeat cycles off, one track, all tracks, off; shuffle toggles; each shows a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            int buttonId = v.getId();

            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistPosition = 0;
                    // getCurrentIndex can be -1 when nothing is selected, and it is sent to the
                    // service as it is.
                    if (playlist != null) {
                        playlistPosition = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlistPosition);
                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.prev) {
                // isPlaylistPlaying being true guarantees audioService is non-null for the intent
                // below.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }

                if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                }
                else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                }
                else {
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                }
            }
            else if (buttonId == R.id.indicator_shuffle) {
                // The current mode is read through getPlaylistMode, so the stored preference
                // decides the toggle before the list's own mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    /**
     * Negative positions mean the row has no position any more and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row position; onContextItemSelected
     * switches on the group and uses the item id as the track index. Group 6 is track info, 1 to 3
     * the sound types, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a device that reports a phone type.
                if (showRingtoneOption && isPhoneAvailable()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as playlist index. The sound groups go through
     * the two-step permission flow; other groups cover share, track info, downloads, pause, stop,
     * play, progress reset and cache delete. Unknown groups and an item id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId !=  - 1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (showRingtoneOption) {
                        // Write-settings access is checked first; the storage permission step runs
                        // only once it is held.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String altText = buildNowPlayingText(audioItem);

                                if (altText.length() == 0) {
                                    altText = getString(R.string.listening_to, ColorUtils.getColorName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, altText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // onPrepareDialog for the wait dialog reads pendingTrackItem and
                            // starts the fetch.
                            showDialog(AUDIO_TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                    break;
                }
                case 11: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // The download carries a pending play intent with index, player
                                // type, playlist id, manager prefix, optional title and a pending
                                // load intent, so playback can start once the file is cached.
                                int nextRequestCode = IdGenerator.next();

                                Playlist currentPlaylist = this.playlist;
                                String audioTitle = audioItem.title;

                                Intent audioIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null,
                                        this, AudioService.class);

                                audioIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", itemId);
                                audioIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    audioIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                audioIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio100147_PlaylistManager.getActionPrefix());

                                if (audioTitle != null && !audioTitle.isEmpty()) {
                                    audioIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", audioTitle);
                                }

                                Intent loadIntent = Radio100147_PlaylistManager.createLoadIntent(this,
                                        "Radio100147_playlist.json");

                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so intents for separate downloads are not merged into one.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                                audioIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        nextRequestCode, audioIntent, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        // Without a bound cache service the same request goes out
                                        // as a DOWNLOAD intent with autoplay on and the pending
                                        // play intent attached.
                                        Intent cacheIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                Intent intent = null;

                                // Plain download without autoplay, through the bound cache service
                                // or, without one, a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 13: {

                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                }
                // Pause and stop act only when the row is the service's current track on this
                // list; auto-play is switched off first.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                            boolean isCurrentTrack = playlistMatches && playlist.isCurrentIndex(itemId);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                            boolean isCurrentTrack = playlistMatches && playlist.isCurrentIndex(itemId);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }
                // Both groups play the selected row through playTrack.
                case 14:
                case 15: {
                    playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Resets the row's saved progress to 0, stopping playback first when the row is
                // the service's current track. The list redraws when playback was stopped or
                // progress was reset.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = false;
                            boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());

                            if (isPlaylist && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    String url = playlist.getUri(itemId);
                                    audioCacheService.setProgressBytes(url, 0);
                                }
                                isPlaying = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    String url = playlist.getUri(itemId);
                                    audioCacheService.setProgressBytes(url, 0);
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                }
                // Deletes the cached copy through the bound cache service or, without one, a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Loads the content ad again once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Supplies the layout that holds the controls stub, the list and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
