/*
 * Exercises the audio cache end to end under Robolectric. Each test sends AudioCacheService its
 * action intents, builds by hand the helper service the cache started, and waits for the
 * AudioCache broadcasts that a receiver registered in setUp collects. StandInHttpServer serves a
 * generated WAV and an HTML page from a temporary folder, so downloads go over a local socket. The
 * broadcasts list is shared by every step of a test and never cleared, so each wait returns the
 * first matching broadcast seen so far. Work that finishes off the main thread is polled for up to
 * 10 s while the main looper is idled.
 */
package com.sylarel.schoolsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache through AudioCacheService's intents, with FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and FileDeleter doing the work against the stand-in HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix from which every action, broadcast and extra name below is built; it must match the
     * names the services use.
     */
    private static final String PREFIX = "com.sylarel.schoolsounds.";
    /**
     * Broadcast actions are this plus a suffix such as DOWNLOADED, so find compares the full
     * string.
     */
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * Extra holding the source URI, sent with DOWNLOAD and DELETE and read back from DELETED.
     */
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * Extra holding the local file path, read from DOWNLOADED and ALREADY_IN_CACHE.
     */
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AudioCache broadcast received during the current test, in arrival order; the receiver
     * adds to it on the main looper and find scans it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private StandInHttpServer server;
    /**
     * Bytes of the generated WAV, kept so the downloaded file can be compared byte for byte.
     */
    private byte[] tone;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted, so code that checks the storage state before
        // writing cache files goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File folder = temp.newFolder("www");
        // 4000 samples at 8000 Hz is half a second of sound, a 4044-byte file once the 44-byte
        // header is added.
        tone = wav(4000);
        Files.write(new File(folder, "tone.wav").toPath(), tone);
        // HTML is served to check that a download whose content is not audio is refused.
        Files.write(new File(folder, "page.html").toPath(),
                "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        server = new StandInHttpServer(folder);

        final IntentFilter filter = new IntentFilter();
        // Listens for all eight AudioCache broadcasts, so await and find can see any of them.
        for (final String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter with categories still matches intents that carry none, and adding DEFAULT also
        // lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        // Closes the server so its socket does not outlive the test.
        server.close();
    }

    @Test
    public void downloadServesFromDiskSurvivesSaveAndLoadAndDeletes() throws Exception {
        final String uri = server.url("tone.wav");
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

        // Nothing is cached yet, so the cache starts FileDownloader, which startDownloader then
        // runs.
        command(cache, "DOWNLOAD", uri);
        startDownloader();
        final Intent downloaded = await("DOWNLOADED");
        final File file = new File(downloaded.getStringExtra(TO_PATH));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        // The STATUS_CHANGE broadcast must carry DOWNLOADED as its STATUS extra.
        assertNotNull(find("STATUS_CHANGE", "DOWNLOADED"));

        // A second request for the same URI must be answered from disk, with the same path.
        command(cache, "DOWNLOAD", uri);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // startDownloader already consumed the downloader intent, so null here proves the cache
        // hit started no service.
        assertNull(shadowOf(app).getNextStartedService());

        // SAVE_CACHE hands the named file to AudioCacheSaver, which runIntentService runs to
        // completion before SAVED is awaited.
        final Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
        save.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
        cache.onStartCommand(save, 0, 2);
        runIntentService(AudioCacheSaver.class);
        await("SAVED");

        // A fresh service instance knows nothing of the URI until LOAD_CACHE reads the saved file,
        // so hasItem is false at first.
        final AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(reloaded.hasItem(uri));
        final Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE");
        load.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
        reloaded.onStartCommand(load, 0, 1);
        runIntentService(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(reloaded.isCached(uri));
        // The loaded entry must point at the very file downloaded earlier.
        assertEquals(file.getPath(), reloaded.getItemPath(uri));

        // Deleting through the reloaded instance must remove both the file and the entry.
        command(reloaded, "DELETE", uri);
        assertEquals(uri, await("DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(reloaded.isCached(uri));
    }

    /**
     * Puts a downloaded entry in place by hand, asks for its deletion and destroys the service
     * before awaiting the result. The DELETED broadcast must still arrive and the file must be
     * gone after destroy.
     */
    @Test
    public void deleteFinishingAfterDestroyLeavesNoCrash() throws Exception {
        final String uri = server.url("tone.wav");
        final ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService cache = controller.get();
        final File file = new File(cache.createItemPath(uri));
        // The item path's folder may not exist yet, so it is created before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), tone);
        // setItemPath and setItemDownloaded together make the entry count as cached without a
        // download.
        cache.setItemPath(uri, file.getPath());
        cache.setItemDownloaded(uri, true);

        // deleteItem only reports that it accepted the deletion; the broadcast is awaited after
        // destroy.
        assertTrue(cache.deleteItem(uri));
        controller.destroy();
        assertEquals(uri, await("DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        // A page that is not audio, which the downloader must reject rather than cache.
        final String uri = server.url("page.html");
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

        command(cache, "DOWNLOAD", uri);
        startDownloader();
        await("ERROR");
        // The item stays known with state ERROR, is not cached, and no file is left at its path.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPartialFile() throws Exception {
        // The live/ path is requested so that the transfer is still in progress when DOWNLOADING
        // arrives and the cancel meets it mid-way.
        final String uri = server.url("live/tone.wav");
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

        command(cache, "DOWNLOAD", uri);
        final FileDownloader downloader = startDownloader();
        await("DOWNLOADING");
        // The cancel goes straight to the running FileDownloader instance; a new instance built
        // from a started intent would not reach the download in progress.
        final Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, cache,
                FileDownloader.class);
        cancel.putExtra(FROM_URI, uri);
        downloader.onStartCommand(cancel, 0, 2);

        // The cancel completes off the main thread, so the state is polled for up to 10 s while
        // the main looper runs queued callbacks.
        final long end = System.currentTimeMillis() + 10000;
        while (cache.getItemStatus(uri) != CacheItem.CacheState.CANCELLED
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(uri));
        assertFalse(cache.isCached(uri));
        final String path = cache.getItemPath(uri);
        // Neither the final file nor the partial file with the .part suffix may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    /**
     * Sends one AudioCache action with its URI, then idles the main looper so anything the service
     * posted has run before the caller checks results.
     */
    private void command(final AudioCacheService cache, final String action, final String uri) {
        final Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(FROM_URI, uri);
        cache.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the FileDownloader that the cache service started and hands it the request.
     */
    private FileDownloader startDownloader() {
        // Robolectric only records startService calls, so the intent the cache started is taken
        // from the shadow and the service is built from it by hand.
        final Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // startCommand delivers the recorded intent; the instance is returned so that a later
        // intent, such as cancel, can reach it.
        return Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1).get();
    }

    /**
     * Builds the IntentService the cache last started from its recorded intent and idles that
     * service's worker looper, so onHandleIntent has finished when this returns.
     */
    private void runIntentService(final Class<? extends IntentService> type) {
        final Intent request = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), request.getComponent().getClassName());
        final Service service = Robolectric.buildService(type, request).create().startCommand(0, 1).get();
        // mServiceLooper is IntentService's private field and is read by reflection.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    /**
     * Waits up to 10 s for an AudioCache broadcast, running the main looper meanwhile.
     */
    private Intent await(final String action) throws InterruptedException {
        // Uses wall-clock time, since the awaited work may finish on another thread while this one
        // sleeps.
        final long end = System.currentTimeMillis() + 10000;
        Intent found = find(action, null);
        while (found == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            found = find(action, null);
        }
        // After 10 s the test fails with the name of the missing action.
        assertNotNull("no " + action + " broadcast", found);
        return found;
    }

    /**
     * Returns the first broadcast with the given action whose STATUS extra equals status; a null
     * status matches any broadcast, and no match gives null.
     */
    private Intent find(final String action, final String status) {
        for (final Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action) && (status == null
                    || status.equals(intent.getStringExtra(PREFIX + "extra.STATUS")))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * An 8 kHz, 8-bit mono WAV holding a square wave.
     */
    private static byte[] wav(final int samples) {
        // The size is the 44-byte canonical header plus one byte per 8-bit sample; WAV fields are
        // little-endian.
        final ByteBuffer buffer = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF chunk size counts everything after this field: the 36 remaining header bytes
        // plus the data.
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
        // The fmt chunk follows WAVE and has a 16-byte PCM body.
        buffer.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        // Format 1 (PCM), 1 channel, 8000 samples per second, and a byte rate of 8000, since each
        // sample is one byte.
        buffer.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000);
        // Block align of 1 byte and 8 bits per sample.
        buffer.putShort((short) 1).putShort((short) 8);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned around 0x80, so 0x40 and 0xC0 sit 64 below and above
            // silence. The level flips every 10 samples, giving a 20-sample period, or 400 Hz at 8
            // kHz.
            buffer.put((byte) ((i / 10) % 2 == 0 ? 0x40 : 0xC0));
        }
        return buffer.array();
    }
}
