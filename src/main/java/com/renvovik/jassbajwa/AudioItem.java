package com.renvovik.jassbajwa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a playlist file that
 * still has to be expanded. Parcelable so it can travel in intents and saved state.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from. The *_track_types string arrays hold these constant names. */
    public enum Source {
        /**
         * These names are stored as text in parcels and in the track type arrays, so renaming a
         * constant breaks Source.valueOf on them.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST;

        boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, "", "", "");

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them: source, url, title,
            // description, then album, artist, year. Both orders must change together.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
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

    String title;
    String album;
    String artist;
    String year;
    /** File name relative to the playlist folder for assets, otherwise the http(s) URL. */
    String url;
    String description;
    Source source;

    AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** The shared "no item" instance; it is the same track as nothing. */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A null first item is never the same track; a null second item is handled by isSameTrack.
     */
    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** True for tracks with a remote URL (files and streams). */
    boolean hasUrl() {
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only remote files can be downloaded into the audio cache. */
    boolean isCacheable() {
        return source == Source.REMOTE_FILE;
    }

    /** Same non-empty URL. */
    boolean isSameTrack(AudioItem other) {
        // A null or empty URL matches nothing, not even another item with an empty URL.
        return other != null && url != null && url.length() > 0 && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // source must not be null here, since name() is called on it.
        out.writeString(source.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
