/*
 * Drives Audio246236_PlaylistManager with EXPAND, LOAD and CANCEL intents. Each test checks the
 * last broadcast the manager sent, the static current playlist and the status getStatus reports.
 * send runs the manager's worker looper and then the main looper, so the reply exists when it
 * returns. One test saves an expanded playlist to a file and loads it back; the others cover a
 * missing file, a file that is not a playlist, and a load after CANCEL.
 */
package com.sylarel.schoolsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.List;

/**
 * The playlist manager driven by intents: its broadcasts, its persisted status and its file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names carry the Audio246236 part and extra names do not; both must match what the
     * manager reads.
     */
    private static final String ACTION = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.";
    private static final String EXTRA = "com.sylarel.schoolsounds.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets a freshly created
     * manager.
     */
    private final Audio246236_PlaylistManager manager =
        Robolectric.buildService(Audio246236_PlaylistManager.class).create().get();

    /**
     * Hands the intent to the manager and runs its worker looper so the intent is handled. It then
     * runs the main looper for anything posted, and returns the newest broadcast, which throws if
     * none was ever sent.
     */
    private Intent send(final Intent intent) {
        manager.onStartCommand(intent, 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * LOAD names the file only by name.
     */
    private static Intent load(final String filename) {
        return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void expandSavesFileThatLoadsBackEqual() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The storage key gives the playlist its identity; its asset folder is the part before the
        // slash, Audio246236.
        builder.storageKey = "Audio246236/playlist_727000_667721_246236";
        Audio246236_PlaylistManager.setCurrentPlaylist(builder.build());
        // EXPAND fills the current playlist from four parallel string-array resources. With
        // SAVE_AFTER_EXPANDING it also writes list.json, so the last broadcast is PLAYLIST_SAVED.
        Intent saved = send(new Intent(ACTION + "EXPAND")
                                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio246236_track_files)
                                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio246236_track_titles)
                                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio246236_track_descriptions)
                                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio246236_track_types)
                                .putExtra(EXTRA + "FILENAME", "list.json")
                                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_SAVED", saved.getAction());
        Playlist expanded = Audio246236_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Audio246236", expanded.assetFolder);

        // Clearing the current playlist ensures that whatever LOAD installs came from the file.
        Audio246236_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(load("list.json"));
        assertEquals("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
        // A new object equal to the saved one: the file round trip keeps everything equals
        // compares.
        assertNotSame(expanded, Audio246236_PlaylistManager.getCurrentPlaylist());
        assertEquals(expanded, Audio246236_PlaylistManager.getCurrentPlaylist());
        // A successful load leaves the persisted status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio246236_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingFileIsNotFound() {
        // A missing file gives PLAYLIST_NOT_LOADED with STATUS NOT_FOUND, and the same status is
        // stored.
        Intent notLoaded = send(load("none.json"));
        assertEquals("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio246236_PlaylistManager.getStatus(app));
    }

    @Test
    public void unreadableFileIsErrorLoading() throws Exception {
        // Mode 0 is MODE_PRIVATE; the file goes into the app's private files folder, holding text
        // that cannot be parsed.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent notLoaded = send(load("bad.json"));
        // A file that exists but cannot be read as a playlist is ERROR_LOADING, not NOT_FOUND.
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio246236_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelledManagerReportsCancelledLoad() {
        // CANCEL is handed over without running any looper. send then handles the load after it,
        // so the load reports CANCELLED_LOADING in an ERROR broadcast instead of NOT_FOUND.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        Intent error = send(load("none.json"));
        assertEquals("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }
}
