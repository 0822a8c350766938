/*
 * Exercises AudioService's playback through its play, pause and stop intents, using a station
 * playlist of streams served by the local radio server. The main looper is idled after each
 * command, so the state broadcasts arrive in order, and Robolectric's clock is advanced to get
 * past the preparation delay. A second test starts playback for a playlist the service does not
 * yet hold. The service hands the load to the playlist manager through a pending intent, and the
 * manager's load then leads to playback.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The station's activity class name, which also serves as the playlist id and the component
     * the notification opens.
     */
    private static final String ID = "com.ixlevan.usakentucky.Radio100130";
    private static final String FILENAME = "Radio100130_playlist.json";

    private Application app;
    /**
     * State names in broadcast order, so tests can assert the whole sequence of transitions.
     */
    private final List<String> states = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        RadioTestSupport.startRadioServer();
        // Registers station 100130's streams so its playlist entries can be prepared and played.
        RadioTestSupport.registerStreams(100130);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service instance is reached through the binder's reference so the tests can call its
        // methods directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start))
                .serviceReference.get();
        // Built from the station's resource arrays under its playlist folder, the same inputs the
        // playlist manager uses.
        playlist = new Playlist.PlaylistExpander(ID, "Radio100130/radio_playlist_0").expand(
                app.getResources().getStringArray(R.array.Radio100130_track_files),
                app.getResources().getStringArray(R.array.Radio100130_track_titles),
                app.getResources().getStringArray(R.array.Radio100130_track_descriptions),
                app.getResources().getStringArray(R.array.Radio100130_track_types)).build();
    }

    @Test
    public void playPausesAndStopsTheStationsStream() {
        service.setPlaylist(playlist);

        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        // Right after the play command only Preparing has been broadcast; Playing needs the clock
        // moved past the preparation delay.
        assertEquals(List.of("Preparing"), states);
        settle(RadioTestSupport.PREPARATION_DELAY_MILLIS);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());

        // The foreground notification's content intent must open the station activity and mark
        // that it came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        send(new Intent(service.getPauseAction(), null, app, AudioService.class));
        send(new Intent(service.getStopAction(), null, app, AudioService.class));

        // Pause and stop each broadcast their state at once, with no clock advance needed.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Stopped"), states);
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // After a stop the position is -1 and the now-playing text falls back to the no_track
        // string.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldLoadsItThroughTheManager() throws Exception {
        // The saved file is what the manager's load intent will read back.
        new Playlist.PlaylistLoader(playlist).save(app, FILENAME);
        Intent load = Radio100130_PlaylistManager.createLoadIntent(app, FILENAME);

        // The service holds no playlist in this test, so it needs the id, the manager's action
        // prefix and the pending load intent to obtain one.
        send(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, ID)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                        Radio100130_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app,
                        1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Firing the pending intent shows up as a started service whose action is the load action.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        IntentServiceController<Radio100130_PlaylistManager> manager =
                Robolectric.buildIntentService(Radio100130_PlaylistManager.class, sent).create();
        // Handling the load in the manager delivers the playlist back to the service, which then
        // prepares and plays track 0.
        manager.handleIntent();
        settle(RadioTestSupport.PREPARATION_DELAY_MILLIS);

        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(playlist.getUri(0), service.getCurrentItem().uri);
    }

    private void send(Intent intent) {
        // Every command uses start id 1; the tests never stop the service by id.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused main looper's clock forward so delayed callbacks such as preparation
     * completion run.
     */
    private static void settle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
