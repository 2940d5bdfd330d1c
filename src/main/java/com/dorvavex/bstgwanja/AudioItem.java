/*
 * Holds one track's descriptive fields, its location and its Source, and classifies it. A track
 * with an http or https URL can be cached unless its source is LIVE. A track with the ASSET source
 * and no such URL is read from the app's assets. The item is Parcelable: writeToParcel writes its
 * seven fields in a fixed order, and CREATOR reads them back in the same order.
 */
package com.dorvavex.bstgwanja;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, named by the playlist's type words.
     */
    public enum Source {
        ASSET("asset"), URL("url"), LIVE("live");

        final String word;

        Source(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Source fromWord(String word) {
            for (Source source : values()) {
                if (source.word.equalsIgnoreCase(word)) {
                    return source;
                }
            }
            // Matching ignores case, so "URL" and "url" both give URL. A null, empty or unknown
            // word falls back to ASSET.
            return ASSET;
        }
    }

    /**
     * The shared instance from empty(); with a null url and the ASSET source it counts as an asset
     * track with no URL.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    String title;
    String description;
    String artist;
    String album;
    String year;
    String url;
    Source source;

    AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isCacheable() {
        return hasUrl() && !source.isLiveStream();
    }

    public boolean isAssetTrack() {
        return source == Source.ASSET && !hasUrl();
    }

    /** The track's path in the assets, inside the playlist's folder when it has one. */
    String assetPath(String folder) {
        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /**
     * Null-safe: true when both are null or have the same URL.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The identity check lets two nulls match; otherwise both items must be non-null with
        // equal URLs, and every other field is ignored.
        return a == b || a != null && b != null && ObjectUtils.equal(a.url, b.url);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(url, other.url)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only url is hashed. equals also compares url, so equal items always hash alike.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow writeToParcel's order. The null url and source passed to the
            // constructor are overwritten by the later reads.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
