/*
 * Value object for one track, parcelled to pass between components. equals compares source, the
 * normalized URI ignoring case, and title. hashCode uses the normalized lower-cased URI and the
 * source, so equal items hash alike. Album, artist, year and description never affect identity.
 * StreamSource decides whether AudioService opens the track from assets or from its URI.
 */
package com.sylarel.schoolsounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its sound comes from and what describes it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the sound comes from, named by the track-type strings ("file", "download", "live").
     */
    public enum StreamSource {
        FILE, DOWNLOAD, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Matching ignores case and surrounding spaces, so " Live " gives LIVE. A null, empty or
         * unknown type falls back to FILE.
         */
        static StreamSource fromType(final String type) {
            for (StreamSource source : values()) {
                if (source.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return source;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    /**
     * The constructor always replaces this with the result of fromType, so the field is never null
     * after construction.
     */
    public StreamSource streamSource = StreamSource.FILE;

    public AudioItem(final String uri, final String title, final String description, final String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamSource = StreamSource.fromType(type);
    }

    public static AudioItem emptyItem() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Trims the uri and drops a trailing slash, so two spellings of one address compare equal.
     */
    public static String normalizeUri(final String uri) {
        // A null uri throws NullPointerException here, so callers check for null first, as equals
        // and hashCode do.
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameItem(final AudioItem a, final AudioItem b) {
        // Null-safe: two nulls count as the same item, and a null and an item do not.
        return a == b || (a != null && a.equals(b));
    }

    public boolean isLocal() {
        return streamSource == StreamSource.FILE;
    }

    public boolean isDownloadable() {
        return streamSource == StreamSource.DOWNLOAD;
    }

    /**
     * A live stream's address is worth sharing; a file's is not.
     */
    public boolean showsUri() {
        return streamSource == StreamSource.LIVE && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        // The URI compares without case and the title with case, so "A.mp3" and "a.mp3/" with the
        // same title and source are equal.
        return streamSource == item.streamSource
                && (uri == null ? item.uri == null : item.uri != null && normalizeUri(uri).equalsIgnoreCase(normalizeUri(item.uri)))
                && (title == null ? item.title == null : title.equals(item.title));
    }

    @Override
    public int hashCode() {
        // Title is left out of the hash. This stays consistent with equals, because equal items
        // also share the URI and source.
        return (uri == null ? 0 : normalizeUri(uri).toLowerCase().hashCode()) * 31 + streamSource.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must match the read order in createFromParcel, field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(streamSource.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The first two reads are uri and title. The null type sets FILE, which the parcelled
            // source name then replaces.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.streamSource = StreamSource.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
