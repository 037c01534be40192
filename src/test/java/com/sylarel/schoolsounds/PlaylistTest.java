/*
 * Checks Playlist's index arithmetic directly: which track index advance and previous return for
 * manual moves and at the end of a track. This is checked under each repeat mode and with a
 * shuffle order. A return of -1 from advance means playback ends. The last test covers identity:
 * matches compares only the id, while equals also compares the tracks.
 */
package com.sylarel.schoolsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The play-order rules that next, previous and the end of a track rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist whose titles and descriptions are the file names themselves, with every
     * track of type "file".
     */
    private static Playlist list(final String id, final Playlist.RepeatMode repeat, final String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Sounds");
        builder.repeatMode = repeat;
        String[] types = new String[files.length];
        Arrays.fill(types, "file");
        builder.setTracks(files, files, files, types);
        return builder.build();
    }

    private static Playlist list(final Playlist.RepeatMode repeat) {
        return list("Audio246236/playlist", repeat, "a.wav", "b.wav", "c.wav");
    }

    @Test
    public void manualMovesWrapAroundWhateverTheRepeatMode() {
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        // A fresh playlist's first manual advance yields track 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        playlist.setCurrentIndex(2);
        // From the last track, index 2, a manual next wraps to 0 even with repeat OFF, and
        // previous from 0 wraps back to 2.
        assertEquals(0, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK does not hold a manual next on the same track: from 2 it still moves to 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
    }

    @Test
    public void endOfTrackObeysRepeatMode() {
        Playlist off = list(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        // OFF: the end of track 1 moves to 2, and the end of the last track returns -1.
        assertEquals(2, off.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
        assertEquals(-1, off.advance(Playlist.AdvanceTrigger.END_OF_TRACK));

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK returns the current index at the end of a track.
        assertEquals(1, one.advance(Playlist.AdvanceTrigger.END_OF_TRACK));

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertEquals(0, all.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
    }

    @Test
    public void shuffleOrderIsFollowedBothWays() {
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle must produce a permutation of all track indexes, which is checked by sorting a
        // copy.
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);

        // With order 2, 0, 1, track 2 is first in the order. advance and previous return track
        // indexes, taken in this order rather than the list's.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(1, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        // Track 1 is last in the order, so the end of track returns -1 under OFF. The current
        // index stays 1, so previous gives the track before it in the order, 0.
        assertEquals(-1, playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
        assertEquals(0, playlist.previous());
    }

    @Test
    public void matchesByIdAndEqualsByIdAndItems() {
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        Playlist sameTracks = list(Playlist.RepeatMode.ALL_TRACKS);
        Playlist otherTracks = list("Audio246236/playlist", Playlist.RepeatMode.OFF, "a.wav");
        Playlist otherList = list("Other/playlist", Playlist.RepeatMode.OFF, "a.wav", "b.wav", "c.wav");
        // The two lists are equal although their repeat modes differ, so equals ignores the repeat
        // mode.
        assertTrue(playlist.equals(sameTracks));
        // matches holds for the same id with a different track list.
        assertTrue(playlist.matches(otherTracks));
        assertFalse(playlist.equals(otherTracks));
        assertFalse(playlist.matches(otherList));
        assertFalse(playlist.matches(null));
        // The asset folder is the id's part before the slash.
        assertEquals("Audio246236", otherTracks.assetFolder);
    }
}
