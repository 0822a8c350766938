/*
 * Checks the AudioCacheMap rules the cache service depends on, using bare maps keyed by track
 * URLs. Setting a state creates an entry and tells the status listener. mergeFrom lets the merged
 * map win on shared keys and copies its entries. File paths resolve from a key, a file name or a
 * full path. Access order decides which entry is evicted once capacity is passed, and an evicted
 * entry's file is deleted and reported.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevan.usakentucky.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of AudioCacheMap that the cache service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * These URLs serve only as map keys; nothing in this file fetches them.
     */
    private static final String TRACK1 = "http://127.0.0.1:18130/files/track1.mp3";
    private static final String TRACK2 = "http://127.0.0.1:18130/files/track2.mp3";
    private static final String TRACK3 = "http://127.0.0.1:18130/files/track3.mp3";

    @Test
    public void aStateForAnUnknownKeyMakesTheEntryAndIsTold() {
        // The first argument is the capacity, which only the eviction test pushes past; null means
        // no deletion listener.
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> told = new ArrayList<>();
        // Records each notification as "key STATE" so the exact sequence of notifications can be
        // compared.
        map.statusListener = (from, status) -> told.add(from + " " + status);

        map.updateState(TRACK1, CacheState.QUEUED);

        assertTrue(map.contains(TRACK1));
        assertEquals(CacheState.QUEUED, map.getState(TRACK1));
        // A state alone, even a new one, does not mark the item as downloaded.
        assertFalse(map.isItemDownloaded(TRACK1));
        assertEquals(Arrays.asList(TRACK1 + " QUEUED"), told);
    }

    @Test
    public void mergeKeepsTheMapsOwnEntriesAndTakesTheSourcesCopies() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.markDownloaded(TRACK1, true);
        loaded.putFilePath(TRACK1, loaded.buildFilePath(TRACK1));
        loaded.updateState(TRACK1, CacheState.DOWNLOADED);
        loaded.updateState(TRACK2, CacheState.READY);
        AudioCacheMap live = new AudioCacheMap(10, null);
        // TRACK1 is in both maps with different states; TRACK3 is only in the map being merged in.
        live.updateState(TRACK1, CacheState.ERROR);
        live.updateState(TRACK3, CacheState.QUEUED);

        loaded.mergeFrom(live);
        // Changing the source after the merge must not reach the merged map, which shows the merge
        // copied the entry.
        live.updateState(TRACK3, CacheState.DOWNLOADING);

        // On a shared key the source's entry replaces the whole loaded entry, including its
        // downloaded flag and file path.
        assertEquals(CacheState.ERROR, loaded.getState(TRACK1));
        assertFalse(loaded.isItemDownloaded(TRACK1));
        // A key with no file path gives an empty string, not null.
        assertEquals("", loaded.getFilePath(TRACK1));
        // TRACK2 exists only in the loaded map, so the merge leaves it as it was.
        assertEquals(CacheState.READY, loaded.getState(TRACK2));
        assertEquals(CacheState.QUEUED, loaded.getState(TRACK3));
    }

    @Test
    public void filePathOfAKeyIsItsEntrysFileAndOfAFileNameIsInTheCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = map.buildFilePath(TRACK1);
        map.putFilePath(TRACK1, path);
        map.updateState(TRACK2, CacheState.QUEUED);

        // buildFilePath places the file directly in the map's cache directory.
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertEquals(path, map.getFilePath(TRACK1));
        // Lookup by bare file name or by full path finds the same file as lookup by key.
        assertEquals(path, map.getFilePath(new File(path).getName()));
        assertEquals(path, map.getFilePath(path));
        assertEquals("", map.getFilePath(TRACK2));
    }

    @Test
    public void pastItsCapacityTheEldestEntryGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The deletion listener gets the key, the file path and whether the delete succeeded; only
        // key and result are recorded.
        AudioCacheMap map = new AudioCacheMap(2, (from, path, ok) -> deleted.add(from + " " + ok));
        File eldest = new File(map.buildFilePath(TRACK1));
        eldest.getParentFile().mkdirs();
        assertTrue(eldest.createNewFile());
        map.putFilePath(TRACK1, eldest.getPath());
        map.updateState(TRACK2, CacheState.READY);
        // Reading TRACK1 counts as a use, so TRACK2 becomes the least recently used entry.
        map.getState(TRACK1);

        // A third entry with capacity 2 evicts TRACK2, which has no file, so nothing is deleted or
        // reported.
        map.updateState(TRACK3, CacheState.QUEUED);

        assertFalse(map.contains(TRACK2));
        assertTrue(map.contains(TRACK1));
        assertTrue(eldest.exists());
        // Re-adding TRACK2 now evicts TRACK1, the least recently used, and its file goes with it.
        map.updateState(TRACK2, CacheState.QUEUED);
        assertFalse(map.contains(TRACK1));
        assertFalse(eldest.exists());
        assertEquals(Arrays.asList(TRACK1 + " true"), deleted);
    }
}
