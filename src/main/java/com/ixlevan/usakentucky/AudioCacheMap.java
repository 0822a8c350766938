/*
 * A per-track cache index backed by an access-ordered LinkedHashMap, guarded by the object's own
 * lock. Lookups and puts move an entry to the youngest end. When the size passes capacity, the
 * eldest entry is removed inside the put and its file is deleted. Mutators create missing entries
 * on demand and then report to statusListener. getItem returns copies, so callers never hold the
 * live CacheItem.
 */
package com.ixlevan.usakentucky;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track uri, in least-recently-used order. Past its capacity
 * the eldest entry is dropped and its file deleted. Any thread may call it. Every change is told
 * to statusListener, which is how the owner knows the map needs saving. It is read from and
 * written to a stream as JSON.
 */
public class AudioCacheMap {

    /** Told when the file of an entry dropped for want of room was deleted, or could not be. */
    public interface DeleteListener {
        /**
         * from is the dropped entry's key; ok is File.delete's result.
         */
        void onDeleteResult(String from, String path, boolean ok);
    }

    /** Stands for "no map"; it is never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by the others; each use reads the field
     * once into a local first.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheBinding.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument true selects access order: every get or put, including the lookups in
        // getState and isItemDownloaded, moves the entry to the youngest end, while containsKey
        // does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 3, adding a fourth key makes size 4 > 3, so
                // the eldest entry is evicted; with capacity 0, every new entry is evicted right
                // after it is added.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // This runs inside the put, so it holds this map's lock, and the delete listener
                // is called under that lock.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Sets the entry's state, making the entry when there is none. */
    public synchronized void updateState(String key, CacheItem.CacheState state) {
        // entry inserts a blank item when the key is missing, which can itself evict the eldest
        // entry; the item is then changed in place, because map values are the live objects.
        CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void markDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    public synchronized void updateProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void updateProgressAndState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    public synchronized void putFilePath(String key, String path) {
        CacheItem item = entry(key);
        item.fileName = path;
        changed(key, item);
    }

    public synchronized boolean isItemDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** NONE when there is no entry. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the entry, or a blank item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /**
     * The path of the entry's file when the argument is a key ("" if the entry has no file yet),
     * otherwise the argument taken as a file name in the cache directory.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // Example: a key whose fileName is "abc.mp3" gives <dir>/abc.mp3; an argument that is not
        // a key, "x.mp3", also gives <dir>/x.mp3, and a non-key absolute path comes back
        // unchanged.
        return resolveCacheFilePath(item != null ? item.fileName : keyOrFileName);
    }

    /** The cache directory: "audio" in the app's cache on external storage. */
    public String getDirectory() {
        return new File(RadioApplication.getContext().getExternalCacheDir(), "audio").getPath();
    }

    /** A path in the cache directory for the uri's file, named by the uri's hash and last segment. */
    public String buildFilePath(String uri) {
        // The hash prints as eight zero-padded hex digits, with negative hash codes in their
        // unsigned 32-bit form. Example: the last segment "a b.mp3" becomes "a_b.mp3", giving
        // "<hash>_a_b.mp3".
        String name = String.format(Locale.US, "%08x", uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(getDirectory(), name).getPath();
    }

    /** A file name as a path in the cache directory; an absolute path or "" stays as it is. */
    public String resolveCacheFilePath(String fileName) {
        // Keeping "" means an entry without a file yields "" instead of the directory path.
        if (fileName.length() == 0 || new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /** Copies every entry of src into this map; where both have a key, src's entry wins. */
    public void mergeFrom(AudioCacheMap src) {
        // The source is copied under its own lock, and this map's lock is taken only afterwards,
        // so the two locks are never held together; putAll may then evict this map's eldest
        // entries and delete their files.
        Map<String, CacheItem> copies = src.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes the entries, eldest first, as a JSON array; the stream is left open. */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // Iterating entrySet does not reorder an access-ordered map, so entries are written
            // eldest first and read rebuilds the same order.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                entries.put(new JSONObject()
                        .put("key", e.getKey())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The writer is flushed but not closed, because closing it would close the caller's
        // stream.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(entries.toString());
        writer.flush();
    }

    /** Reads a map that write wrote, with no listeners. */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Collects the whole stream before parsing; the loop stops when read reports the end.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.downloaded = entry.getBoolean("downloaded");
                item.fileName = entry.getString("fileName");
                // valueOf throws IllegalArgumentException for an unknown state name, which is why
                // that exception is caught with JSONException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                // Entries are put in file order; if the file holds more than capacity, the
                // earliest are evicted while loading, and their files are deleted.
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Returns copies so mergeFrom can insert them without two maps sharing one CacheItem.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), copyOf(e.getValue()));
        }
        return copies;
    }

    /**
     * Not synchronized itself; every caller is a synchronized method, so the lookup and the insert
     * happen under one lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // The listener receives only the key and the state, even when only progress, the path or
        // the downloaded flag changed.
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    /** Deletes the file of an entry dropped for want of room, if it has one, and tells deleteListener. */
    private void evict(String key, CacheItem item) {
        String path = resolveCacheFilePath(item.fileName);
        File file = new File(path);
        // Only a file that exists is deleted and reported; an entry with no file on disk is
        // dropped silently.
        if (file.exists()) {
            boolean ok = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, path, ok);
            }
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
