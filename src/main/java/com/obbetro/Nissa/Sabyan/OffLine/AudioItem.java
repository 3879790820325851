/*
 * Describes one playable track (its source, address and display text) and carries it between
 * components as a Parcelable. Source separates bundled assets from network tracks, and the
 * is-methods are derived from it alone. matches compares tracks by source, url and title only. The
 * parcel writes every field in a fixed order that createFromParcel reads back in exactly that
 * order.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a RESOURCE track, url is the asset file relative to the playlist's
 * folder; for a URL or LIVE track it is the remote address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The resource arrays name them "resource", "url" and "live".
     */
    public enum Source {
        RESOURCE("resource"),
        URL("url"),
        LIVE("live");

        /** The track type string used in the resource arrays. */
        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Returns the source for a track type string of the resource arrays, or null for an
         * unknown type.
         */
        static Source fromType(String type) {
            // A linear search over the three constants. A null or unknown type matches none,
            // because equals on a null argument is false, so null is returned.
            for (Source source : values()) {
                if (source.type.equals(type)) {
                    return source;
                }
            }
            return null;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** Played from the network, as a file or as a live stream. */
    public boolean isStream() {
        return source == Source.URL || source == Source.LIVE;
    }

    /** A bundled asset. */
    public boolean isAsset() {
        return source == Source.RESOURCE;
    }

    /** A remote file that the cache can download. */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /**
     * True when other is the same track: same source, url and title.
     */
    public boolean matches(AudioItem other) {
        // Artist, album, year and description are ignored, so two copies of a track that differ
        // only in tags still match.
        return other != null
                && source == other.source
                && equal(url, other.url)
                && equal(title, other.title);
    }

    /**
     * Null-safe matches: two nulls are the same item, a null and an item are not.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.matches(b);
    }

    /**
     * An item that matches no track of a playlist (empty url and title).
     */
    public static AudioItem empty() {
        return new AudioItem(Source.RESOURCE, "", "", "");
    }

    private static boolean equal(String a, String b) {
        // Null-safe string equality: two nulls are equal, and otherwise String.equals decides.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum is stored by its constant name, not by its type string. A null source is
        // written as null so it reads back as null.
        dest.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            // The source comes last in the parcel, so the item is built without it and the source
            // is set once the other fields are read.
            AudioItem item = new AudioItem(null, url, title, description);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // valueOf throws IllegalArgumentException for a name no constant has, so the read
            // order must mirror writeToParcel exactly.
            item.source = (source == null ? null : Source.valueOf(source));
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
