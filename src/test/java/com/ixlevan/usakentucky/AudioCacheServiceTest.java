/*
 * Drives AudioCacheService only through start intents and watches the local broadcasts it sends in
 * reply. Downloads go to the local radio server, so the service's real worker services and threads
 * do the work. send starts a command on the cache service. runUntil starts any services it asked
 * for, idles the main looper and polls a condition. await uses runUntil to wait for a named
 * broadcast and takes that broadcast out of the list. One startId counter numbers every start
 * command, across the cache service and the workers it starts.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs through its own intents, with its workers run as the system would run
 * the services it starts, and the downloads served by the local radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by action, broadcast and extra names; send and await build full names
     * from it.
     */
    private static final String P = "com.ixlevan.usakentucky.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";

    /**
     * Filled by the receiver registered in setUp and drained by await, so a test sees each
     * broadcast once.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per worker service class, kept so later starts reach the same instance and
     * tearDown can destroy it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<>();
    private Application app;
    private ServiceController<AudioCacheService> cache;
    /**
     * Shared by send and runUntil so every start command, to any service, gets a fresh id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        RadioTestSupport.startRadioServer();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every reply the cache service sends is matched here, so await can wait for any of them.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if all its categories are in the filter, so this lets
        // replies that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    /** The broadcast manager outlives the test, so the services leave it as they would on a device. */
    @After
    public void tearDown() {
        cache.destroy();
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
    }

    @Test
    public void downloadPutsTheServedFileInTheCacheDirectory() throws Exception {
        // The file's bytes are fetched again in the test and compared with the cached copy, so the
        // content is checked and not just the file's existence.
        String uri = RadioTestSupport.stationUrl(100130) + "/files/track1.mp3";
        send("DOWNLOAD", FROM_URI, uri);

        Intent downloaded = await("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        File file = new File(downloaded.getStringExtra(TO_PATH));
        // The downloaded file must sit directly in the service's cache path.
        assertEquals(new File(cache.get().getCachePath()), file.getParentFile());
        assertArrayEquals(fetch(uri), Files.readAllBytes(file.toPath()));
        assertTrue(cache.get().isDownloaded(uri));
    }

    @Test
    public void aFileAlreadyInTheCacheLeavesNoDownloadNotification() throws Exception {
        String uri = RadioTestSupport.stationUrl(100135) + "/files/track1.mp3";
        send("DOWNLOAD", FROM_URI, uri);
        await("DOWNLOADED");

        // The same URI again must be answered from the cache rather than downloaded a second time.
        send("DOWNLOAD", FROM_URI, uri);

        await("ALREADY_IN_CACHE");
        // The service has left the foreground, so no download notification stays behind.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void savedEntriesComeBackWhenLoadedInANewService() throws Exception {
        String uri = RadioTestSupport.stationUrl(100131) + "/files/track2.mp3";
        send("DOWNLOAD", FROM_URI, uri);
        await("DOWNLOADED");
        // Taken before saving so the reloaded entry can be compared with what was live.
        CacheItem saved = cache.get().getCacheItem(uri);
        send("SAVE_CACHE", FILENAME, "saved_cache.dat");
        await("SAVED");

        // As after a restart: a new service, and no map of the file in memory.
        cache.destroy();
        AudioCacheService.registerCacheMap("saved_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        send("LOAD_CACHE", FILENAME, "saved_cache.dat");
        runUntil(() -> AudioCacheService.getCacheMap("saved_cache.dat") != null);
        // The loaded map is only consulted once it is selected as the service's current cache.
        cache.get().selectCache("saved_cache.dat");

        CacheItem loaded = cache.get().getCacheItem(uri);
        assertTrue(loaded.downloaded);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = RadioTestSupport.stationUrl(100132) + "/files/track3.mp3";
        send("DOWNLOAD", FROM_URI, uri);
        String path = await("DOWNLOADED").getStringExtra(TO_PATH);

        send("DELETE", FROM_URI, uri);

        assertEquals(path, await("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.get().isDownloaded(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedIsStillReported() throws Exception {
        String uri = RadioTestSupport.stationUrl(100136) + "/files/track2.mp3";
        send("DOWNLOAD", FROM_URI, uri);
        String path = await("DOWNLOADED").getStringExtra(TO_PATH);
        List<Runnable> deletes = new ArrayList<>();
        // AsyncTask work is queued in this list instead of running, so the delete can be made to
        // finish after the service is gone.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);

        send("DELETE", FROM_URI, uri);
        cache.destroy();
        // The queued delete now runs against a destroyed service and must still broadcast DELETED.
        deletes.forEach(Runnable::run);

        assertEquals(path, await("DELETED").getStringExtra(TO_PATH));
        // A live service is rebuilt so tearDown destroys a created service, as in every other
        // test.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @Test
    public void aDownloadThatFailsReportsError() throws Exception {
        String uri = RadioTestSupport.stationUrl(100130) + "/files/missing.mp3";
        send("DOWNLOAD", FROM_URI, uri);

        // The ERROR broadcast's FILE extra carries the server's failure, which includes the 404
        // status for a missing file.
        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(uri).state);
        assertFalse(cache.get().isDownloaded(uri));
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = RadioTestSupport.stationUrl(100133) + "/files/track1.mp3";
        cache.get().selectCache("first_cache.dat");
        send("DOWNLOAD", FROM_URI, uri);
        cache.get().selectCache("second_cache.dat");

        await("DOWNLOADED");
        // The finished download is written to the file it started under, which SAVED confirms.
        await("SAVED");

        // The entry is missing from the now-current second map, so the result went only to the
        // first file.
        assertFalse(cache.get().hasEntry(uri));
        try (InputStream in = app.openFileInput("first_cache.dat")) {
            // Read back with capacity 10, the first file shows the item as downloaded.
            assertTrue(AudioCacheMap.read(in, 10).isItemDownloaded(uri));
        }
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        // A stream path whose download does not end by itself, so the state holds at DOWNLOADING
        // until the cancel.
        String uri = RadioTestSupport.stationUrl(100134) + "/stream1";
        send("DOWNLOAD", FROM_URI, uri);
        runUntil(() -> cache.get().getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.get().cancelDownload(uri);

        runUntil(() -> cache.get().getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        File file = new File(cache.get().getCachedFilePath(uri));
        assertFalse(file.exists());
        // Neither the final file nor the partial .part file may remain after a cancel.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    private void send(String action, String extra, String value) {
        // An explicit intent to AudioCacheService; the action name is the prefix plus the job.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        cache.withIntent(intent.putExtra(extra, value)).startCommand(0, ++startId);
    }

    /** Runs everything until the service broadcasts the action, and returns that broadcast. */
    private Intent await(String action) throws Exception {
        String name = P + "AudioCache.broadcast." + action;
        runUntil(() -> broadcasts.stream().anyMatch(b -> name.equals(b.getAction())));
        Intent found = broadcasts.stream().filter(b -> name.equals(b.getAction())).findFirst().get();
        // Removing the match lets a later await for the same action wait for a new broadcast
        // instead of finding this one.
        broadcasts.remove(found);
        return found;
    }

    /**
     * Starts the services that were asked for (one instance per service, as on a device) and runs
     * the main looper, while the workers' threads run by themselves, until the condition holds.
     */
    private void runUntil(BooleanSupplier condition) throws Exception {
        // Ten seconds of wall time, because the download threads run in real time, not on
        // Robolectric's clock.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent started;
            // getNextStartedService removes each intent it returns, so this loop delivers every
            // pending start exactly once.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                ServiceController<? extends Service> worker = workers.get(type);
                if (worker == null) {
                    // The controller is created only the first time; later starts for the same
                    // class go to the existing instance through startCommand.
                    worker = Robolectric.buildService(type, started).create();
                    workers.put(type, worker);
                }
                worker.withIntent(started).startCommand(0, ++startId);
            }
            // Idling the main looper delivers queued broadcasts and any results the workers posted
            // back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the worker threads time to move on before the condition is
            // checked again.
            Thread.sleep(10);
        }
    }

    /**
     * Reads the served bytes directly from the server, without the service, as the reference for
     * the cached file.
     */
    private static byte[] fetch(String uri) throws Exception {
        try (InputStream in = new URL(uri).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }
}
