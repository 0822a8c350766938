/*
 * Holds the tracks of one station and moves a current index through them, while two nested
 * builders make and persist such lists. PlaylistExpander gathers AudioItems from a station's
 * resource arrays, fetching remote .pls or .m3u files on a worker thread when asked, and build
 * copies them into a fresh Playlist. PlaylistLoader writes a Playlist to a private JSON file and
 * reads one back, recording the file's modification time. Both builders use LoaderState, and their
 * setState refuses to leave CANCELLED, so a cancel from another thread sticks while the worker
 * keeps calling setState.
 */
package com.ixlevan.usakentucky;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index (-1 for none). The id is the class name of the
 * activity that owns the list. Playlists are made by a {@link PlaylistExpander} or read back by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: a user's step, or the end of the track being played. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    /**
     * Compared by isSameAs; the context constructor of PlaylistExpander sets it to the activity's
     * class name.
     */
    public String id;
    /** The asset folder of the tracks; an asset track is opened as folder + "/" + uri. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String creator;
    public PlaylistSource source;
    /**
     * The modes, source and playbackState are not written by PlaylistLoader, so a loaded list
     * always starts SEQUENTIAL, OFF, with no source and Stopped.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex does not check its argument, so isValidIndex
     * guards readers such as getCurrentItem.
     */
    private int currentIndex = -1;

    /**
     * Package-private: instances come from the two nested builders.
     */
    Playlist() {
    }

    /** Called before two playlists are compared; this model keeps no state that needs preparing. */
    public static void prepare() {
    }

    /**
     * True when an entry of the station arrays is a remote playlist, which only a manager can
     * expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only types is checked; files just bounds the loop, so the shorter array decides how many
        // entries count. A type name that is no AudioItem.Type constant throws
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size()-1, -1 included.
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    /** The item at the current index, or null when there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when the current index is -1.
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: both have this id. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id matches no other playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Steps back one track, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // From index 0 or from -1 it wraps to the last, e.g. with size 4: 0 goes to 3, 2 goes
            // to 1.
            currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. At the end of a track, repeat
     * ONE_TRACK stays on it; shuffle picks another track at random; past the last track the
     * list ends (-1) unless it repeats all. A user's step always moves on, from the last track
     * to the first.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int index;
            do {
                index = RANDOM.nextInt(items.size());
            } while (index == currentIndex);
            currentIndex = index;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // ONE_TRACK with an automatic advance returned earlier, so only an automatic advance
            // with repeat OFF ends the list at -1.
            boolean wrap = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
            currentIndex = wrap ? 0 : -1;
        }
    }

    /**
     * Builds a playlist from the four index-aligned station arrays: files, titles, descriptions
     * and track types (names of {@link AudioItem.Type}). An activity adds the entries as they are
     * with {@link #addTracks}; a manager's worker calls {@link #expand}, which downloads each
     * remote playlist and adds the streams it lists. Expanding can be cancelled from another
     * thread; a cancelled or failed expander builds no playlist.
     */
    public static class PlaylistExpander {
        public String id;
        /** The asset folder, which becomes the playlist's folder. */
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String creator;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Written by the worker and by cancel's thread, hence volatile; it starts PENDING and
         * addTracks never moves it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Holds the download in flight so cancel, on another thread, can disconnect it; null
         * between downloads.
         */
        private volatile HttpURLConnection connection;

        /** An expander for the playlist of this activity: its class name is the id. */
        public PlaylistExpander(Context context) {
            // getClass gives the runtime class, so a subclass of the activity gets its own id.
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the entries of the station arrays as they are. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The four arrays are read at the same index, so titles, descriptions and types must
            // be at least as long as files or this throws ArrayIndexOutOfBoundsException; an
            // unknown type name throws IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, each remote playlist replaced by the live streams it lists. Runs on
         * a worker thread; a download that fails makes the expander fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // Cancelling stops the loop before the next entry; items added so far stay, but
                // build will return null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.REMOTE_PLAYLIST) {
                        // A remote playlist becomes all the streams its file lists, possibly none;
                        // other types are added as they are.
                        items.addAll(download(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, so one filled by addTracks alone, still
            // PENDING, builds normally.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.creator = creator;
            // Copies the item references into the new list, so later changes to the expander's
            // list do not reach the playlist, though the AudioItem objects are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops expanding, breaking off a download in progress. */
        public void cancel() {
            // Set directly and before disconnecting, so the worker, when its broken stream throws,
            // already sees CANCELLED.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local, because the worker may null the field at any moment.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** A cancelled expander stays cancelled. */
        private synchronized void setState(PlaylistLoader.LoaderState newState) {
            // e.g. a cancel arriving during expand stays CANCELLED even though expand later calls
            // setState(FINISHED).
            if (!isCancelled()) {
                state = newState;
            }
        }

        /** Downloads a .pls or .m3u file and turns each of its entries into a live stream. */
        private List<AudioItem> download(String url, String title, String description)
                throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check below, so a cancel at any point after this finds a
            // connection to break.
            connection = http;
            List<String> lines = new ArrayList<String>();
            try {
                // A cancel that came before this download gets an empty list; openConnection alone
                // sends nothing over the network.
                if (isCancelled()) {
                    return new ArrayList<AudioItem>();
                }
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // getResponseCode is where the request is sent; any status but 200 fails the whole
                // expander.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } catch (IOException e) {
                // A disconnect from cancel surfaces here as an IOException; it is swallowed so
                // that cancelling does not look like a failure.
                if (isCancelled()) {
                    return new ArrayList<AudioItem>();
                }
                throw e;
            } finally {
                // Cleared on every path, so a later cancel does not disconnect a finished request.
                connection = null;
                http.disconnect();
            }
            // Entries are resolved against the playlist's own URL, so a relative entry such as
            // "live.mp3" lands in the same directory.
            URL base = new URL(url);
            // The format is told by content, not by extension: a first line "[playlist]" in any
            // case means PLS, anything else is read as M3U.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                return parsePls(base, lines, title, description);
            }
            return parseM3u(base, lines, title, description);
        }

        /** A .pls file: FileN=uri and TitleN=title lines, in the order of N. */
        private static List<AudioItem> parsePls(URL base, List<String> lines, String title,
                String description) throws IOException {
            TreeMap<Integer, String> files = new TreeMap<Integer, String>();
            TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Keys are lower-cased, so "File1" and "FILE1" both match; a line without '=', or
                // starting with it, gets an empty key and is ignored.
                String key = (equals > 0) ? line.substring(0, equals).toLowerCase() : "";
                if (key.matches("file\\d+")) {
                    // The TreeMap sorts numerically, so File10 follows File2; a repeated number
                    // keeps its last line.
                    files.put(Integer.valueOf(key.substring(4)),
                            line.substring(equals + 1).trim());
                } else if (key.matches("title\\d+")) {
                    titles.put(Integer.valueOf(key.substring(5)),
                            line.substring(equals + 1).trim());
                }
            }
            List<AudioItem> streams = new ArrayList<AudioItem>();
            for (Integer n : files.keySet()) {
                // An entry without a TitleN of the same number takes the station title.
                String streamTitle = titles.containsKey(n) ? titles.get(n) : title;
                // A malformed entry throws MalformedURLException, an IOException, which fails the
                // expander.
                streams.add(new AudioItem(new URL(base, files.get(n)).toString(), streamTitle,
                        description, AudioItem.Type.LIVE_STREAM));
            }
            return streams;
        }

        /** An .m3u file: a uri per line, each after an optional "#EXTINF:length,title" line. */
        private static List<AudioItem> parseM3u(URL base, List<String> lines, String title,
                String description) throws IOException {
            List<AudioItem> streams = new ArrayList<AudioItem>();
            String streamTitle = title;
            for (String line : lines) {
                // e.g. "#EXTINF:-1,Morning Show" sets the title "Morning Show" for the next uri
                // line only.
                if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    streamTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.startsWith("#")) {
                    streams.add(new AudioItem(new URL(base, line).toString(), streamTitle,
                            description, AudioItem.Type.LIVE_STREAM));
                    // Resetting means an entry without its own #EXTINF gets the station title, not
                    // the previous entry's.
                    streamTitle = title;
                }
            }
            return streams;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or reads one back together with the time the
     * file was last written. A manager may set {@link #state} to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** When the file was last written, in milliseconds since the epoch. */
        public long timestamp;
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * Null until load succeeds, unless the saving constructor supplied it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException when it is missing, IOException when it holds
         * no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // A cancel ends reading early; the check below keeps the partial text from
                    // being parsed.
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
                // lastModified returns 0 if the file is gone by now.
                timestamp = context.getFileStreamPath(filename).lastModified();
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // A cancelled load returns without error and leaves playlist unchanged, so callers
            // have to check isCancelled.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text));
                setState(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(filename + " holds no playlist", e);
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist getPlaylist(Context context) {
            // Null on a loader made without a playlist until load succeeds; a failed or cancelled
            // load leaves the previous value.
            return playlist;
        }

        /** Writes the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces the file's contents and keeps it readable by this app
                // only.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Read from the file system after closing, so it matches what load later reports
                // for the same file.
                timestamp = context.getFileStreamPath(filename).lastModified();
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancelled loader stays cancelled. */
        private synchronized void setState(LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null fields are absent from the file
            // and come back as null through fromJson's optString defaults.
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("creator", playlist.creator);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // id and tracks are required and throw JSONException when absent; the other playlist
            // fields fall back to null.
            playlist.id = json.getString("id");
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.creator = json.optString("creator", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track needs uri and type; title, description, artist, album and year may be
                // missing.
                AudioItem item = new AudioItem(track.getString("uri"),
                        track.optString("title", null), track.optString("description", null),
                        AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
