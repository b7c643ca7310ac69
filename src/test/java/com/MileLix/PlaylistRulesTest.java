package com.MileLix;

import static org.junit.Assert.*;

import com.MileLix.Playlist.AdvanceReason;
import com.MileLix.Playlist.RepeatMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules of Playlist that playback rests on: what plays next or before, and which playlist is which. */
public class PlaylistRulesTest {

    private static Playlist list(String id) {
        // Only files are given; titles, descriptions and types are null.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(id, "client");
        builder.setTracks(new String[] {"a", "b", "c"}, null, null, null);
        return builder.build();
    }

    /**
     * From a play-order position (-1: no current track) moves on (reason null: back) and gives the
     * play-order position of the answer, or -1.
     */
    private static int move(Playlist p, List<Integer> order, int from, AdvanceReason reason) {
        // -1 stands for no current track.
        p.setCurrentIndex(from < 0 ? -1 : order.get(from));
        int index = (reason != null) ? p.advance(reason) : p.previous();
        return (index < 0) ? -1 : order.indexOf(index);
    }

    /** The same answers, in play order, for the list order and for a shuffled order. */
    @Test
    public void advanceAndPreviousFollowRepeatModeInPlayOrder() {
        // One string per RepeatMode in declaration order. For OFF, the end of the last track gives
        // -1, and previous from the first stays at 0.
        String[] expected = {"0 1 -1 -1 0 0 0", "0 0 2 0 2 0 0", "0 1 0 0 2 0 0"};
        for (List<Integer> order : Arrays.asList(Arrays.asList(0, 1, 2), Arrays.asList(2, 0, 1))) {
            Playlist p = list("p");
            // Only the non-identity order turns shuffle on.
            if (order.get(0) != 0) {
                p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                p.shuffleOrder = order;
            }
            for (RepeatMode mode : RepeatMode.values()) {
                p.repeatMode = mode;
                String got = move(p, order, -1, AdvanceReason.TRACK_ENDED)
                        + " " + move(p, order, 0, AdvanceReason.TRACK_ENDED)
                        + " " + move(p, order, 2, AdvanceReason.TRACK_ENDED)
                        + " " + move(p, order, 2, AdvanceReason.MANUAL)
                        + " " + move(p, order, 0, null)
                        + " " + move(p, order, 1, null)
                        + " " + move(p, order, -1, null);
                assertEquals(mode + " " + order, expected[mode.ordinal()], got);
            }
            // With repeat off the end of the last track gives -1, but the current index stays on
            // that track.
            p.repeatMode = RepeatMode.OFF;
            move(p, order, 2, AdvanceReason.TRACK_ENDED);
            assertEquals(order.get(2).intValue(), p.getCurrentIndex());
        }
    }

    /** Shuffle set without an order (as on a loaded playlist) plays a fresh order over all items. */
    @Test
    public void shuffleWithoutOrderMakesOne() {
        Playlist p = list("p");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Advancing with no order builds one, and plays its first entry.
        int first = p.advance(AdvanceReason.MANUAL);
        assertEquals(first, p.shuffleOrder.get(0).intValue());
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
    }

    @Test
    public void isSameAsComparesIds() {
        assertTrue(list("p").isSameAs(list("p")));
        assertFalse(list("p").isSameAs(list("q")));
        assertFalse(list("p").isSameAs(null));
        // Null ids never match, not even each other.
        assertFalse(list(null).isSameAs(list(null)));
    }
}
