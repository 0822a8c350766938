/*
 * Tests how StreamInfoTask reads a stream's status from the /7.html page served at the same host
 * and port as the stream URL. Before each test, a JDK HttpServer starts on an OS-chosen loopback
 * port. fetch() sets the page text, runs the task on a /stream1 URL, waits for its background
 * work, then idles the Robolectric main looper so the listener calls land. Each listener call is
 * appended to a string, so the tests check both the order and the number of calls.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The stream status read from a server's /7.html page, served here on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    private HttpServer server;
    /**
     * The server's handler thread reads this while the test thread sets it in fetch, so it is
     * volatile.
     */
    private volatile String page;
    private String streamUrl;

    /** What the task told its listener, in order. */
    private final StringBuilder calls = new StringBuilder();
    /**
     * onResolved alone sets this; the error test expects it to stay null even after "resolved;",
     * so after an error the task still resolves, with null.
     */
    private TrackInfo2 result;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the OS pick a free port. Backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server answers only /7.html, not /stream1. The first test resolves with data, so the
        // task must derive the status page from the stream URL itself.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream1";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void fetch(String statusPage) throws Exception {
        page = statusPage;
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onResolved(TrackInfo2 info) {
                calls.append("resolved;");
                result = info;
            }

            @Override
            public void onError(String url, int code) {
                calls.append("error ").append(url).append(' ').append(code).append(';');
            }
        });
        task.execute(streamUrl);
        // This blocks for up to 10 seconds for the background result. idle() then runs whatever
        // was posted to the main looper, so the listener calls are recorded before the asserts.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheSevenFieldsAndKeepsCommasInTheSongTitle() throws Exception {
        // The fields are split on commas: 3 current, 1 status, 7 peak, 100 max, 5 unique, 128
        // bitrate. Everything after the sixth comma, commas included, is the title. The tags
        // around the line must be dropped.
        fetch("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,7,100,5,128,Salt, Pepper & Sons - Home, Again</body></html>");

        assertEquals("resolved;", calls.toString());
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(7, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Salt, Pepper & Sons - Home, Again", result.getSongTitle());
    }

    @Test
    public void aPageWithoutTheStatusLineReportsThePageErrorWithTheStreamUrl() throws Exception {
        // "seven" is not a number, so parsing fails. The task reports code -3 with the stream URL,
        // then calls onResolved(null).
        fetch("<html><body>3,1,seven,100,5,128,Song</body></html>");
        assertEquals("error " + streamUrl + " -3;resolved;", calls.toString());
        assertNull(result);

        // Clearing the log lets the second fetch's calls be checked alone. result is not reset
        // here.
        calls.setLength(0);
        // A body with no commas at all yields the same -3 as a bad field.
        fetch("<html><body>Server is full</body></html>");
        assertEquals("error " + streamUrl + " -3;resolved;", calls.toString());
    }
}
