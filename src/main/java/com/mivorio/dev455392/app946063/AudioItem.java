/*
 * Describes one track and passes it between components as a Parcelable. TrackType maps the type
 * strings of playlist data to constants, falling back to ASSET. The type decides how a track is
 * opened and whether it counts as a URL or as downloadable. Two tracks are compared by the pair of
 * uri and title, not by object identity.
 */
package com.mivorio.dev455392.app946063;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a Playlist: where it is (uri), what it is (type) and what it shows. */
public class AudioItem implements Parcelable {

    /** The track types, written as in the screens' _track_types arrays (see Playlist). */
    public enum TrackType {
        ASSET("asset"), FILE("file"), REMOTE("remote"), STREAM("stream"), FEED("feed");

        final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or empty type string is taken as an asset. */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                // The match ignores case and surrounding spaces, and a null code is compared as an
                // empty string; e.g. " Remote " gives REMOTE, while null or "" matches no code and
                // falls through to ASSET.
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /** For an asset the file name inside the playlist's folder; else a path or URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that is nobody's current track. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Its uri is a URL, shown with the title when shared. */
    public boolean isUrl() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: same uri and title. The empty item is the same as no item. */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, so two distinct empty items are not the same; areSame still
        // counts the very same object, or two nulls, as the same.
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly; type is written
        // by its constant name, so it must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri, title and description in the order they were written.
            // type is passed as null and set only after the three optional fields are read, which
            // keeps the read order equal to the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the constant name written above, not the lowercase code that fromCode
            // reads.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
