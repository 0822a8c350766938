/*
 * A parcelable track description: its uri, display strings and a Type. isAsset decides how
 * AudioService opens the track, and the Type also decides whether it can be downloaded or shared.
 * Identity is uri plus type, so items that differ only in title or tags count as the same track.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.ixlevan.usakentucky;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, how it is played and what to show for it.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached. The station arrays name these constants as their track types. */
    public enum Type {
        /** A stream that is played as it arrives and has no end. */
        LIVE_STREAM,
        /** A .pls or .m3u file on a server, expanded into the streams it lists. */
        REMOTE_PLAYLIST,
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A file on a server that can be downloaded whole. */
        REMOTE_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** A placeholder that is the same as no real track. */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.LIVE_STREAM);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // The type travels as its enum name; a null type round-trips as null, and an unknown name
        // makes valueOf throw.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /** True when the uri is an address others can open, so it may be shared with the title. */
    public boolean hasShareableUri() {
        // Example: a LIVE_STREAM or REMOTE_FILE with a uri is shareable; an ASSET or an item with
        // a null uri is not.
        return uri != null && type != Type.ASSET;
    }

    /** The same track: same uri and type. The empty placeholder is the same as none. */
    public boolean isSameAs(AudioItem other) {
        // Titles, descriptions and tags are ignored; the same uri as ASSET and as REMOTE_FILE
        // counts as two different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /** Null-safe {@link #isSameAs}: false when either item is missing. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null; isSameAs itself returns false when b is null.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Must stay in the same order as the Parcel constructor; a new field has to be added at
        // the same position in both.
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR =
            new Parcelable.Creator<AudioItem>() {
            @Override
            public AudioItem createFromParcel(Parcel in) {
                return new AudioItem(in);
            }

            @Override
            public AudioItem[] newArray(int size) {
                return new AudioItem[size];
            }
        };
}
