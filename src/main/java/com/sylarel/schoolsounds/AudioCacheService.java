/*
 * Keeps an audio cache store inside an Android service and answers every AudioCacheStore call by
 * passing it to the current store, returning empty or false defaults once that store is gone.
 * Downloads, deletions, saves and loads start from onStartCommand or direct calls and are handed
 * to other services (FileDownloader, FileDeleter, AudioCacheSaver, AudioCacheLoader). Their
 * results come back as broadcasts to three inner receivers, which update item status and
 * rebroadcast AudioCache actions. Those receivers share the cache and the saving, loading, pending
 * and loaded file-name fields. onCreate must register the receivers and attach the status listener
 * before any command runs, and onDestroy unregisters them before saving and dropping the store.
 */
package com.sylarel.schoolsounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegation, so callers holding the bound service can use it like a
 * store while the store behind it is swapped after a load.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Name of the last file whose load completed; onDestroy saves back to it, and while it is
     * still empty that save is skipped by saveCache's empty-name check.
     */
    String loadedFileName = "";
    /**
     * Name of a file to load once the running save ends; each saver outcome loads it, and it is
     * cleared whenever that name starts or finishes loading.
     */
    String pendingFileName = "";

    private boolean saving;
    /**
     * Saver broadcasts are acted on only when their file name equals this; it starts as null, and
     * equals(null) is false, so no broadcast matches before the first save.
     */
    private String savingFileName;

    private boolean loading;
    /**
     * Loader broadcasts are acted on only when their file name equals this, and loadCache will not
     * start a second load of the same name while it is set.
     */
    private String loadingFileName;

    /**
     * Starts as a fresh map, is replaced wholesale by a finished load and is set to null in
     * onDestroy, which is why every delegating method checks it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * External listener that is called after the service has broadcast STATUS_CHANGE; it is kept
     * here rather than on the store so it survives store replacement.
     */
    private AudioCacheStore.StatusListener statusListener;

    private final Handler handler = new Handler();

    /**
     * Returns CacheItem.empty() instead of null when no store exists, for example after onDestroy.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        // use method from current AudioCacheStore
        if (cache != null) return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        // use method from current AudioCacheStore
        if (cache != null) return cache.getCacheDirectory();
        return "";
    }

    /**
     * The listener is not handed to the store, because the store's own listener is the wrapper
     * from onCreate or the loader receiver, which broadcasts first and then calls this field;
     * replacing it would stop STATUS_CHANGE broadcasts.
     */
    @Override
    public final void setStatusListener(final AudioCacheStore.StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Like the other setters below, this is a silent no-op when the store has been dropped.
     */
    @Override
    public final void setProgress(final String fromUri, final int progress) {
        // use method from current AudioCacheStore
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setItemStatusAt(final String fromUri, final int progress,
                                      final CacheItem.CacheState status) {
        // use method from current AudioCacheStore
        if (cache != null) cache.setItemStatusAt(fromUri, progress, status);
    }

    @Override
    public final void setItemStatus(final String fromUri, final CacheItem.CacheState status) {
        // use method from current AudioCacheStore
        if (cache != null) cache.setItemStatus(fromUri, status);
    }

    @Override
    public final void setItemPath(final String fromUri, final String itemPath) {
        // use method from current AudioCacheStore
        if (cache != null) cache.setItemPath(fromUri, itemPath);
    }

    @Override
    public final void setItemDownloaded(final String fromUri, final boolean downloaded) {
        // use method from current AudioCacheStore
        if (cache != null) cache.setItemDownloaded(fromUri, downloaded);
    }

    /**
     * Turns FileDownloader broadcasts into store updates and AudioCache broadcasts; URIs that are
     * empty or not in the store are ignored. It uses cache without a null check, which holds
     * because onDestroy unregisters it before nulling cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // A download that has started is marked DOWNLOADING and relayed; TO_PATH is passed
            // through as received, so it is null if the downloader sent none.
            if ("com.sylarel.schoolsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // get identifying uri
                final String fromUri = intent.getStringExtra("com.sylarel.schoolsounds.extra.FROM_URI");
                // if valid id key
                if (fromUri != null && fromUri.length() > 0) {
                    // if key in cache
                    if (cache.hasItem(fromUri)) {
                        // get local file path
                        final String toPath = intent.getStringExtra("com.sylarel.schoolsounds.extra.TO_PATH");
                        // update status
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // then broadcast status change
                        final Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.DOWNLOADING");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI", fromUri);
                        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.TO_PATH", toPath);
                        sendBroadcast(cacheIntent);
                    }
                }
            }

            // Plain if rather than else if, but the action strings differ, so at most one branch
            // runs for a given intent.
            if ("com.sylarel.schoolsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get identifying uri
                final String fromUri = intent.getStringExtra("com.sylarel.schoolsounds.extra.FROM_URI");
                // if valid id key
                if (fromUri != null && fromUri.length() > 0) {
                    // if key in cache
                    if (cache.hasItem(fromUri)) {
                        // get local file path
                        final String toPath = intent.getStringExtra("com.sylarel.schoolsounds.extra.TO_PATH");
                        // update status
                        cache.setItemDownloaded(fromUri, true);
                        // The downloaded flag is set before the status, so once the status reads
                        // DOWNLOADED the item is already flagged as downloaded.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // then broadcast status change
                        // pass autoplay back
                        final boolean autoplay = intent.getBooleanExtra("com.sylarel.schoolsounds.extra.AUTOPLAY", false);
                        // The AUTOPLAY value the downloader echoes back is forwarded, so the
                        // receiver of DOWNLOADED can decide whether to play; it defaults to false
                        // if missing.
                        final Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.DOWNLOADED");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI", fromUri);
                        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.TO_PATH", toPath);
                        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.AUTOPLAY", autoplay);
                        sendBroadcast(cacheIntent);
                    }
                }
            } else if ("com.sylarel.schoolsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get identifying uri
                final String fromUri = intent.getStringExtra("com.sylarel.schoolsounds.extra.FROM_URI");
                // if valid id key
                if (fromUri != null && fromUri.length() > 0) {
                    // if key in cache
                    if (cache.hasItem(fromUri)) {
                        // update status
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.sylarel.schoolsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                // get identifying uri
                final String fromUri = intent.getStringExtra("com.sylarel.schoolsounds.extra.FROM_URI");
                // if valid id key
                if (fromUri != null && fromUri.length() > 0) {
                    // if key in cache
                    if (cache.hasItem(fromUri)) {
                        // update status
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        // check message param
                        final String errorMessage = intent.getStringExtra("com.sylarel.schoolsounds.extra.ERROR_MESSAGE");
                        // if error message
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty downloader message is forwarded in the FILE extra of the
                            // AudioCache ERROR broadcast; with no message the generic error below
                            // sends an empty FILE.
                            final Intent cacheIntent = new Intent();
                            cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.ERROR");
                            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FILE", errorMessage);
                            sendBroadcast(cacheIntent);
                        } else {
                            sendErrorBroadcast();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null until onCreate registers it and again after onDestroy; the null check in onCreate keeps
     * it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Generic ERROR broadcast with an empty FILE extra, shared by download errors without a
     * message and by saver and loader errors.
     */
    final void sendErrorBroadcast() {
        final Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FILE", "");
        sendBroadcast(cacheIntent);
    }

    /**
     * The status travels as its enum name, for example DOWNLOADED becomes "DOWNLOADED", so
     * receivers can turn it back with valueOf; the FILE extra carries the item's URI here.
     */
    final void sendStatusBroadcast(final String fromUri, final CacheItem.CacheState status) {
        final Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.STATUS_CHANGE");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.STATUS", status.name());
        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FILE", fromUri);
        sendBroadcast(cacheIntent);
    }

    /**
     * Handles the three AudioCacheSaver outcomes for the save in progress; each one clears the
     * saving state and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // check for broadcasts from AudioCacheSaver service
            if ("com.sylarel.schoolsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // get file name
                final String filename = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
                // if it is the file being saved
                if (filename != null) {
                    // Broadcasts for any other name are ignored, for example one for an earlier
                    // save after saveCache has moved savingFileName to a newer name.
                    if (filename.equals(savingFileName)) {
                        // then broadcast saved
                        final Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.SAVED");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FILENAME", filename);
                        sendBroadcast(cacheIntent);
                        saving = false;
                        savingFileName = "";
                        // If loadCache starts this file it clears pendingFileName itself; if the
                        // same name is already loading it does nothing, so clearing here still
                        // drops the request.
                        if (pendingFileName != null &&
                            pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.sylarel.schoolsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // get file name
                final String filename = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
                // if it is the file being saved
                if (filename != null) {
                    // A cancelled save sends the shared CANCELLED broadcast with the file name,
                    // then resets state and starts the pending load just like a successful save.
                    if (filename.equals(savingFileName)) {
                        sendCancelledBroadcast(filename);
                        saving = false;
                        savingFileName = "";
                        if (pendingFileName != null &&
                            pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.sylarel.schoolsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // get file name
                final String filename = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
                // if it is the file being saved
                if (filename != null) {
                    // A failed save reports only the generic error, without the file name, before
                    // resetting the same state.
                    if (filename.equals(savingFileName)) {
                        sendErrorBroadcast();
                        saving = false;
                        savingFileName = "";
                        if (pendingFileName != null &&
                            pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Like the getters that follow, this answers false, NONE or an empty string when no store
     * exists.
     */
    @Override
    public final boolean hasItem(final String fromUri) {
        // use method from current AudioCacheStore
        if (cache != null) return cache.hasItem(fromUri);
        return false;
    }

    @Override
    public final boolean isCached(final String fromUri) {
        // use method from current AudioCacheStore
        if (cache != null) return cache.isCached(fromUri);
        return false;
    }

    @Override
    public final CacheItem.CacheState getItemStatus(final String fromUri) {
        // use method from current AudioCacheStore
        if (cache != null) return cache.getItemStatus(fromUri);
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(final String fromUri) {
        // use method from current AudioCacheStore
        if (cache != null) return cache.getItemPath(fromUri);
        return "";
    }

    @Override
    public final String getItemFileName(final String fromUri) {
        // use method from current AudioCacheStore
        if (cache != null) return cache.getItemFileName(fromUri);
        return "";
    }

    /**
     * Path creation is delegated to the store; startDownload relies on it to choose where a new
     * download is written.
     */
    @Override
    public final String createItemPath(final String fromUri) {
        // use method from current AudioCacheStore
        if (cache != null) return cache.createItemPath(fromUri);
        return "";
    }

    /**
     * Hands the whole store to AudioCacheSaver in an intent extra, casting it to AudioCacheMap, so
     * the cast throws if the store is some other AudioCacheStore. Null or empty names are ignored.
     */
    final void saveCache(final String filename) {
        // save to local filesystem
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // make sure not already saving to this file name
                if (!filename.equals(savingFileName)) {
                    final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    saverIntent.putExtra("com.sylarel.schoolsounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    saverIntent.putExtra("com.sylarel.schoolsounds.extra.FILENAME", filename);
                    // State is set before startService so the result broadcast, which arrives
                    // later, finds a matching savingFileName.
                    saving = true;
                    savingFileName = filename;
                    startService(saverIntent);
                }
            }
        }
    }

    /**
     * Handles the three AudioCacheLoader outcomes for the load in progress; only LOADED changes
     * the store.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // check for broadcasts from AudioCacheLoader service
            if ("com.sylarel.schoolsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // get file name
                final String filename = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
                // if it is the file being loaded
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        loadedFileName = filename;
                        // get result from AudioCacheLoader
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.sylarel.schoolsounds.extra.AUDIO_CACHE");
                        if (filename.equals(pendingFileName)) {
                            // we've loaded latest pending file, clear
                            pendingFileName = "";
                        }
                        // restore status listener on the loaded cache
                        cache.setStatusListener(new StatusListener() {
                            @Override
                            public void onStatusChange(final String fromUri,
                                                       final CacheItem.CacheState status) {
                                sendStatusBroadcast(fromUri, status);
                                if (statusListener != null) {
                                    statusListener.onStatusChange(fromUri, status);
                                }
                            }
                        });
                        // then broadcast loaded
                        final Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.LOADED");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FILENAME", filename);
                        sendBroadcast(cacheIntent);
                        // The loading state is cleared only after LOADED is broadcast, so during
                        // that broadcast loadCache still refuses to reload the same file.
                        loading = false;
                        loadingFileName = "";
                    }
                }
            } else if ("com.sylarel.schoolsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // get file name
                final String filename = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
                // if it is the file being loaded
                if (filename != null) {
                    // A cancelled load leaves the current store untouched; only the broadcast is
                    // sent and the loading state is reset.
                    if (filename.equals(loadingFileName)) {
                        sendCancelledBroadcast(filename);
                        loading = false;
                        loadingFileName = "";
                    }
                }
            } else if ("com.sylarel.schoolsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // get file name
                final String filename = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
                // if it is the file being loaded
                if (filename != null) {
                    // A failed load also keeps the current store and reports only the generic
                    // error.
                    if (filename.equals(loadingFileName)) {
                        sendErrorBroadcast();
                        loading = false;
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, like the other two receivers.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps cannot reach it; older versions use the two-argument form.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Only the file name goes to AudioCacheLoader; the loaded map comes back later through the
     * loader receiver. It is ignored for an empty name or when the store is gone.
     */
    final void loadCache(final String filename) {
        // load from local filesystem
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // make sure not already loading this file name
                if (!filename.equals(loadingFileName)) {
                    final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.sylarel.schoolsounds.extra.FILENAME", filename);
                    // State is set before startService so the LOADED, CANCELLED or ERROR broadcast
                    // matches loadingFileName.
                    loading = true;
                    loadingFileName = filename;
                    startService(loaderIntent);
                    // A pending request for this name is satisfied by the load just started.
                    if (filename.equals(pendingFileName)) {
                        // the pending file is now being loaded
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true when the item is served from cache or a download is queued; returns false when
     * there is no store, the key is null or empty, or caching is disabled and no usable cached
     * file exists.
     */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay) {

        if (cache != null && key != null && key.length() > 0) {

            // Worked case: overwrite false, item cached, file present gives READY and
            // ALREADY_IN_CACHE, and returns true. If the file has vanished from disk the method
            // falls through and downloads again.
            if (!overwrite && cache.isCached(key)) {

                final String toPath = cache.getItemPath(key);
                // make sure the cached file still exists
                if (new File(toPath).exists()) {

                    cache.setItemStatus(key, CacheItem.CacheState.READY);
                    final Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI", key);
                    cacheIntent.putExtra("com.sylarel.schoolsounds.extra.TO_PATH", toPath);
                    cacheIntent.putExtra("com.sylarel.schoolsounds.extra.AUTOPLAY", autoplay);
                    sendBroadcast(cacheIntent);
                    return true;
                }
            }

            // The enabled setting gates only new downloads; the already-cached branch above works
            // even when caching is disabled.
            if (CacheSettings.isEnabled()) {
                // QUEUED is set before the downloader starts, so the downloader's DOWNLOADING
                // broadcast moves the item on from here.
                cache.setItemStatus(key, CacheItem.CacheState.QUEUED);

                // The mkdirs result is ignored; it is false when the directory already exists,
                // which is the normal repeat case.
                new File(cache.getCacheDirectory()).mkdirs();
                // A fresh path is created and stored every time, replacing any path the item had
                // before.
                final String toPath = cache.createItemPath(key);
                cache.setItemPath(key, toPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI", key);
                // The path is read back from the store after setItemPath, so the downloader gets
                // whatever the store actually keeps.
                downloadIntent.putExtra("com.sylarel.schoolsounds.extra.TO_PATH", cache.getItemPath(key));
                downloadIntent.putExtra("com.sylarel.schoolsounds.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.sylarel.schoolsounds.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether an existing cached copy is reused above.
                downloadIntent.putExtra("com.sylarel.schoolsounds.extra.OVERWRITE", false);
                // add specific unacceptable types
                final ArrayList<String> unacceptableList = new ArrayList<>();
                unacceptableList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.sylarel.schoolsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
                // start FileDownloader download service
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is cached and the preconditions hold, before the asynchronous
     * delete has finished; if the stored path is empty it returns true without changing anything.
     */
    public final boolean deleteItem(final String fromUri) {

        if (cache != null && fromUri != null &&
            fromUri.length() > 0 && CacheSettings.isEnabled()) {
            if (cache.isCached(fromUri)) {
                final String toPath = cache.getItemPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {

                        // The callback uses the service's null-checked setters rather than cache
                        // directly, so a result arriving after onDestroy has nulled the store
                        // changes nothing instead of failing.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(final boolean result) {
                                if (result) {
                                    // update status
                                    AudioCacheService.this.setItemDownloaded(fromUri, false);
                                    // The item stays in the store with its downloaded flag false
                                    // and status READY, so a later startDownload sees it as not
                                    // cached and fetches it again.
                                    AudioCacheService.this.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                    // then broadcast deletion
                                    final Intent cacheIntent = new Intent();
                                    cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.DELETED");
                                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI", fromUri);
                                    cacheIntent.putExtra("com.sylarel.schoolsounds.extra.TO_PATH", toPath);
                                    AudioCacheService.this.sendBroadcast(cacheIntent);
                                } else {
                                    // The message comes from a string resource formatted with the
                                    // local path; it goes in ERROR_MESSAGE and the URI in FILE,
                                    // unlike download errors, which put the message in FILE.
                                    final String errorMessage =
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
                                    final Intent cacheIntent = new Intent();
                                    cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.ERROR");
                                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    cacheIntent.putExtra("com.sylarel.schoolsounds.extra.ERROR_MESSAGE", errorMessage);
                                    cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FILE", fromUri);
                                    AudioCacheService.this.sendBroadcast(cacheIntent);
                                }
                            }
                        }).execute(toPath);
                    } else {
                        // The file is already missing, so the item is updated at once and no
                        // DELETED broadcast is sent.
                        cache.setItemDownloaded(fromUri, false);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by the saver and loader receivers; the file name is the only extra, so listeners
     * cannot tell from this broadcast whether a save or a load was cancelled.
     */
    final void sendCancelledBroadcast(final String filename) {
        // broadcast cancellation
        final Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.sylarel.schoolsounds.AudioCache.broadcast.CANCELLED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.sylarel.schoolsounds.extra.FILENAME", filename);
        sendBroadcast(cacheIntent);
    }

    /**
     * A new LocalBinder around this service is returned on each bind, giving clients direct access
     * to its public methods.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        // The field initializer already creates a map, so this only replaces a null store or the
        // shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change on the store is broadcast as STATUS_CHANGE first and then passed to
        // the external listener, if one is set.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChange(final String fromUri, final CacheItem.CacheState status) {
                sendStatusBroadcast(fromUri, status);
                if (statusListener != null) {
                    statusListener.onStatusChange(fromUri, status);
                }
            }
        });
        // Registering only while the field is null keeps a receiver from being registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.sylarel.schoolsounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sylarel.schoolsounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sylarel.schoolsounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sylarel.schoolsounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverIntentFilter =
                    new IntentFilter("com.sylarel.schoolsounds.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.sylarel.schoolsounds.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.sylarel.schoolsounds.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, saverIntentFilter);
                // The saving state is reset when the receiver is registered, so no stale file name
                // can match a saver broadcast.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderIntentFilter =
                    new IntentFilter("com.sylarel.schoolsounds.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.sylarel.schoolsounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.sylarel.schoolsounds.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, loaderIntentFilter);
                // The loading state is reset the same way for loader broadcasts.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action string is compared against each known action; unmatched actions, and START
        // and SET_ITEM, do nothing.
        final String choice = intent.getAction();
        if (choice.equals("com.sylarel.schoolsounds.AudioCache.action.START")) {
            // not implemented
        } else if (choice.equals("com.sylarel.schoolsounds.AudioCache.action.SAVE_CACHE")) {
            // get file name, or use the default one
            final String fileName = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name; the
            // LOAD_CACHE branch below uses the same default.
            saveCache(TextUtils.isEmpty(fileName) ? "com.sylarel.schoolsounds_cache.dat" : fileName);
        } else if (choice.equals("com.sylarel.schoolsounds.AudioCache.action.LOAD_CACHE")) {
            // get file name, or use the default one
            final String fileName = intent.getStringExtra("com.sylarel.schoolsounds.extra.FILENAME");
            loadCache(TextUtils.isEmpty(fileName) ? "com.sylarel.schoolsounds_cache.dat" : fileName);
        } else if (choice.equals("com.sylarel.schoolsounds.AudioCache.action.SET_ITEM")) {
            // not implemented
        } else if (choice.equals("com.sylarel.schoolsounds.AudioCache.action.DOWNLOAD")) {
            // get identifying uri
            final String fromUri = intent.getStringExtra("com.sylarel.schoolsounds.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are missing.
            final boolean overwrite = intent.getBooleanExtra("com.sylarel.schoolsounds.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.sylarel.schoolsounds.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoplay);
        } else if (choice.equals("com.sylarel.schoolsounds.AudioCache.action.DELETE")) {
            // get identifying uri
            final String fromUri = intent.getStringExtra("com.sylarel.schoolsounds.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means Android will not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no late broadcast can reach a store that is about to be
     * set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
                unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is nulled, since saveCache skips a null store; its result is never
        // received because the saver receiver is already unregistered.
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaching the wrapper stops the dropped store from calling back into this service;
            // after that every delegating method returns its default.
            cache.setStatusListener(null);
        }
        cache = null;
    }
}
