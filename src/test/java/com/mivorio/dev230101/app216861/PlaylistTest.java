/*
 * Checks how a three-track playlist picks the next and previous index under each repeat and
 * shuffle mode, where -1 means there is no next track.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.*;

import com.mivorio.dev230101.app216861.Playlist.AdvanceMode;
import com.mivorio.dev230101.app216861.Playlist.RepeatMode;
import com.mivorio.dev230101.app216861.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Tracks a, b and c, so valid indices are 0 to 2; the builder's mode fields are set before
     * build().
     */
    private static Playlist list(RepeatMode repeat, ShuffleMode shuffle, int current) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "t");
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        String[] t = {"a", "b", "c"};
        Playlist pl = b.addTracks(t, t, t, t).build();
        pl.setCurrentIndex(current);
        return pl;
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist pl = list(RepeatMode.OFF, ShuffleMode.SEQUENTIAL, 2);
        // With repeat off, a manual skip from the last track wraps to 0, while an automatic
        // advance from it gives -1.
        assertEquals(0, pl.next(AdvanceMode.MANUAL));
        assertEquals(2, pl.previous());
        assertEquals(-1, pl.next(AdvanceMode.AUTO));

        pl = list(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL, 1);
        // Repeating one track holds only for automatic advance; a manual skip still moves on.
        assertEquals(1, pl.next(AdvanceMode.AUTO));
        assertEquals(2, pl.next(AdvanceMode.MANUAL));

        pl = list(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL, 2);
        assertEquals(0, pl.next(AdvanceMode.AUTO));
        assertEquals(2, pl.previous());
    }

    @Test
    public void shufflePicksAnotherTrack() {
        Playlist pl = list(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE, 2);
        for (int i = 0; i < 20; i++) {
            int before = pl.getCurrentIndex();
            // Even steps advance and odd steps go back; each must land on a valid index other than
            // the current one.
            int after = i % 2 == 0 ? pl.next(AdvanceMode.AUTO) : pl.previous();
            assertTrue(pl.isValidIndex(after) && after != before);
        }
    }

    @Test
    public void choosingATrackStartsANewShuffledRound() {
        Playlist pl = list(RepeatMode.OFF, ShuffleMode.SHUFFLE, 2);
        // The track not yet played is chosen: both others are still to come
        pl.setCurrentIndex(1 - pl.next(AdvanceMode.AUTO));
        assertTrue(pl.next(AdvanceMode.AUTO) >= 0 && pl.next(AdvanceMode.AUTO) >= 0);
        // All three tracks of this round are now used up, and with repeat off the next automatic
        // advance gives -1.
        assertEquals(-1, pl.next(AdvanceMode.AUTO));
    }
}
