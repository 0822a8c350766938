/*
 * Owns at most one MediaPlayer and drives it from commands sent to onStartCommand. play picks an
 * index in the current Playlist. It resumes a paused player when the item is the same, and
 * otherwise startTrack builds a fresh player and prepares it asynchronously. Every state change
 * goes through setState, which copies the state into the playlist, manages foreground status and
 * the notification, and broadcasts it. A PLAY for another playlist fires the caller's
 * PendingIntent and waits for the manager's broadcast; it then takes the playlist from the static
 * loadedPlaylist that the manager fills.
 */
package com.ixlevan.usakentucky;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through a MediaPlayer, one at a time, moving on by the
 * playlist's shuffle and repeat modes. Stations bind to it (START) and send it PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS; it reports through local broadcasts and shows a notification while it plays
 * that opens the station of the playlist. A PLAY for a playlist it does not hold has the
 * playlist's manager load it first.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.ixlevan.usakentucky.audio.action.START";
    public static final String ACTION_PLAY = "com.ixlevan.usakentucky.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.ixlevan.usakentucky.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.ixlevan.usakentucky.audio.action.STOP";
    public static final String ACTION_NEXT = "com.ixlevan.usakentucky.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.ixlevan.usakentucky.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.ixlevan.usakentucky.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usakentucky.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.ixlevan.usakentucky.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.ixlevan.usakentucky.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.ixlevan.usakentucky.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usakentucky.extra.ERROR_MESSAGE";
    /** Set on the intent that the notification opens a station with. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    public static final String BROADCAST_STATE_CHANGED = "com.ixlevan.usakentucky.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.ixlevan.usakentucky.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.ixlevan.usakentucky.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.broadcast.ERROR";

    private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The latest playlist a manager loaded fresh from its file. */
    private static volatile Playlist loadedPlaylist;

    /** The kind of player the stations asked for (3: a radio's playlist). */
    public int playerType;

    /**
     * Stations share this very object through getPlaylist; setState copies each new state into its
     * playbackState.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Stopped means there is no player; stopPlayback is the only place that sets it, right after
     * releasing the player.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    /**
     * Set by startTrack and cleared by releasePlayer; pause and resume call into it only in the
     * Playing or Paused state, which are reached only after a player exists.
     */
    private MediaPlayer player;
    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;

    /**
     * These three fields describe a PLAY waiting for its playlist; the receiver is non-null while
     * that wait is registered.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private BroadcastReceiver playlistLoadReceiver;

    /** A manager loaded this playlist fresh from its file; called on the manager's worker. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A manager expanded the playlist again; the argument is the playlist before expanding. A
     * copy of it loaded earlier is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // The field is read once into a local, and only a held copy that isSameAs the expanded
        // playlist is cleared; a copy of any other playlist stays.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        // Notification channels exist only from API 26, so older versions skip this and use the
        // builder's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    /** A station binds with START and its player type. */
    @Override
    public IBinder onBind(Intent intent) {
        if (ACTION_START.equals(intent.getAction())) {
            // Only a START bind updates playerType, keeping the last value when the extra is
            // absent; every bind returns a new ServiceBinder around this service.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without a track index, PLAY uses the playlist's current index, or 0 when no playlist
            // is held yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming another id, or any id while no playlist is held, goes through the
            // loader; a PLAY without an id uses the playlist in hand, and play ignores it when
            // there is none.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // The playlist moves its own index first and play reads it back; NEXT and PREVIOUS are
            // dropped when no playlist is held.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters a pending load receiver so the broadcast manager keeps no reference to the
        // destroyed service, then frees the player.
        stopWaitingForPlaylist();
        releasePlayer();
        super.onDestroy();
    }

    /** Whether a PLAY that waits for its playlist starts playing once the playlist arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The playlist being played: the very object, so a station may change its modes. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Stops the current track at once and lets go of it, so its file may be deleted. */
    public void stopPlayback() {
        // Clearing the awaited id and the receiver cancels a PLAY still waiting for its playlist,
        // so a late load answer cannot start playback.
        awaitedPlaylistId = null;
        stopWaitingForPlaylist();
        releasePlayer();
        currentItem = null;
        setNowPlayingText(getString(R.string.no_track));
        // true removes the notification along with the foreground status.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    /** The position in the current track in milliseconds, or -1 when there is none. */
    public int getPosition() {
        // Preparing is excluded because the player has no meaningful position until preparation
        // finishes.
        if (player == null || state == PlaybackState.Stopped || state == PlaybackState.Preparing) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    /** The title of the current track, or the no_track text. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track being played, prepared or paused, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** True when the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Plays the track at this index; the track already in hand resumes or plays on. */
    private void play(int index) {
        // A missing playlist or an invalid index is ignored without an error broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index moves before the same-item check, so even a request that changes nothing
        // leaves the playlist pointing at index.
        playlist.setCurrentIndex(index);
        // Example: Paused on track 2, PLAY 2 resumes from the paused position; Playing or
        // Preparing track 2, PLAY 2 does nothing; a different item, or the Stopped state, starts
        // the track over.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                broadcastPosition();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(final AudioItem item) {
        // The old player is released before a new one is made, so no more than one MediaPlayer is
        // alive.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // MediaPlayer calls these listeners on the looper of the thread that created it, here the
        // main thread, so they do not race with onStartCommand.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
                broadcastPosition();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Advancing with AUTOMATIC and getting no next item means the playlist has ended,
                // and playback stops.
                playlist.next(Playlist.AdvanceReason.AUTOMATIC);
                AudioItem next = playlist.getCurrentItem();
                if (next != null) {
                    // startTrack releases the finished player first, so this callback does not
                    // touch mediaPlayer afterwards.
                    startTrack(next);
                } else {
                    stopPlayback();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener; item is the captured track, so the message names the one
                // that failed.
                stopPlayback();
                broadcastError(getString(R.string.audio_service_cannot_play, item.title));
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath(item));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // Closing the descriptor right after setDataSource does not affect playback, since
                // the player keeps its own reference to the data.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback later and switches to Playing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions from setDataSource or prepareAsync are reported the same way as
            // IOExceptions: stop, then an error broadcast.
            stopPlayback();
            broadcastError(getString(R.string.audio_service_cannot_play, item.title));
            return;
        }
        // The title is set before setState, because setState(Preparing) builds the notification
        // from nowPlayingText.
        setNowPlayingText(item.title);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // A pause is ignored unless Playing; a pause while Preparing does not prevent onPrepared
        // from starting the track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private String assetPath(AudioItem item) {
        String folder = playlist.folder;
        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder, the uri is
        // the asset path itself.
        return (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Has the playlist's manager load the playlist (through the PLAY intent's load intent) and
     * plays the track once it is loaded, unless a station turned auto play off meanwhile.
     */
    private void requestPlaylist(Intent playIntent, String playlistId, int index) {
        // The prefix builds the manager's three answer actions, for example "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        String prefix = playIntent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (prefix == null || loadIntent == null) {
            broadcastError(getString(R.string.audio_service_no_playlist));
            return;
        }
        // A newer request replaces an earlier wait, so only the last PLAY's playlist and index are
        // kept.
        stopWaitingForPlaylist();
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        // Auto play is switched on for each new wait; a station that calls setAutoPlay(false)
        // before the answer arrives makes the loaded playlist be ignored.
        autoPlay = true;
        String title = playIntent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title shows at once, so stations can display it while the playlist loads.
            setNowPlayingText(title);
        }
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPlaylistLoadAnswered(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent ends the wait at once, with the same error a failed load
            // gives.
            stopWaitingForPlaylist();
            broadcastError(getString(R.string.audio_service_no_playlist));
        }
    }

    private void onPlaylistLoadAnswered(Intent intent) {
        String playlistId = awaitedPlaylistId;
        Playlist loaded = loadedPlaylist;
        // The receiver is removed before the answer is acted on, so each wait handles exactly one
        // broadcast, whatever its action.
        stopWaitingForPlaylist();
        // Three checks must agree: the action is PLAYLIST_LOADED, the static loadedPlaylist has
        // the awaited id, and the broadcast's id extra matches it; NOT_LOADED, ERROR or any
        // mismatch report no_playlist.
        if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED") && loaded != null
                && loaded.id.equals(playlistId)
                && playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
            if (autoPlay) {
                playlist = loaded;
                play(awaitedTrackIndex);
            }
        } else {
            broadcastError(getString(R.string.audio_service_no_playlist));
        }
    }

    private void stopWaitingForPlaylist() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Preparing and Playing keep the service in the foreground with an ongoing notification.
        // Paused leaves the foreground but reposts a non-ongoing notification under the same id,
        // so it stays visible and can be swiped away. Stopped touches neither, because
        // stopPlayback has already removed the notification.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Receivers get the state as its enum name together with the current player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    /** The notification of the current track; tapping it opens the station of the playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText((currentItem != null) ? currentItem.description : null)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the activity's class name, so it has to name the station
            // activity; SINGLE_TOP reuses an instance already on top instead of opening a second
            // one.
            Intent station = new Intent().setClassName(this, playlist.id)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent whose extras are replaced by the latest ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, station,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // A position of -1 from getPosition is sent as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every local broadcast gets CATEGORY_DEFAULT, so receivers' filters must include it, as
        // requestPlaylist's filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
