/*
 * Runs one radio-station screen. It lists a playlist in a RecyclerView and turns the on-screen
 * buttons, row taps and context-menu choices into start intents for AudioService, then mirrors the
 * service's state through local broadcasts it listens for between onStart and onStop. When
 * Playlist.isExpandable says so, the playlist comes from Radio100148_PlaylistManager: it is loaded
 * from a saved JSON file or expanded from resource arrays, and the manager's broadcasts swap it
 * in. Otherwise it is built at once from those arrays. Track details are fetched by background
 * info tasks and shown in a managed dialog whose fields survive recreation through the
 * saved-instance bundle. Ringtone, notification and alarm requests go through a write-settings
 * gate and a storage permission request before SetRingtoneService is started.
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
 * Three listener roles meet here. PlaylistAdapter reports row taps through onItemClick and row
 * context menus through onCreateItemContextMenu. The play, pause and stop buttons found in
 * onCreate report through onClick, which dispatches on the clicked view's id.
 */
public class Radio100148 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener
{
    /**
     * The empty body replaces the inherited method and does not call super, so nothing runs when
     * the user leaves through Home.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Every id that onCreate looks up must exist in audio_main or in the radio_controls layout
     * inflated into its stub: music_controls, the three buttons, recycler and contentAdLayout.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A toolbar colour of -1 leaves the controls' background as it is. The text colour is always
     * forwarded, and applyThemeColor treats -1 as "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // If the toolbar color is -1, then keep the existing background of the controls
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Once onCreate has inflated the stub, the stub leaves the hierarchy. Because NO_ID
            // was set as the inflated id, this lookup only finds the controls if radio_controls'
            // own root carries the music_controls id, and the cast expects a LinearLayout.
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // This runs even when the toolbar colour is -1, so the button tints and text colours
        // always follow the latest text colour.
        applyThemeColor(textColor);
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through this manager;
        // onStop unregisters them through it as well.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100148_activity_title);

        // Inflate the "music_controls" ViewStub using radio_controls.xml as the layout:
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub can be missing, for example when the activity is recreated and the layout has
        // no stub, so inflation is skipped in that case.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id radio_controls.xml gives it, instead
            // of taking an id assigned from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet cached. Each one that exists routes its clicks
        // to onClick, which reads the view id. A layout without one of these buttons simply leaves
        // that control inert.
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
        // Tells RecyclerView that changes to the adapter's contents do not change the
        // RecyclerView's own size, which lets it skip some relayout work.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index stays -1 until the first creation computes it. It is used later to name a
        // colour in the share text fallback.
        if (themeColorIndex == -1) {
            themeColorIndex = ColorUtils.getAccentColor(this);
        }

        // Becomes true when a track-info request was in flight at save time. It then forces a zero
        // maximum age for the playlist load below, as an open track-info dialog does.
        boolean startFromActivity = false;
        // The bundle keys read here match those written in onSaveInstanceState one for one,
        // including the spelling of "LastBad7Html". A key that is absent yields null, false or the
        // given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startFromActivity = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not open at save time, because the scroll position
            // is only written while the dialog view exists.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, so the restored title is saved again on
            // the next rotation even before any broadcast updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags feed onCreateOptionsMenu. It keeps the refresh item only when
            // needRefreshAction is set, and starts its progress at once when
            // startProgressWhenReady was left pending.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An activity opened from the notification does not start playing by itself.
        boolean dontPlay = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // An AutoPlayTrack index is honoured only on a fresh creation. After recreation it is
            // forced to -1, meaning no request, so a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            dontPlay = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Default autoplay of track 0 is armed only on a fresh creation that did not come from the
        // notification. For example, a launch with fromNotification=true leaves it false.
        // Whichever of refreshPlaylistAdapter or onServiceConnected first sees both a playlist and
        // a bound service consumes it.
        autoPlayPending = (savedInstanceState == null) && (dontPlay == false);

        // The branch depends on whether the playlist manager is busy. When it is idle, this screen
        // decides how to obtain a playlist. When it is busy, the screen waits for the manager's
        // broadcast.
        if (Radio100148_PlaylistManager.isLoading(this) == false) {
            // PlaylistManager is not currently working:
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio100148_track_types,
                    R.array.Radio100148_track_files
            );
            if (playlistIsExpandable) {
                // Makes the refresh action appear. The playlist itself arrives later through
                // PlaylistManagerReceiver, as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which
                // triggers expandPlaylist.
                needRefreshAction = true;
                // Instead of expanding the playlist here, we try loading the saved playlist.
                // If the saved file is older than the given age, the playlist is expanded instead.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000; // 24 hr
                // A zero age replaces the 24-hour limit when a track-info dialog is being
                // restored, whether it was showing or still fetching.
                if (showingTrackInfo || startFromActivity) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            }
            else {
                // name and id match the values set in expandPlaylist, so both
                // routes produce a playlist with the same id, which is this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio100148/radio_playlist_18";
                // The expander returned by addTracks, not the original one, carries the remaining
                // settings and builds the playlist.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio100148_track_files,
                        R.array.Radio100148_track_titles,
                        R.array.Radio100148_track_descriptions,
                        R.array.Radio100148_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The playlist id is the fully qualified class name, which expandPlaylist uses
                // too. isSameAs comparisons against the service's playlist can therefore match
                // whichever route built it.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // The service is usually not bound yet at this point, so any autoplay request
                // stays pending until onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh creation recomputes expandability here. A recreated activity keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio100148_track_types,
                        R.array.Radio100148_track_files
                );
                needRefreshAction = playlistIsExpandable;
            }
            // If the options menu does not exist yet, showRefreshProgress only records
            // startProgressWhenReady, and onCreateOptionsMenu starts the progress later.
            if (Radio100148_PlaylistManager.isExpanding(this)) {
                // PlaylistManager is expanding the playlist; show the progress in the refresh action.
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take the text colour from the toolbar theme, if the
        // theme attribute resolves.
        applyThemeColor(-1);
    }
    /**
     * Track-info dialog state. It is filled by setTrackInfo or by the info callbacks in
     * onPrepareDialog, written to the bundle in onSaveInstanceState, restored in onCreate, and
     * rendered by the ALERT_SHOW_TRACK_INFO branch of onPrepareDialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The dialog's vertical scroll offset. It is reset to 0 for each new result and reapplied by a
     * posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * -1 means not computed yet. onCreate replaces it with ColorUtils.getAccentColor on first
     * creation.
     */
    int themeColorIndex = -1;

