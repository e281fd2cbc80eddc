/*
 * Describes one playlist track by its URI, text tags and a type, and is Parcelable so it can be
 * carried in intents and bundles. The type decides handling: only REMOTE tracks are cacheable,
 * while REMOTE and LIVE_STREAM tracks have a shareable URL. Instances come from Builder, from
 * CREATOR or from empty(). equals compares every field, but hashCode uses the URI alone, which
 * keeps equal items in the same hash bucket.
 */
package com.dramelix.KallysMashup2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance with every field null. Each caller of empty() gets this same object, so
     * setting its public fields changes it for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    private AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isUrlShareable() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Two items are the same track when both exist and they have the same URI.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && ObjectUtils.equal(a.uri, b.uri);
    }

    /**
     * The URI with its scheme in lower case, so that URIs differing only there compare equal.
     */
    public static String normalizeUri(String uri) {
        return Uri.parse(uri).normalizeScheme().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // This agrees with equals, since equal items have equal URIs; items that differ only in
        // their tags share a hash.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels by its enum name, or as null for no type. createFromParcel must read
        // the fields back in this same order.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            item.type = typeName == null ? null : TrackType.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type;

        /**
         * Album, artist and year stay null on built items.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
