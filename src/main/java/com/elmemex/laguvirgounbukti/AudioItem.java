/*
 * Describes one playlist track and travels between components as a Parcelable. Source says how the
 * track is played or fetched, and fromType maps the playlists' type strings onto it, falling back
 * on the uri. Tracks are compared either by uri alone (isSameAs) or field by field (areEqual).
 * isWebUri decides what counts as a web address, both for choosing a Source and for caching.
 */
package com.elmemex.laguvirgounbukti;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri of an asset track is relative to the playlist's audio folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named in the playlists' track type arrays by its type string.
     */
    public enum Source {
        /** A file in the app's assets, under the playlist's audio folder. */
        ASSET("asset"),
        /** A file on the web. */
        WEB("web"),
        /** A live stream. */
        STREAM("stream"),
        /** An RSS feed; expanding the playlist turns it into the feed's items. */
        FEED("feed");

        /**
         * fromType compares this ignoring case and the surrounding spaces of the given type.
         */
        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The source a type string names. An empty or unknown type is taken from the file: a web
         * address is a file on the web, anything else an asset.
         */
        static Source fromType(String type, String file) {
            for (Source source : values()) {
                // Example: " Web " matches WEB; a null type with an https file gives WEB, and a
                // null type with song.mp3 gives ASSET.
                if (source.type.equalsIgnoreCase(type != null ? type.trim() : "")) {
                    return source;
                }
            }
            return isWebUri(file) ? WEB : ASSET;
        }
    }

    /**
     * A single shared instance, so callers must not change its fields.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, "", "", "");

    public Source source;
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for no track: its empty uri is the same as no track's.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean hasWebUri() {
        return isWebUri(uri);
    }

    /**
     * A track on the web can be downloaded into the audio cache; callers leave out live streams.
     */
    public boolean isCacheable() {
        // STREAM and FEED items with an http or https uri pass too, not only WEB.
        return source != Source.ASSET && hasWebUri();
    }

    /**
     * The same track, by its uri, whatever its texts.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /**
     * Equal in every field; two nulls are equal.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // TextUtils.equals treats two nulls as equal but null and the empty string as different.
        return a != null && b != null && a.source == b.source && TextUtils.equals(a.uri, b.uri)
                && TextUtils.equals(a.title, b.title) && TextUtils.equals(a.description, b.description)
                && TextUtils.equals(a.album, b.album) && TextUtils.equals(a.artist, b.artist)
                && TextUtils.equals(a.year, b.year);
    }

    static boolean isWebUri(String uri) {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel must read the fields in exactly this order; the source travels by its
        // constant name and comes back through valueOf.
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three strings come out as uri,
            // title, description, in the order they were written.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
