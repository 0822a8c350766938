/*
 * Keeps one RadioServer per JVM in a static field and tells Robolectric's media player about each
 * station's two streams. Tests call startRadioServer before building station URLs, and call
 * registerStreams again in every test because the registrations do not outlive a test.
 */
package com.ixlevan.usakentucky;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import radioserver.RadioServer;

/** The local radio server and the media player's knowledge of its streams, for tests. */
public final class RadioTestSupport {

    /** How long a registered stream plays: a live stream does not end within a test. */
    public static final int STREAM_DURATION_MILLIS = 24 * 60 * 60 * 1000;
    /** How long the media player takes to prepare a registered stream. */
    public static final int PREPARATION_DELAY_MILLIS = 500;

    /**
     * Null until the first startRadioServer call; every later call reuses the same instance.
     */
    private static RadioServer server;

    private RadioTestSupport() {
    }

    /**
     * Starts the radio server once per JVM. Station ports that another process (or an earlier
     * test sandbox) already serves are left to it, and taken back once they are free.
     */
    public static synchronized void startRadioServer() throws IOException {
        if (server == null) {
            server = new RadioServer();
        }
        // Runs on every call, not only right after the server is created.
        server.start();
    }

    /** The base address of a station's server, e.g. "http://127.0.0.1:18130" for 100130. */
    public static String stationUrl(int station) {
        return "http://127.0.0.1:" + RadioServer.portOf(station);
    }

    /**
     * Tells Robolectric's media player about the station's two streams, as a device's decoder
     * would know them. ShadowMediaPlayer forgets them after each test.
     */
    public static void registerStreams(int station) {
        for (String stream : new String[] {"/stream1", "/stream2"}) {
            // The key is the exact URL string the app is expected to open, so a stream URL built
            // any other way would not be found in the player's registrations.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stationUrl(station) + stream),
                    new ShadowMediaPlayer.MediaInfo(STREAM_DURATION_MILLIS,
                            PREPARATION_DELAY_MILLIS));
        }
    }
}
