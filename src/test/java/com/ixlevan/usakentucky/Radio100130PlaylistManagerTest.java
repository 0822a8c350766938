/*
 * Runs Radio100130_PlaylistManager's EXPAND, LOAD and CANCEL intents synchronously and checks the
 * broadcasts and stored status each leaves. An expand fetches the station's remote playlist from
 * the local server, can save it, and replaces the manager's current playlist; a load then reads
 * the file back into an equal but separate playlist. Loads report stale, unreadable and missing
 * files through PLAYLIST_NOT_LOADED with a status. Expand needs a current playlist; without one,
 * or after a cancel that arrives first, it reports ERROR. run creates a fresh service instance per
 * intent, handles it, then idles the main looper so the local broadcasts are delivered.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio100130PlaylistManagerTest {

    /**
     * Actions and broadcasts are scoped to this station's manager by this prefix.
     */
    private static final String PREFIX = "com.ixlevan.usakentucky.Radio100130.PlaylistManager.";
    /**
     * Extras use a shared prefix with no station name in it.
     */
    private static final String EXTRA = "com.ixlevan.usakentucky.PlaylistManager.extra.";
    private static final String FILENAME = "Radio100130_playlist.json";
    private static final String ID = "com.ixlevan.usakentucky.Radio100130";
    private static final String FOLDER = "Radio100130/radio_playlist_0";
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        RadioTestSupport.startRadioServer();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Both success and failure replies are captured, so the tests can assert the exact list of
        // replies.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandFetchesThePlaylistFromTheServerSavesItAndLoadsItBack() {
        // EXPAND works on the current playlist; this empty one supplies the id and folder the
        // expanded playlist keeps.
        Radio100130_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(ID, FOLDER).build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app,
                Radio100130_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio100130_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio100130_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio100130_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio100130_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        run(expand);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastNames());
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // readStatus gives the status the manager last stored, here SAVED after an expand with
        // save.
        assertEquals(PlaylistStatus.SAVED, Radio100130_PlaylistManager.readStatus(app));
        Playlist expanded = Radio100130_PlaylistManager.getCurrentPlaylist();
        String server = RadioTestSupport.stationUrl(100130);
        assertEquals(2, expanded.size());
        assertEquals(server + "/stream1", expanded.getUri(0));
        assertEquals(server + "/stream2", expanded.getUri(1));
        assertEquals("Radio 100130 stream 1 (128 kbps)", expanded.getItem(0).title);
        assertEquals(true, expanded.getItem(1).type.isLiveStream());
        assertEquals(FOLDER, expanded.folder);

        broadcasts.clear();
        // Loading the file just written replaces the current playlist with a new object read from
        // disk.
        run(Radio100130_PlaylistManager.createLoadIntent(app, FILENAME));

        assertEquals(List.of("PLAYLIST_LOADED"), broadcastNames());
        // A successful load of a recent file stores FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio100130_PlaylistManager.readStatus(app));
        Playlist loaded = Radio100130_PlaylistManager.getCurrentPlaylist();
        // Separate instance but equal content: same id, folder, items, titles and descriptions.
        assertNotSame(expanded, loaded);
        assertEquals(true, loaded.isSameAs(expanded));
        assertEquals(FOLDER, loaded.folder);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(true, AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
        }
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        // An empty playlist is enough here, since only the file's age and contents matter.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(ID, FOLDER).build())
                .save(app, FILENAME);
        File file = app.getFileStreamPath(FILENAME);

        file.setLastModified(System.currentTimeMillis() - 25 * HOUR);
        assertEquals("STALE", load(null));
        assertEquals(PlaylistStatus.STALE, Radio100130_PlaylistManager.readStatus(app));
        // A max age of 0 loads a file of any age.
        assertEquals("PLAYLIST_LOADED", load(0L));
        // A file from the future is stale too.
        file.setLastModified(System.currentTimeMillis() + HOUR);
        assertEquals("STALE", load(null));
        file.setLastModified(System.currentTimeMillis() - 23 * HOUR);
        assertEquals("PLAYLIST_LOADED", load(null));

        // A file that is not a playlist is found but cannot be parsed, which gives ERROR_LOADING.
        OutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        out.write("<html>not a playlist</html>".getBytes("UTF-8"));
        out.close();
        assertEquals("ERROR_LOADING", load(null));

        file.delete();
        // With the file gone the status is NOT_FOUND, and it is stored as well as broadcast.
        assertEquals("NOT_FOUND", load(null));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio100130_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        // With no current playlist, EXPAND has nothing to work on.
        Radio100130_PlaylistManager.setCurrentPlaylist(null);

        run(new Intent(PREFIX + "action.EXPAND", null, app, Radio100130_PlaylistManager.class));

        assertEquals(List.of("ERROR"), broadcastNames());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // After the error the manager no longer reports itself as loading or expanding.
        assertEquals(false, Radio100130_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        Radio100130_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(ID, FOLDER).build());
        IntentServiceController<Radio100130_PlaylistManager> manager =
                Robolectric.buildIntentService(Radio100130_PlaylistManager.class,
                        new Intent(PREFIX + "action.EXPAND")).create();
        // CANCEL comes in through onStartCommand before EXPAND is handled, so the expand finds
        // itself already cancelled.
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The cancelled expand is reported by a single ERROR, with CANCELLED_EXPANDING as the
        // stored status.
        assertEquals(List.of("ERROR"), broadcastNames());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio100130_PlaylistManager.readStatus(app));
    }

    /** Runs a LOAD; returns PLAYLIST_LOADED, or the status a PLAYLIST_NOT_LOADED reports. */
    private String load(Long maxAgeMillis) {
        broadcasts.clear();
        Intent load = new Intent(PREFIX + "action.LOAD", null, app,
                Radio100130_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILENAME);
        // Leaving the extra out makes the load use its default max age.
        if (maxAgeMillis != null) {
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis.longValue());
        }
        run(load);
        // Every load must answer with exactly one broadcast, either loaded or not loaded.
        assertEquals(1, broadcasts.size());
        Intent answer = broadcasts.get(0);
        return answer.getAction().endsWith("PLAYLIST_LOADED") ? "PLAYLIST_LOADED"
                : answer.getStringExtra(EXTRA + "STATUS");
    }

    private void run(Intent intent) {
        // A new service instance handles each intent synchronously, so no state carries between
        // runs inside the service object.
        Robolectric.buildIntentService(Radio100130_PlaylistManager.class, intent).create()
                .handleIntent();
        // Idling delivers the broadcasts the handler sent to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcastNames() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Strips the station's broadcast prefix, leaving names such as PLAYLIST_LOADED for
            // comparison.
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names;
    }
}
