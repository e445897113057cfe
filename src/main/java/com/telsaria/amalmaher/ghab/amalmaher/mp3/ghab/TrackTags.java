/*
 * An immutable value filled by from, which reads three tags from a retriever that the caller has
 * already pointed at a file and still owns.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.media.MediaMetadataRetriever;

/** Tags read from a track's file. A field is null when the file has no such tag. */
public class TrackTags {

    public final String artist;
    public final String album;
    public final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source, which must already be set. */
    static TrackTags from(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag, so each field may be null. The retriever
        // is not released here.
        return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