    /**
     * Called by the stream-info listener and directly from onPrepareDialog. The task and pending
     * item are cleared at once, so a save before the posted work runs no longer records a request
     * in flight. The dialog work itself goes through the handler, which was created on the
     * activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, unlike dismissDialog, also forgets the managed dialog, so the
                    // next request builds a fresh progress dialog in onCreateDialog.
                    removeDialog(ALERT_GET_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog with ALERT_SHOW_TRACK_INFO, which copies
                    // the trackInfo fields into the dialog's views.
                    showDialog(ALERT_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Fills the dialog fields for a stream. The title gains the current song when one is known,
     * and the status text lists the listener counts and bitrate. Artist, album and year are always
     * blanked, so the dialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // != compares references, so this branch is skipped for null and for the exact object that
        // TrackInfo2.empty() returns to this call.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            // With the item title "Station", the song "Song" and a "\n" separator, the title
            // becomes "Station\n\nSong". An empty song title leaves only "Station".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online. The five status lines are joined with
            // the platform line separator.
            shoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + sep
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + sep
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + sep
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description is used in every case, whatever the stream reported.
        trackInfoDescription = item.description;
    }
    // Show an informative, non-blocking toast message:
    private void showToast(String message) {
        // A null or empty message is ignored. One Toast instance is reused and only its text
        // changes, so rapid messages replace each other instead of queueing.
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
     * Hands the playlist over through the manager's static setCurrentPlaylist before startService,
     * so the SAVE action finds it. The resulting PLAYLIST_SAVED broadcast triggers no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlevan.usakentucky.Radio100148.PlaylistManager.action.SAVE",
                null,
                this,
                Radio100148_PlaylistManager.class
        );
        saveIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100148_playlist.json");
        Radio100148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /** Called when any of the onscreen buttons are clicked. */
    @Override
    public void onClick(View v) {
        // A null view is ignored. Otherwise the view id selects the action. Play, pause and stop
        // do nothing until the playback service is bound.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service first and then sends the play action with the
        // playlist's current index, or 0 without a playlist. Player type 3 is set both on the
        // service field and as an extra.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is not playing this playlist, previous only moves the local cursor
            // and redraws the rows. Otherwise the service is asked to step back.
            if (isPlayingThisPlaylist() == false) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(serviceIntent);
            }
        }
        else if (id == R.id.next) {
            // Mirrors previous: next moves the local cursor with a MANUAL reason when the service
            // is not playing this playlist, and otherwise asks the service.
            if (isPlayingThisPlaylist() == false) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(serviceIntent);
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The mode comes from getPlaylistMode, so a saved preference wins. SEQUENTIAL becomes
            // SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,  getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
            // the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100148_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Called when the activity is going to become invisible (e.g. when the next activity is shown,
    // or the user clicks the "Back" or "Home" buttons, or a dialog is shown, etc.)
    @Override
    public void onPause() {
        // Saves the list scroll position and the playlist's playback state and current track to
        // this activity's preferences on every pause.
        super.onPause();
        saveListState();
        retainingInstance = false;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag on its next call.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a request is in flight. onCreate treats a
        // restored non-null item as that in-flight state.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while the track-info dialog is
        // showing. Otherwise no offset is written, and the restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding. serviceBinding blocks a second
        // bindService while the first connection is pending. BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing until the service is bound. onServiceConnected calls it again once the
        // binding is in place.
        updateTimeFromService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistIsExpandable && !Radio100148_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again. The platform does not call
        // onServiceDisconnected for an unbind the client asked for, so the flags are cleared here.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The cached views are dropped. setTrackTitle and resetSeekBar look them up again lazily,
        // and updateTimeFromService uses a null trackTitleView as its cue to reload the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the pending item cleared before the base destroy runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // The request code is the menu group id, because requestRingtonePermission passes its type
        // as the code. Codes 1, 2 and 3 therefore map to the ringtone, notification and alarm
        // types. An empty grant array means the request was cancelled.
        switch (requestCode) {
            case SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, whether granted, denied, or for a code
        // handled by super.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Records the type and track first, because the rationale dialog's listener and
     * onRequestPermissionsResult read them back later. With the storage permission already
     * granted, it goes straight to setRingtone.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // We don't currently have permission to access external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it:
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionCode becomes the request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // type was wanted.
                                        ActivityCompat.requestPermissions(Radio100148.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the permission is requested at once, with the type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // We already have permission to save the file.
            int ringtoneType = -1;
            // Only the three sound types act. Any other type falls through, and only clears the
            // pending values below.
            switch (type) {
                case SET_RINGTONE: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }
                case SET_NOTIFICATION_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }
                case SET_ALARM_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * The checks run in order: external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone needs telephony. Each failed check shows a
     * toast. Only when all pass does SetRingtoneService start.
     */
    private void setRingtone(int trackIndex, int type) {
        boolean ok = isExternalStorageMounted();
        if (ok) {
            // Try to access the requested item in the playlist:
            AudioItem item = null;
            // A null playlist stops here. A valid playlist with an invalid index leaves item null
            // and reaches the "could not get selected item" toast.
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            }
            else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                // A live stream can't be used as a ringtone, notification sound, or alarm:
                if (item.type.isLiveStream()) {
                    android.widget.Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            android.widget.Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // On Wifi-only devices, if this is a request to set the ringtone, then return an error:
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    android.widget.Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            android.widget.Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // The service receives the item, the playlist's folder and the RingtoneManager
                // type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                // SetRingtoneReceiver.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            }
            else {
                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else {
            android.widget.Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    android.widget.Toast.LENGTH_LONG
            ).show();
        }
    }
    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which press neither button.
     */
    private void showPermissionDialog(
            String prompt,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Each entry encodes the action as its group id and the playlist index as its item id, and
     * onContextItemSelected reads both back. An invalid index yields an empty menu. The three
     * sound entries depend on flags that are initialised to true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            // A group ID of 6 indicates the AudioItem's track info:
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone that
            // rejects ringtones on devices without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                // A group ID of 1 indicates a request to set a ringtone:
                menu.add(SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                // A group ID of 2 indicates a request to set a notification sound:
                menu.add(SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                // A group ID of 3 indicates a request to set an alarm sound:
                menu.add(SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // A group ID of 4 indicates a request for a "share" intent:
                menu.add(SHARE_TRACK, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Menu item ids are playlist indexes, and -1 goes straight to super. Dialog ids form a
     * separate numbering, so 2 and 3 can name both menu groups and dialogs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            if (group == SHOW_TRACK_INFO) {
                // Try to access the requested item in the playlist:
                if (playlist != null) {
                    // getItem is called without an isValidIndex check here. The index came from
                    // onCreateItemContextMenu, which only builds entries for valid indexes.
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null) {
                        pendingTrackInfoItem = selectedAudioItem;
                        // The dialog is only requested here. onPrepareDialog reads
                        // pendingTrackInfoItem and starts the right info task.
                        showDialog(ALERT_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            // Set when a track was started, for analytics
            boolean trackStarted = false;
            switch (group) {
                case SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Where the system write-settings permission is missing, writeSettingsGate
                        // sends the user to the settings screen. onActivityResult then resumes
                        // with the same type and index.
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_RINGTONE, id);
                        } else {
                            writeSettingsGate(SET_RINGTONE, id);
                        }
                    }
                    break;
                }
                case SET_NOTIFICATION_SOUND: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_NOTIFICATION_SOUND, id);
                        }
                        else {
                            writeSettingsGate(SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                }
                case SET_ALARM_SOUND: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_ALARM_SOUND, id);
                        } else {
                            writeSettingsGate(SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                }
                case SHARE_TRACK: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        // Try to access the requested item in the playlist:
                        int errorStringId = R.string.error_could_not_get_selected_item;
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(id);
                            if (selectedAudioItem != null) {
                                // The share text names the selected row, which need not be the
                                // track now playing.
                                String shareText = buildNowPlayingText(selectedAudioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                        }
                        else {
                            errorStringId = R.string.error_no_playlist;
                        }
                        if (shareIntent == null) {
                            android.widget.Toast.makeText(this, errorStringId, android.widget.Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Prefers the bound cache service. Otherwise it sends a DELETE intent to
                // AudioCacheService with the item's uri.
                case REMOVE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(id);
                        if (cachedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(cachedItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ixlevan.usakentucky.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", cachedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case QUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(id);
                        // Only downloadable, non-live items are queued, and AUTOPLAY false asks
                        // for a download only.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(id);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                }
                case DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(id);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents with equal intents and the same request code would
                            // otherwise be one shared object.
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent serviceIntent = new Intent(
                                    "com.ixlevan.usakentucky.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", id);
                            serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100148_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
                            }
                            // The audio service also receives a PendingIntent that starts a load
                            // of the saved playlist file, together with the manager's action
                            // prefix and this playlist's id.
                            Intent loadIntent = Radio100148_PlaylistManager.createLoadIntent(this, "Radio100148_playlist.json");
                            serviceIntent.putExtra(
                                    "com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this,
                                    requestId,
                                    serviceIntent,
                                    0
                            );

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(downloadItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                trackStarted = true;
                            }
                            else {
                                android.widget.Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        android.widget.Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                }
                // Both groups start the same track through playTrack.
                case PLAY_PODCAST:
                case PLAY_VIDEO: {
                    playTrack(id);
                    trackStarted = true;
                    break;
                }
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track. Autoplay is switched off before the pause action is sent.
                case PAUSE_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean belongs = playlist.isSameAs(audioService.getPlaylist());
                        if (belongs && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case STOP_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean belongs = playlist.isSameAs(audioService.getPlaylist());
                        if (belongs && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // For the current track of the playing playlist, playback is stopped before the
                // cached progress is reset to zero bytes. For any other track, only the progress
                // is reset, and only when the cache service is bound. The rows are redrawn when
                // something changed.
                case SET_ZERO_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean belongs = playlist.isSameAs(audioService.getPlaylist());
                        if (belongs && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgressBytes(playlist.getUri(id), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Groups handled nowhere above go to super, which decides their result.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (trackStarted) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * statusText is stored even when the view cannot be found, so the text is still saved and
     * restored.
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
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    /**
     * The first call creates the adapter, passing this activity three times, together with the
     * playlist and the row layout. Later calls only swap in the current playlist. The scroll
     * position is restored every time.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio100148)
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start a pending autoplay unless the service is already busy with this playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    // Neither request is pending, so there is nothing to clear.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * Reads the "listIndex" saved by saveListState, defaulting to the top row, from this
     * activity's own preferences file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored. NO_POSITION, for example when no row is fully
        // visible, falls back to 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the pause
                // continues.
                editor.commit();
            }
        }
    }
    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the current
     * one and is handed to the service. NOT_LOADED falls back to expansion, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needRefresh is true when the service is bound and holds either no playlist or
                // one that isSameAs the current one. For example, a bound service with a different
                // playlist gives false. It is computed before the playlist field is replaced.
                boolean needRefresh = !((audioService == null) ||
                        (audioService.getPlaylist() != null
                                && audioService.getPlaylist().isSameAs(playlist) == false));
                // A loaded playlist always starts with repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // applyPlaylist runs first, so the service's current track position is copied
                    // into the new playlist before the adapter shows it and before it is saved
                    // again.
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (needRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateTimeFromService();
                    // A track paused on this playlist resumes the blinking time display after the
                    // swap.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress ends here.
                boolean needRefresh = !((audioService == null) ||
                        (audioService.getPlaylist() != null
                                && audioService.getPlaylist().isSameAs(playlist) == false));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (needRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usakentucky.Radio100148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, because valueOf throws for any
                // other name. Only ERROR_EXPANDING triggers an action, which stops the refresh
                // progress.
                String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist. Every
     * state change ends by redrawing the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                // Ignore broadcasts about a playlist other than the one shown here.
                return;
            }

            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's now-playing text, shows the pause button,
                    // stops blinking and zeroes the position display.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // On stop the title is blanked, unless it already reads the no-track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the time, which also schedules progressUpdater while the
                    // service reports playing.
                    case Playing: {
                        updateTimeFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time text take the same position value. Without a seek bar
                // only the text changes, and a missing extra shows position 0.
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
                String title = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked while the service is stopped, unless the title already reads no-track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // While stopped, the now-playing text is cleared.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if (!"com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reconciles cache entries with the files on disk and with the service's current track, off
     * the main thread. It returns whether anything changed so onPostExecute can redraw. The
     * activity field must be set before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100148 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean storageAvailable = NetworkState.isStorageAvailable();
                    boolean networkAvailable = NetworkState.isAvailable();
                    if (activity.audioService != null) {
                        boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        AudioItem currentItem;
                        // Outside the service's playlist, a placeholder item stands in for the
                        // current item, so the checks below use it instead.
                        if (samePlaylist) {
                            currentItem = activity.audioService.getCurrentItem();
                        } else {
                            currentItem = AudioItem.empty();
                        }

                        int count = activity.playlist.size();
                        // The loop checks isCancelled before every item, so cancelling from onStop
                        // ends the scan early.
                        for (int index = 0; index < count && !isCancelled(); index++) {
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                String uriString = item.uri;
                                boolean isItem = item.isSameAs(currentItem);

                                if (activity.audioCacheService.hasEntry(uriString)) {
                                    CacheItem entry = activity.audioCacheService.getCacheItem(uriString);

                                    // An entry marked downloaded whose file is missing, or whose
                                    // storage is unavailable, loses its downloaded flag.
                                    if (entry.downloaded) {
                                        boolean isPlayable = (storageAvailable &&
                                                activity.isCachedFileExists(entry.fileName));
                                        if (!isPlayable) {
                                            activity.audioCacheService.setDownloaded(uriString, false);
                                            changed = true;
                                        }
                                    }
                                    else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isPlayable = (storageAvailable &&
                                                activity.isCachedFileExists(entry.fileName));
                                        if (isPlayable) {
                                            activity.audioCacheService.setDownloaded(uriString, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(
                                                    uriString,
                                                    CacheItem.CacheState.NONE
                                            );
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState state = entry.state;
                                    // With a network, queued entries for downloadable, non-live
                                    // items are handed to the cache service for download.
                                    if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable())
                                            if (!item.type.isLiveStream())
                                                activity.audioCacheService.download(item.uri);
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!samePlaylist || !isItem) {
                                            activity.audioCacheService.setStatus(
                                                    uriString,
                                                    CacheItem.CacheState.STOPPED
                                            );
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (samePlaylist && isItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(
                                                    uriString,
                                                    CacheItem.CacheState.STREAMING
                                            );
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    uriString,
                                                    CacheItem.CacheState.PLAYING
                                            );
                                        }
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(
                                                uriString,
                                                CacheItem.CacheState.PAUSED
                                        );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without a bound playback service, only the downloaded flags are
                        // reconciled. The continue statements skip consistent entries, so they do
                        // not count as changed.
                        int count = activity.playlist.size();
                        for (int index = 0; index < count && !isCancelled(); index++) {
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                String uriString = item.uri;
                                if (activity.audioCacheService.hasEntry(uriString)) {
                                    CacheItem entry = activity.audioCacheService.getCacheItem(uriString);

                                    if (entry.downloaded) {
                                        boolean isPlayable = (storageAvailable &&
                                                activity.isCachedFileExists(entry.fileName));
                                        if (!isPlayable) {
                                            activity.audioCacheService.setDownloaded(uriString, false);
                                        }
                                        else {
                                            continue;
                                        }
                                    }
                                    else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isPlayable = (storageAvailable &&
                                                activity.isCachedFileExists(entry.fileName));
                                        if (isPlayable) {
                                            activity.audioCacheService.setDownloaded(uriString, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled and reported a change.
            Boolean changed = (Boolean) result;
            if ( !isCancelled() ) {
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * A null or empty file name returns false without touching the disk. Otherwise the name is
     * resolved to a full path by the cache service.
     */
    private boolean isCachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }
    /**
     * The pause button shows only when the requested state is playing and the service holds this
     * playlist. The play button always shows in the opposite case, so exactly one of the two is
     * visible.
     */
    private void updatePlayPauseButtons(boolean isActionPlaying) {
        boolean isPlaying = (isActionPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Acts only for this playlist. A null trackTitleView, which onStop and playTrack leave behind,
     * reloads the title from the service. A position of -1 displays "0:00". While playing,
     * progressUpdater is scheduled one second later.
     */
    private void updateTimeFromService() {
        if ( this.audioService != null && this.isPlayingThisPlaylist() ) {
            if ( this.audioService.hasCurrentTrack() ) {
                if ( this.trackTitleView == null ) {
                    this.setTrackTitle( this.audioService.getNowPlayingText() );
                }
                int seekPos = this.audioService.getPosition();
                String text = ( seekPos != -1 )
                        ? TimeFormatter.format( seekPos )
                        : "0:00";
                this.setTimeText( text );
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                this.setTimeText( "0:00" );
            }
            this.updatePlayPauseButtons( this.audioService.isPlaying() );
        }
    }
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    private void stopBlinking() {
        // Visibility is restored when blinking stops, so a stop during the hidden phase does not
        // leave the time invisible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * Receives the playback service through the binder's serviceReference. It shares a playlist
     * with the service: the service's copy is adopted when it is the same playlist, and this
     * playlist is handed over when the service has none or an empty one. Any pending autoplay is
     * then resolved.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder baBinder) {
            ServiceBinder binder = (ServiceBinder) baBinder;
            audioService = (AudioService) (binder.serviceReference.get());

            // serviceBound is set before updateTimeFromService, so the state is consistent when
            // that method runs.
            serviceBound = true;
            updateTimeFromService();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopt the service's copy when it holds the same playlist.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // The service holds no playlist or an empty one, so this screen's playlist
                    // becomes its playlist, with autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index from the starting intent wins over the default
                // autoplay of track 0. Both requests are cleared so a later reconnect does not
                // start playback again. As in refreshPlaylistAdapter, the service is left alone
                // unless it is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( autoPlayTrack >= 0 ) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if ( autoPlayPending ) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Only serviceBound is cleared, and the audioService field keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Selects the shared cache file before preloading this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder baBinder) {
            ServiceBinder binder = (ServiceBinder) baBinder;
            audioCacheService = (AudioCacheService) (binder.serviceReference.get());
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio100148_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };
    // Toggles the visibility of the current time while paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms while the service is playing. With a seek bar it posts
     * through the seek bar, otherwise through the time view. A position of -1 displays "0:00", and
     * setProgress clamps the bar to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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

    @Override
    public final void onItemClick(int index) {
        // A negative index, which the adapter may report for no row, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Moves the local cursor, then sends PLAY for the adapter's item at that index if the service
     * is known. Clearing trackTitleView makes updateTimeFromService reload the title. When
     * audioService is still set but the binding was lost, the same intent is used to bind again,
     * and the update waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updateTimeFromService();
        }
    }
    /**
     * With -1, the primary colour of the toolbar theme becomes the text colour when that theme
     * resolves; otherwise the previous colour stays. SRC_IN paints each icon fully in that colour
     * while keeping the icon's own alpha shape.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        defaultTextColor = this.textColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            defaultTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.textColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        if ((image = (ImageView)findViewById(R.id.pause)) != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        if ((textView = (TextView)findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.textColor);
        }
        if ((image = (ImageView)findViewById(R.id.stop)) != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Managed dialogs are created once per removal. The info dialog's OK and cancel handlers clear
     * showingTrackInfo, so later saves stop restoring it. Cancelling the progress dialog cancels
     * the running task and removes the dialog, so the next request recreates it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ALERT_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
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
                break;
            }
            case ALERT_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ALERT_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    /**
     * Runs each time a managed dialog is shown, including after recreation. For the progress
     * dialog it starts the right info task. A stream uses StreamInfoTask unless its uri last
     * failed, an asset uses AssetInfoTask with its file descriptor, and anything else uses
     * RemoteInfoTask with the uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ALERT_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            // Nothing to fetch, for example after a restore without a pending item. The removal is
            // posted instead of called during prepare.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ALERT_GET_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // A uri equal to lastBadHtml skips the network and shows only the basic fields.
                if (isNewHtml(item.uri)) {
                    // Show Shoutcast metadata, connecting via the stream uri:
                    pendingTrackInfoItem = item;
                    StreamInfoTask.Listener stationInfoFinishedListener =
                            new StreamInfoTask.Listener() {
                                @Override
                                public void onResolved(TrackInfo2 info) {
                                    if (info == null) {
                                        // A null result records the uri as failing, so the next
                                        // request for the same stream skips the fetch.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                    StreamInfoTask task = new StreamInfoTask(stationInfoFinishedListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                else {
                    // Show just the title, no other info, in the track info dialog.
                    showTrackInfo(item, TrackInfo2.empty());
                }
            }
            else {
                pendingTrackInfoItem = item;
                TrackInfoCallback trackInfoFinishedListener =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result leaves every field null, and the title then falls
                                // back to the item's own title.
                                final String title = (info != null) ? info.title : null;
                                final String artist = (info != null) ? info.artist : null;
                                final String album = (info != null) ? info.album : null;
                                final String year = (info != null) ? info.year : null;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ALERT_GET_TRACK_INFO);
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(ALERT_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackInfoFinishedListener);
                    trackInfoTask = task;
                    try {
                        String assetFileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder prefixes the asset path. For example, folder "tracks" and uri
                        // "a.mp3" open "tracks/a.mp3". A null or empty folder keeps the uri alone.
                        if (folder != null && !"".equals(folder)) {
                            assetFileName = folder+"/"+assetFileName;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
                        task.execute(new AssetFileDescriptor[]{assetFd});
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ALERT_GET_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(ALERT_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask task = new RemoteInfoTask(trackInfoFinishedListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
        else if (id == ALERT_SHOW_TRACK_INFO) {
            // Each section, made of a heading, a divider line and its text, is shown only when its
            // text is non-empty and hidden otherwise. A missing title shows the track_has_no_title
            // string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show/hide the artist depending on whether we have anything to show:
                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textArtistView != null) {
                        textArtistView.setText(trackInfoArtist);
                        textArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textArtistView != null) {
                        textArtistView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the album title depending on whether we have anything to show:
                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textAlbumView != null) {
                        textAlbumView.setText(trackInfoAlbum);
                        textAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textAlbumView != null) {
                        textAlbumView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the year depending on whether we have anything to show:
                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView textYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textYearView != null) {
                        textYearView.setText(trackInfoYear);
                        textYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textYearView != null) {
                        textYearView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the shoutcast info depending on whether we have anything to show:
                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textShoutcastView != null) {
                        textShoutcastView.setText(trackInfoShoutcast);
                        textShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textShoutcastView != null) {
                        textShoutcastView.setVisibility(View.GONE);
                    }
                }

                // Show/hide the description depending on whether we have anything to show:
                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView textDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textDescriptionView != null) {
                        textDescriptionView.setText(trackInfoDescription);
                        textDescriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling earlier would be limited by the old content height. The
                            // offset is restored only when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textDescriptionView != null) {
                        textDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * True for any non-null uri other than the one that last failed. The field is volatile, so a
     * write from any thread is seen by later reads.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }
    /**
     * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". A shareable uri
     * is appended after a space. Without a title, the uri alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    /**
     * Before Android 6.0 (M), the write-settings permission is granted at install time, so the
     * check is skipped.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Keeps the pending type and track across the trip to the system settings screen. Request code
     * 50 routes the return to onActivityResult.
     */
    private void writeSettingsGate(int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's own entry in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                                startActivityForResult(intent, WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used. canWrite is checked again, and the
        // pending request resumes only if both pending values are set.
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Only the three RingtoneManager types have names, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tpm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tpm == null)
            return true;
        return (tpm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * For expandable playlists, the manager's last status picks the action on return. EXPANDED
     * expands again, SAVED reloads the saved file with the 24-hour limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio100148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Playlist has been saved; load the last-saved playlist.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000; // 24 hr
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }
    /**
     * The manager loads the named file, subject to the maximum age, and reports back with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(
                "com.ixlevan.usakentucky.Radio100148.PlaylistManager.action.LOAD",
                null,
                this,
                Radio100148_PlaylistManager.class
        );
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100148_playlist.json");
        loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }
    /**
     * Seeds the manager with a playlist that carries only the name, id and modes, sends the
     * resource array ids to fill it, and asks for a save after expansion. The refresh progress
     * starts at once, and PLAYLIST_EXPANDED or an expansion error ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usakentucky.Radio100148.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio100148_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio100148/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio100148_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100148_track_files);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100148_track_titles);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100148_track_descriptions);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100148_track_types);
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100148_playlist.json");
        intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * The saved "PLAYLIST_MODE" preference wins, then the current playlist, then the service's
     * mode, and finally SEQUENTIAL. A saved name must match a ShuffleMode constant for valueOf.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Without the menu item, the request is only recorded, and onCreateOptionsMenu replays it once
     * the menu exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Hands a newly loaded copy to the service while keeping its current track. equals decides
     * whether the service already holds this screen's playlist object. If it holds a different
     * playlist, the method returns and leaves it untouched. For the same playlist, the current
     * index is re-found in the new copy by item, then by uri, and applied only if valid. The
     * service's playback state is copied over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.equals(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only while it points at the
                    // service's current item. For example, if the index is 3 but the service plays
                    // another item, the item is searched for in the new copy.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    TrackInfoTask trackInfoTask;

    private int textColor = -536870913;
    private int defaultTextColor = -536870913;
    private int toolbarColor;

    /**
     * Set by playbackConnection and cleared in onDestroy. Almost every control path checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * serviceBound means connected. serviceBinding means a bind was requested and not yet undone,
     * and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private CacheBinding cacheServiceHolder;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when progress was requested before the refresh menu item existed. onCreateOptionsMenu
     * starts the progress then.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Default autoplay of track 0 for a fresh launch. It is cleared once a bound service and a
     * playlist have been checked.
     */
    private boolean autoPlayPending;
    private boolean playlistIsExpandable;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the context-menu entries and the handling of the chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The uri of the last stream whose info fetch returned null. It is saved in the bundle across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * -1 in both pending fields means no ringtone request is waiting for a permission or the
     * settings screen.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    AudioItem pendingTrackInfoItem;
    private MenuItem refreshMenuItem;
    private PlayerType playMode = PlayerType.STREAM;
    private boolean timeHidden = false;
    private int displayRotation = -1;
    /**
     * A track index requested by the launching intent, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so posted
     * dialog work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Menu group ids. Groups 1 to 3 also serve as permission request codes in
     * requestRingtonePermission.
     */
    private final static int SET_RINGTONE = 1;
    private final static int SET_NOTIFICATION_SOUND = 2;
    private final static int SET_ALARM_SOUND = 3;
    private final static int SHARE_TRACK = 4;
    private final static int SHOW_TRACK_INFO = 6;
    private final static int DOWNLOAD_AND_PLAY = 11;
    private final static int QUEUE_DOWNLOAD = 12;
    private final static int CANCEL_DOWNLOAD = 13;
    private final static int PLAY_PODCAST = 14;
    private final static int PLAY_VIDEO = 15;
    private final static int PAUSE_TRACK = 16;
    private final static int STOP_TRACK = 17;
    private final static int SET_ZERO_POSITION = 18;
    private final static int REMOVE_FROM_CACHE = 19;
    /**
     * Managed dialog ids, a numbering separate from the menu groups.
     */
    private final static int ALERT_SHOW_TRACK_INFO = 2;
    private final static int ALERT_GET_TRACK_INFO = 3;
    private static final int WRITE_SETTINGS_CODE = 50;

    private static boolean featureEnabled = true;
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Always yields "radio_event", the lower-cased content type with a suffix.
     */
    private static String getEventName() {
        String content = "Radio";
        String eventName = content.toLowerCase() + "_event";
        return eventName;
    }

    private Toast toast = null;

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }
    /**
     * The share item is forced to always show as an action. The refresh item is kept only when
     * needRefreshAction is set, and is remembered for showRefreshProgress, which runs now if it
     * was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // With a current track in the service, the share text is its now-playing text,
                // unless that is the no-track string, followed by a shareable uri. Otherwise the
                // playlist's current item is described, and an empty result falls back to text
                // naming the theme colour.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColorIndex));
                }
                Intent serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(serviceIntent);
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // The repeat items are consumed only when a playlist exists. Without one they fall
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }
            // consumed stays false for both shuffle items, so they are also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so restoreListPosition can return to it
                // after the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            }
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }
    /**
     * The mode is applied to both the screen's playlist and the service's playlist, which can be
     * the same object, and is persisted as "PLAYLIST_MODE" for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText) {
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
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }
    /**
     * Repeat goes through the service's setter, then onto the local playlist, and is persisted as
     * "REPEAT_MODE". A null or empty feedback text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText)  {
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
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

}
