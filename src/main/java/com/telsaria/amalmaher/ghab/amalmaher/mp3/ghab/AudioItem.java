/*
 * Describes a single playable track and classifies where it comes from. StreamType.fromWord turns
 * the type words of the track arrays into a kind. isAsset, hasLink and isDownloadable then decide
 * from that kind and the url what the player may do with the track. Two tracks are the same by url
 * and title rather than by identity, so a reloaded copy of a list still matches the track that is
 * playing. The Parcel form writes the seven fields in a fixed order, and the private constructor
 * reads them back in that same order.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it comes from (url), what it is called, and what kind of source it
 * is (stream). For an asset track, url is the file name relative to the playlist's folder; for the
 * other kinds it is a full URL. Parcelable so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, named by the words of the *_track_types string arrays. */
    public enum StreamType {
        ASSET, URL, STREAM, PLAYLIST;

        /** True for a live stream, which has no fixed length and no file to keep. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** Maps "asset", "url", "stream" or "playlist" (any case) to its constant; other words give URL. */
        public static StreamType fromWord(String word) {
            if (word != null) {
                // Trimmed and lower-cased with Locale.US, so " Asset " gives ASSET whatever the
                // device locale is; an unknown word such as "file" falls through to URL, and so
                // does null.
                String w = word.trim().toLowerCase(Locale.US);
                if ("asset".equals(w)) {
                    return ASSET;
                }
                if ("stream".equals(w)) {
                    return STREAM;
                }
                if ("playlist".equals(w)) {
                    return PLAYLIST;
                }
            }
            return URL;
        }
    }

    /**
     * Shared by every call to empty(). Its null url makes isSame false against any item, itself
     * included, though areSame(EMPTY, EMPTY) is true through the identity check.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.URL);

    public String title;
    public String url;
    public String description;
    public String album;
    public String year;
    public String artist;
    public StreamType stream;

    /**
     * album, year and artist start null; callers set them directly, as PlaylistFile does when
     * reading JSON.
     */
    public AudioItem(String url, String title, String description, StreamType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field. The stream name goes back through valueOf, so it must be
     * a constant's name.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        album = in.readString();
        year = in.readString();
        artist = in.readString();
        stream = StreamType.valueOf(in.readString());
    }

    /** A placeholder item with no url; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both are the same track (see isSame). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.isSame(b);
    }

    /** Same track: equal, non-null url and equal title. */
    public boolean isSame(AudioItem other) {
        // TextUtils.equals treats two null titles as equal, so two untitled items with the same
        // url are the same track.
        return other != null && url != null && url.equals(other.url)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** True for a non-asset track whose url is an http or https address, so it can be shared. */
    public boolean hasLink() {
        if (isAsset() || url == null) {
            return false;
        }
        String u = url.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** Only "url" tracks with an http(s) address can be downloaded; not assets, live streams or playlists. */
    public boolean isDownloadable() {
        return stream == StreamType.URL && hasLink();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(artist);
        // stream must be non-null here, since its name is what gets written.
        dest.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
