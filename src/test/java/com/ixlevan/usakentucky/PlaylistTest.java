/*
 * Tests Playlist and its expander. One test checks that the station resource arrays count as
 * expandable. Another expands a remote M3U playlist served by the local server and shows that a
 * missing one yields null. Cancelling an expander stops a download that would never end on its
 * own. The last test traces how next and previous move the current index under each repeat mode.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String ID = "com.ixlevan.usakentucky.Radio100131";

    @Before
    public void setUp() throws Exception {
        // Remote playlists and streams below are fetched from the local radio server.
        RadioTestSupport.startRadioServer();
    }

    @Test
    public void stationArraysWithARemotePlaylistAreExpandable() {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Radio100130_track_types, R.array.Radio100130_track_files));
    }

    @Test
    public void expandReadsAnM3uPlaylistAndFailsOnAMissingOne() {
        String server = RadioTestSupport.stationUrl(100131);

        // The M3U at this path lists two streams; expansion replaces the single entry with them.
        Playlist playlist = expand(server + "/listen.m3u");

        assertEquals(2, playlist.size());
        assertEquals(server + "/stream2", playlist.getUri(1));
        assertEquals("Radio 100131 stream 2 (64 kbps)", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        // When the remote playlist cannot be fetched, build returns null.
        assertNull(expand(server + "/missing.pls"));
    }

    @Test
    public void cancelBreaksOffADownloadThatDoesNotEnd() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // stream1 never finishes, so without a cancel this expansion would block the
                // thread indefinitely.
                expander.expand(new String[] {RadioTestSupport.stationUrl(100131) + "/stream1"},
                        new String[] {"t"}, new String[] {"d"}, new String[] {"REMOTE_PLAYLIST"});
            }
        });
        worker.start();
        // Waiting for isRunning makes sure the cancel lands while the download is under way, not
        // before it starts.
        while (!expander.isRunning()) {
            Thread.sleep(10);
        }
        Thread.sleep(300);

        expander.cancel();
        // The timeout makes a cancel that fails show up as a live thread rather than a hung test.
        worker.join(5000);

        assertEquals(false, worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds nothing.
        assertNull(expander.build());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // ASSET entries need no network and give two fixed items.
        Playlist playlist = new Playlist.PlaylistExpander(ID, "folder").expand(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
        playlist.setCurrentIndex(1);

        // At the last index with the default repeat mode, an automatic advance ends the playlist
        // at -1.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        // A manual advance from the last index wraps to 0; previous from 0 wraps back to 1.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS an automatic advance from 1 wraps to 0.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK an automatic advance stays on 0, but a manual one still moves on to 1.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    private static Playlist expand(String url) {
        // Wraps one URL as a single REMOTE_PLAYLIST entry, so build gives the expanded list, or
        // null if the fetch fails.
        return new Playlist.PlaylistExpander(ID, null).expand(new String[] {url},
                new String[] {"Radio"}, new String[] {"Live"}, new String[] {"REMOTE_PLAYLIST"})
                .build();
    }
}
