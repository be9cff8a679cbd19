/*
 * Describes one playlist track and can be passed between components as a Parcelable. The type
 * decides how AudioService opens the track, while isRemote and isDownloadable decide what the list
 * and the cache offer for it. For playback, sameness is isSameAs, which compares uri, title and
 * type and ignores description, artist, album and year.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: its texts, its uri and the kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named in lower case in the Audio1447xx_track_types arrays.
     */
    public enum TrackType {
        /** A file shipped in the assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server. */
        REMOTE,
        /** A radio stream. */
        LIVE_STREAM,
        /** A remote .m3u list that the playlist manager expands into its entries. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named in a track types array. An empty or unknown name gives REMOTE for an
         * http(s) uri and ASSET for any other.
         */
        public static TrackType of(String typeName, String uri) {
            // Matching ignores case, so live_stream and Live_Stream both give LIVE_STREAM. A null
            // name matches nothing and falls through to the uri test.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return isHttp(uri) ? REMOTE : ASSET;
        }
    }

    /**
     * Its public fields are writable, so a change to this item would reach every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    /**
     * These default to "" because the constructor does not take them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a track on a server, whose uri is worth showing next to its title. */
    public boolean isRemote() {
        // Decided by the uri alone, so any type with an http(s) uri counts, LIVE_STREAM and
        // PLAYLIST included.
        return isHttp(uri);
    }

    /** True for a remote file that the offline cache can download. */
    public boolean isDownloadable() {
        // A live stream over http is remote but never downloadable.
        return isRemote() && !type.isLiveStream();
    }

    /** Same uri, title and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    /** Like isSameAs, but two nulls are the same too. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object. A null a with a non-null b gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written last, by name, and createFromParcel must read the fields in exactly
        // this order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set after the other strings are read, which keeps the
            // read order equal to the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException if the parcel holds a name that TrackType
            // does not have.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
