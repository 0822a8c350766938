/*
 * Checks that PlaylistAdapter.getItem returns null for any position outside the playlist: before
 * one is set, past the end and below zero.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void getItemIsNullOutsideThePlaylist() {
        Playlist playlist = new Playlist.PlaylistExpander("test", null).expand(
                new String[] {"http://127.0.0.1:1/a", "http://127.0.0.1:1/b"},
                new String[] {"A", "B"}, new String[] {"", ""},
                new String[] {"LIVE_STREAM", "LIVE_STREAM"}).build();
        // The click and menu callbacks do nothing, since only item lookup is checked here.
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(),
                position -> { }, (menu, position) -> { }, null, R.layout.audio_list_row);

        // With no playlist the adapter holds no items.
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));

        adapter.setPlaylist(playlist);
        assertSame(playlist.getItem(1), adapter.getItem(1));
        assertNull(adapter.getItem(2));
        // A negative position is also null rather than an exception.
        assertNull(adapter.getItem(-1));
    }
}
