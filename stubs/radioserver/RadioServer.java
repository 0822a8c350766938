package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the stations' streaming servers: a small HTTP server on 127.0.0.1 that plays
 * each station's part on its own port, 18000 + (station number - 100000), e.g. station 100130 on
 * 18130. Per port it serves:
 * <ul>
 * <li>{@code /listen.pls} and {@code /listen.m3u}: the station's two streams, either format;</li>
 * <li>{@code /stream1} (128 kbps) and {@code /stream2} (64 kbps): endless silent MPEG audio at the
 * pace it plays, with Shoutcast-style icy headers; each open connection counts as a listener;</li>
 * <li>{@code /7.html}: the classic status line "currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle", from the listeners it counts and the song
 * its rotation is at;</li>
 * <li>{@code /files/track1.mp3} to {@code /files/track3.mp3}: downloadable silent MPEG audio of
 * 2, 4 and 6 seconds; any other name is 404.</li>
 * </ul>
 * Ports that another process already serves are left to it. Start it with {@link #main}.
 */
public final class RadioServer {

    public static final int FIRST_STATION = 100130;
    public static final int LAST_STATION = 100164;
    /**
     * Only reported on the status line; stream() takes any number of listeners, where a Shoutcast
     * server turns away listeners past its limit.
     */
    public static final int MAX_LISTENERS = 100;
    /** How long each song of the rotation lasts. */
    public static final long SONG_MILLIS = 3 * 60 * 1000;
    public static final String[] FILES = {"track1.mp3", "track2.mp3", "track3.mp3"};
    /** MPEG-1 Layer III at 44.1 kHz plays 44100 / 1152 frames a second: 38, near enough. */
    private static final int FRAMES_PER_SECOND = 38;

    private static final String[] SONGS = {
        "Blue Moon Over Harlan - The Ridge Runners",
        "Cumberland Gap Morning - Sadie Lane",
        "Bourbon Street Lights - Cole Whitaker",
        "Red River Crossing - The Hollow Pines",
        "Daybreak in Paducah - Mae Ellison",
        "Last Train to Lexington - Jesse Boone",
        "Bluegrass Sunday - The Caney Fork Band",
        "Ohio River Wind - Lila Mercer",
    };

    private final long startMillis = System.currentTimeMillis();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "radio-server");
        thread.setDaemon(true);
        return thread;
    });

    /** What one station's server knows about its listeners. */
    private static final class Station {
        final int number;
        int listeners;
        int peakListeners;
        final Set<String> uniqueListeners = new HashSet<String>();

        Station(int number) {
            this.number = number;
        }
    }

    public static int portOf(int station) {
        return 18000 + (station - 100000);
    }

    /** Listens on every station port that is free; returns the number of ports it took. */
    public synchronized int start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int number = FIRST_STATION; number <= LAST_STATION; number++) {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(loopback, portOf(number)), 50);
            } catch (BindException inUse) {
                continue;
            }
            Station station = new Station(number);
            server.createContext("/", exchange -> handle(station, exchange));
            server.setExecutor(executor);
            server.start();
            servers.add(server);
        }
        return servers.size();
    }

    public synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        executor.shutdownNow();
    }

    private void handle(Station station, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + portOf(station.number);
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "text/plain", "Method not allowed");
            } else if (path.equals("/listen.pls")) {
                sendText(exchange, 200, "audio/x-scpls", "[playlist]\n"
                        + "NumberOfEntries=2\n"
                        + "File1=" + base + "/stream1\n"
                        + "Title1=" + streamTitle(station, 1) + "\n"
                        + "Length1=-1\n"
                        + "File2=" + base + "/stream2\n"
                        + "Title2=" + streamTitle(station, 2) + "\n"
                        + "Length2=-1\n"
                        + "Version=2\n");
            } else if (path.equals("/listen.m3u")) {
                sendText(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                        + "#EXTINF:-1," + streamTitle(station, 1) + "\n"
                        + base + "/stream1\n"
                        + "#EXTINF:-1," + streamTitle(station, 2) + "\n"
                        + base + "/stream2\n");
            } else if (path.equals("/stream1")) {
                stream(station, exchange, 128);
            } else if (path.equals("/stream2")) {
                stream(station, exchange, 64);
            } else if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html", "<html><body>" + status(station)
                        + "</body></html>");
            } else if (path.startsWith("/files/") && fileSeconds(path.substring(7)) > 0) {
                byte[] audio = silence(128, fileSeconds(path.substring(7)) * FRAMES_PER_SECOND);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, audio.length);
                exchange.getResponseBody().write(audio);
            } else {
                sendText(exchange, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private static String streamTitle(Station station, int stream) {
        return "Radio " + station.number + " stream " + stream + " (" + (stream == 1 ? 128 : 64)
                + " kbps)";
    }

    /** The song the rotation is at, each station starting at its own place in it. */
    public String currentSong(int station) {
        long elapsed = (System.currentTimeMillis() - startMillis) / SONG_MILLIS;
        return SONGS[(int) ((station + elapsed) % SONGS.length)];
    }

    private String status(Station station) {
        synchronized (station) {
            // The stream status is always 1 and the bitrate always 128, even for stream2's 64 kbps
            // listeners; a Shoutcast server fills both from its live source.
            return station.listeners + ",1," + station.peakListeners + "," + MAX_LISTENERS + ","
                    + station.uniqueListeners.size() + ",128," + currentSong(station.number);
        }
    }

    /** Sends silent audio at the pace it plays until the listener hangs up. */
    private void stream(Station station, HttpExchange exchange, int kbps) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (station) {
            station.listeners++;
            station.peakListeners = Math.max(station.peakListeners, station.listeners);
            station.uniqueListeners.add(address);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Radio " + station.number);
            exchange.getResponseHeaders().set("icy-genre", "Country");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(kbps));
            exchange.getResponseHeaders().set("icy-pub", "1");
            exchange.getResponseHeaders().set("icy-url",
                    "http://127.0.0.1:" + portOf(station.number));
            // No icy-metaint header is sent and an Icy-MetaData request header is ignored, so the
            // audio carries no in-band song titles, unlike a Shoutcast server, which interleaves
            // them when a client asks.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            byte[] second = silence(kbps, FRAMES_PER_SECOND);
            while (true) {
                body.write(second);
                body.flush();
                Thread.sleep(1000);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (IOException hungUp) {
            // The listener closed the connection.
        } finally {
            synchronized (station) {
                station.listeners--;
            }
        }
    }

    private static int fileSeconds(String name) {
        for (int i = 0; i < FILES.length; i++) {
            if (FILES[i].equals(name)) {
                return 2 * (i + 1);
            }
        }
        return 0;
    }


    /**
     * Silent MPEG-1 Layer III mono frames at 44.1 kHz: a frame header and all-zero side
     * information and data, which decode to silence.
     */
    static byte[] silence(int kbps, int frames) {
        int bitrateIndex = (kbps == 128) ? 9 : 5;
        int frameLength = 144 * kbps * 1000 / 44100;
        byte[] audio = new byte[frameLength * frames];
        for (int i = 0; i < frames; i++) {
            int at = i * frameLength;
            audio[at] = (byte) 0xFF;
            audio[at + 1] = (byte) 0xFB;
            audio[at + 2] = (byte) (bitrateIndex << 4);
            audio[at + 3] = (byte) 0xC4;
        }
        return audio;
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Serves every station port until the process is stopped. */
    public static void main(String[] args) throws Exception {
        RadioServer server = new RadioServer();
        int ports = server.start();
        System.out.println("Radio server on 127.0.0.1 ports " + portOf(FIRST_STATION) + "-"
                + portOf(LAST_STATION) + " (" + ports + " taken here)");
        Thread.currentThread().join();
    }
}
