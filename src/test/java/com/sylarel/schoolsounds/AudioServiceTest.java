/*
 * Plays a two-track playlist through AudioService under Robolectric, where ShadowMediaPlayer
 * reports every source as 1000 ms long. Idling the main looper past that length ends the track and
 * sets off the service's end-of-track handling. setUp installs the playlist; each test then sets a
 * repeat mode, starts a track by index and checks the state after each end. A playlist whose file
 * is missing checks the error broadcast, and TimeFormat's boundaries are checked directly.
 */
package com.sylarel.schoolsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the service does when a track ends or cannot be played, and how it shows times.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Track length the media player reports; endTrack waits 100 ms beyond it.
     */
    private static final int DURATION = 1000;

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source, whatever its name, gets this duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        useTracks("school_bell.wav", "School Bell", "recess_whistle.wav", "Recess Whistle");
    }

    /**
     * Builds a playlist with the first track through setTracks and each further file and title
     * pair through addTracks, then gives it to the service. more must hold an even number of
     * strings, or the loop reads past its end.
     */
    private void useTracks(final String file, final String title, final String... more) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio246236/playlist", "Sounds");
        // Descriptions are null and every track has type "file".
        builder.setTracks(new String[] { file }, new String[] { title }, null, new String[] { "file" });
        for (int i = 0; i < more.length; i += 2) {
            builder.addTracks(new String[] { more[i] }, new String[] { more[i + 1] }, null, new String[] { "file" });
        }
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    /**
     * Starts the given track index through the play action and idles the main looper so
     * preparation and start complete.
     */
    private void play(final int index) {
        service.onStartCommand(new Intent(service.getPlayAction())
                                   .putExtra("com.sylarel.schoolsounds.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        // 1100 ms of looper time passes the 1000 ms track length, so the current track ends once
        // per call.
        shadowOf(Looper.getMainLooper()).idleFor(DURATION + 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void endOfTrackReplaysWrapsOrStopsByRepeatMode() {
        // ONE_TRACK: the end of track 0 starts track 0 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        endTrack();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS: ending the last track, index 1, wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        endTrack();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("School Bell", service.getCurrentItem().title);

        // OFF: from the first track the end moves on to the second, and the end of the last track
        // stops playback and clears the current item.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals("Recess Whistle", service.getCurrentItem().title);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void fileThatCannotBeOpenedSendsErrorAndStops() {
        // A file name absent from the assets, so the player cannot open it.
        useTracks("missing.wav", "Missing");
        play(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, so the error must be the last thing sent, with the
        // track's title in its message.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.sylarel.schoolsounds.broadcast.ERROR", last.getAction());
        assertEquals("Unable to play Missing", last.getStringExtra("com.sylarel.schoolsounds.extra.ERROR_MESSAGE"));
    }

    @Test
    public void timeFormatBoundaries() {
        // Times truncate rather than round, so 59999 ms shows 0:59. Hours appear only from 3600000
        // ms; below that, minutes run up to 59 with no leading zero.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
    }
}
