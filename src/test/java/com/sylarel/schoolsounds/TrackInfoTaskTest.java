/*
 * Runs MetadataTask and FileMetadataTask as real AsyncTasks. The background part runs on
 * AsyncTask's executor, get waits for it, and idling the main looper delivers the result to a
 * completion that records every call. MetadataTask is run against StandInHttpServer while one
 * listener is connected, against a closed server, and cancelled before its result is delivered.
 * FileMetadataTask reads metadata registered with the shadow retriever for a bundled asset.
 */
package com.sylarel.schoolsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks: what they read and that the completion comes once, on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every StreamInfo delivered, so its size shows how many times the completion ran.
     */
    private final List<StreamInfo> completions = new ArrayList<>();
    private final TrackInfoTask.TrackInfoTaskCompletion completion = completions::add;

    /** Runs the task on AsyncTask's executor and delivers onPostExecute on the main looper. */
    private void run(TrackInfoTask<String> task, String arg) throws Exception {
        task.execute(arg);
        // get waits at most 20 s for the background result and throws TimeoutException after that;
        // only then can idling deliver the result.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheStreamServersStatusPage() throws Exception {
        // A 4096-byte file of zeros, served under live/.
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "bell.wav"));
        out.write(new byte[4096]);
        out.close();
        StandInHttpServer server = new StandInHttpServer(folder.getRoot());
        HttpURLConnection listener = null;
        try {
            // A listener connection is opened and one byte read, so the server counts one current
            // listener while the task reads it.
            listener = (HttpURLConnection) new URL(server.url("live/bell.wav")).openConnection();
            InputStream stream = listener.getInputStream();
            assertTrue(stream.read() != -1);

            run(new MetadataTask(completion), server.url("live/bell.wav"));
        } finally {
            // The listener and server are closed even if a step fails, so no socket outlives the
            // test.
            if (listener != null) {
                listener.disconnect();
            }
            server.close();
        }

        assertEquals(1, completions.size());
        StreamInfo info = completions.get(0);
        // With one listener connected: online, one current and one total listener, a bit rate of
        // 64, and the file name as the description.
        assertEquals(1, info.online);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.totalListeners);
        assertEquals(64, info.bitRate);
        assertEquals("bell.wav", info.getDescription());
    }

    @Test
    public void unreachableStreamServerGivesEmptyInfo() throws Exception {
        StandInHttpServer server = new StandInHttpServer(folder.getRoot());
        String url = server.url("live/bell.wav");
        // Closing the server before the task runs makes its connection fail.
        server.close();

        run(new MetadataTask(completion), url);

        assertEquals(1, completions.size());
        // The failure delivers the shared empty StreamInfo instance itself, exactly once.
        assertSame(StreamInfo.empty(), completions.get(0));
    }

    @Test
    public void cancelledTaskDoesNotCallCompletion() throws Exception {
        MetadataTask task = new MetadataTask(completion);
        task.execute("http://localhost:1/live/bell.wav");
        // Done in the background, its result not yet delivered: the screen cancels here.
        task.get(20, TimeUnit.SECONDS);
        // cancel(true) after the background result is ready still marks the task cancelled. When
        // the main looper then handles the posted result, AsyncTask calls onCancelled instead of
        // onPostExecute, so the completion never runs.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, completions.size());
    }

    @Test
    public void fileMetadataTaskDescribesTheBundledFile() throws Exception {
        // openFd on an asset gives a descriptor plus the asset's offset and length within it.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
            .openFd("Audio246236/school_bell.wav");
        // The shadow retriever matches metadata by DataSource, so the source is built from the
        // same descriptor, offset and length the task will use.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "School Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sylarel");
        // The bit rate is given in bits per second and reported in kilobits: 705600 / 1000 =
        // 705.6, truncated to 705.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");

        FileMetadataTask task = new FileMetadataTask(completion);
        // FileMetadataTask takes a descriptor rather than a string, so run cannot be used and its
        // steps are repeated here.
        task.execute(file);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, completions.size());
        // The description joins title and artist with a spaced en dash.
        assertEquals("School Bell \u2013 Sylarel", completions.get(0).getDescription());
        assertEquals(705, completions.get(0).bitRate);
    }
}
