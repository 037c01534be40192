/*
 * In-memory cache index keyed by remote URI string, with two serial forms that share one byte
 * layout. writeTo and readFrom serve the file that AudioCacheSaver and AudioCacheLoader handle;
 * the Parcelable form wraps the same bytes in a byte array. Readers use getItem, which never adds
 * entries, while every setter goes through itemFor, which does. Status changes reach the listener
 * only through setItemStatus. Each URI's file name is derived from the URI itself, so the URI maps
 * to a stable path under the external cache folder.
 */
package com.sylarel.schoolsounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCacheStore over a map from URI to CacheItem. The setters create a missing entry; nothing
 * else adds one. The status listener is not parcelled or saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Shared empty map. It is never written to: its setters change a throwaway item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Relative to the external storage root; getCacheDirectory joins the two.
     */
    private static final String CACHE_FOLDER = "Android/data/com.sylarel.schoolsounds/cache/audio";

    /**
     * The iteration order of this HashMap decides the order in which writeTo emits entries;
     * readFrom does not depend on that order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Returns the item for fromUri, added first when missing.
     */
    private CacheItem itemFor(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // Skipping the put keeps EMPTY empty. The caller still gets an item to write into, and
            // that item is then discarded.
            if (this != EMPTY) {
                items.put(fromUri, item);
            }
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // An absent URI gets a fresh neutral item on every call, so changing that item never
        // affects the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own folder on external storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public void setStatusListener(final StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setProgress(final String fromUri, final int progress) {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public void setItemStatusAt(final String fromUri, final int progress,
                                final CacheItem.CacheState status) {
        itemFor(fromUri).progress = progress;
        // Progress is set first, so a listener called from setItemStatus already sees the new
        // value through getItem.
        setItemStatus(fromUri, status);
    }

    /**
     * Calls the listener when the status differs from the item's current one.
     */
    @Override
    public void setItemStatus(final String fromUri, final CacheItem.CacheState status) {
        final CacheItem item = itemFor(fromUri);
        // An unchanged status returns quietly, so repeated reports of the same state do not repeat
        // the callback.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChange(fromUri, status);
            }
        }
    }

    @Override
    public void setItemPath(final String fromUri, final String itemPath) {
        // Null is stored as "", so isCached and writeTo, which passes the path to writeUTF, never
        // meet a null path.
        itemFor(fromUri).path = itemPath != null ? itemPath : "";
    }

    @Override
    public void setItemDownloaded(final String fromUri, final boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Both conditions are needed: a downloaded flag with an empty path is not cached, and
        // neither is a path whose download has not finished.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public CacheItem.CacheState getItemStatus(final String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getItemPath(final String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The URI's last path segment prefixed with the URI's hash, so that each URI gets its own
     * name. Returns "" for a null or empty URI.
     */
    @Override
    public String getItemFileName(final String fromUri) {
        if (fromUri == null || fromUri.length() == 0) {
            return "";
        }
        String segment = Uri.parse(fromUri).getLastPathSegment();
        if (segment == null || segment.length() == 0) {
            segment = "item";
        }
        // Characters other than letters, digits, dot, underscore and dash become "_", so "my
        // song.mp3" becomes "my_song.mp3". The hex hash of the full URI keeps two URIs with the
        // same last segment apart.
        return Integer.toHexString(fromUri.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createItemPath(final String fromUri) {
        return new File(getCacheDirectory(), getItemFileName(fromUri)).getPath();
    }

    /**
     * Writes the entries for AudioCacheSaver; readFrom reads them back.
     */
    void writeTo(final DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry the URI, path, downloaded flag, state name
        // and progress. readFrom reads in exactly this order, so the two must change together.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            // The state is stored by name. Reordering CacheState keeps old data readable, but
            // renaming a constant makes readFrom throw.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads entries written by writeTo. An unknown state name throws IllegalArgumentException.
     */
    static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries. A stream that ends before count entries throws
        // EOFException, which is an IOException.
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String fromUri = in.readUTF();
            final CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(fromUri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels the entries in the form that writeTo gives the saver.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (final IOException e) {
            // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
            // 65535 encoded bytes. Here that surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (final IOException e) {
                // Truncated bytes fail here. An unknown state name passes through uncaught as
                // IllegalArgumentException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
