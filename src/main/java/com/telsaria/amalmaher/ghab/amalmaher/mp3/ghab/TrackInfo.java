/*
 * A plain holder: the counts are public and are filled by TrackInfoLoadTask's parser after
 * construction, and only the title is fixed when the object is built.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

/**
 * Statistics of a live stream as its server reports them: the song playing, whether a source is
 * online, listener counts and bitrate. empty() is the "no statistics" value; callers compare
 * against it by reference.
 */
public class TrackInfo {

    /**
     * Shared instance with an empty title and every count at zero.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String songTitle;
    /** Non-zero while the stream's source is connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /**
     * Package-private, so only code in this package creates instances.
     */
    TrackInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
