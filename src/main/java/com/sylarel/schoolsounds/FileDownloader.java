/*
 * Requests arrive as start intents with no action and are queued in downloads. Each one is then
 * run by a Runnable posted to a HandlerThread, which streams the body into a .part file and
 * announces the outcome by broadcast. A CANCEL intent only sets the volatile flag of matching
 * queued entries, and the worker checks that flag before starting and between buffer reads. Every
 * start, cancel or not, posts exactly one task that ends in stopSelf(startId), so the service
 * stops only after its newest start has been processed. onDestroy flags everything cancelled and
 * quits the thread.
 */
package com.sylarel.schoolsounds;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Started service that downloads files over HTTP one request at a time on its worker thread, in
 * the order they arrive. CANCEL is handled on the main thread, so it reaches a running download.
 * Results go out as broadcasts to this app only. The service stops itself when its queue is empty.
 */
public class FileDownloader extends Service {

    /**
     * Only cancel carries an action; a start intent must have no action at all to be queued.
     */
    private static final String ACTION_CANCEL = "com.sylarel.schoolsounds.FileDownloader.action.CANCEL";

    /**
     * Every broadcast also carries FROM_URI and TO_PATH, so receivers can tell which request it is
     * about.
     */
    private static final String BROADCAST_DOWNLOADING = "com.sylarel.schoolsounds.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.sylarel.schoolsounds.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.sylarel.schoolsounds.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.sylarel.schoolsounds.FileDownloader.broadcast.ERROR";

    /**
     * Shared by requests and broadcasts; AUTOPLAY is copied from the request onto DOWNLOADED
     * broadcasts only.
     */
    private static final String EXTRA_FROM_URI = "com.sylarel.schoolsounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.sylarel.schoolsounds.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.sylarel.schoolsounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.sylarel.schoolsounds.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.sylarel.schoolsounds.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sylarel.schoolsounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.sylarel.schoolsounds.extra.ERROR_MESSAGE";

    /**
     * Applies separately to connecting and to each read, so a slow but steady transfer is not cut
     * off.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * One download request; cancelled is set on the main thread and read by the worker.
     */
    private static final class Download {
        final Intent intent;
        final String fromUri;
        final String toPath;
        /**
         * Volatile so that a flag set by onStartCommand or onDestroy is seen by the worker's read
         * loop without locking.
         */
        volatile boolean cancelled;

        Download(final Intent intent) {
            this.intent = intent;
            // Missing extras leave these null; download reports that as an error instead of
            // failing here.
            this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            this.toPath = intent.getStringExtra(EXTRA_TO_PATH);
        }
    }

    /**
     * Requests waiting or running, oldest first; guarded by itself.
     */
    private final List<Download> downloads = new ArrayList<>();

    /**
     * Created in onCreate, which runs before any onStartCommand, so worker is set whenever a start
     * posts to it.
     */
    private HandlerThread thread;
    private Handler worker;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("FileDownloader");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * Queues a request, or marks the downloads of FROM_URI cancelled. Each start is followed on
     * the worker by stopSelf(startId), which stops the service after the last one.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Stays null for a cancel, an unknown action or a null intent; those still post a task so
        // that their startId is released.
        Download request = null;
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Flags every waiting or running request with that URI, not just the first; a URI
                // that matches none is ignored.
                synchronized (downloads) {
                    for (final Download download : downloads) {
                        if (download.fromUri != null && download.fromUri.equals(fromUri)) {
                            download.cancelled = true;
                        }
                    }
                }
            } else if (intent.getAction() == null) {
                // Added under the lock before posting, so a cancel that arrives before the worker
                // reaches this request still finds it.
                request = new Download(intent);
                synchronized (downloads) {
                    downloads.add(request);
                }
            }
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final Download download = request;
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (download != null) {
                    download(download);
                    // Removed only after download returns, so a cancel sent during the transfer
                    // still finds the entry.
                    synchronized (downloads) {
                        downloads.remove(download);
                    }
                }
                // The worker runs tasks in the order they were posted, so the last start's call is
                // the one that stops the service.
                stopSelf(startId);
            }
        });
        // A killed service is not restarted, so requests still queued are lost with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Flagging lets a running read loop exit at its next buffer; quit then drops the tasks
        // still queued, so those requests broadcast no result.
        synchronized (downloads) {
            for (final Download download : downloads) {
                download.cancelled = true;
            }
        }
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Runs on the worker. The body goes to TO_PATH + ".part" and is renamed when complete, so a
     * file at TO_PATH is always whole. Without OVERWRITE an existing file counts as downloaded.
     */
    private void download(final Download download) {
        // Checked first, so a request cancelled while it waited in the queue never opens a
        // connection.
        if (download.cancelled) {
            broadcast(BROADCAST_CANCELLED, download, null);
            return;
        }
        if (download.fromUri == null || download.toPath == null) {
            broadcast(BROADCAST_ERROR, download, "Missing URI or path");
            return;
        }
        // Sent before the existing-file check, so receivers see DOWNLOADING even when the file is
        // already there.
        broadcast(BROADCAST_DOWNLOADING, download, null);
        final File file = new File(download.toPath);
        if (file.exists() && !download.intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, download, null);
            return;
        }
        // A .part file left from an earlier run is overwritten, because FileOutputStream truncates
        // it.
        final File part = new File(download.toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = download.intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Blocks until headers arrive or a timeout throws. Any code outside 200 to 299 becomes
            // an error; a 404, for example, gives "HTTP 404 for " plus the URI.
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcast(BROADCAST_ERROR, download, "HTTP " + code + " for " + download.fromUri);
                return;
            }
            // The type is normalised before comparing: "Audio/MPEG; charset=x" matches the entry
            // "audio/mpeg", so entries must be lower case and have no parameters.
            final String type = mimeType(connection.getContentType());
            final List<String> unacceptable =
                    download.intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A missing list accepts every type, including "" when the server sends no
            // Content-Type.
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast(BROADCAST_ERROR, download, "Unacceptable type " + type + " for " + download.fromUri);
                return;
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer unless a read is blocked until the timeout.
                while (!download.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel seen after the loop means the part file is incomplete, so it is discarded
            // rather than renamed.
            if (download.cancelled) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, download, null);
            } else if (part.renameTo(file)) {
                broadcast(BROADCAST_DOWNLOADED, download, null);
            } else {
                part.delete();
                broadcast(BROADCAST_ERROR, download, "Unable to write " + download.toPath);
            }
        } catch (final IOException e) {
            part.delete();
            // Checking the flag here keeps a cancelled request from ending with an error
            // broadcast.
            if (download.cancelled) {
                broadcast(BROADCAST_CANCELLED, download, null);
            } else {
                broadcast(BROADCAST_ERROR, download, "Download failed: " + e.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the lower-case type without parameters, "" for none.
     */
    private static String mimeType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html".
        final int semicolon = contentType.indexOf(';');
        final String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        // Locale.US keeps the case folding independent of the device language.
        return type.trim().toLowerCase(Locale.US);
    }

    /**
     * Runs on the worker thread; the error message is added only when it is non-null.
     */
    private void broadcast(final String action, final Download download, final String errorMessage) {
        final Intent intent = new Intent(action);
        // Every category on a broadcast must appear in a receiver's filter, so receivers have to
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FROM_URI, download.fromUri);
        intent.putExtra(EXTRA_TO_PATH, download.toPath);
        if (BROADCAST_DOWNLOADED.equals(action)) {
            intent.putExtra(EXTRA_AUTOPLAY, download.intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
