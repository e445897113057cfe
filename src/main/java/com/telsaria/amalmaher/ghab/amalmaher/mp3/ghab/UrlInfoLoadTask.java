/*
 * doInBackground reads the tags with a fresh retriever and releases it on every path.
 * onPostExecute hands the result, tags or null, to the listener.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track that is not an asset, given its URL. Its
 * TrackTagsListener gets the tags (null if the URL could not be read).
 */
public class UrlInfoLoadTask extends MetadataLoadTask<String, TrackTags> {

    private final TrackTagsListener tagsListener;

    public UrlInfoLoadTask(TrackTagsListener tagsListener) {
        this.tagsListener = tagsListener;
    }

    @Override
    protected TrackTags doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers variant is the one that accepts http(s) URLs.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // The tags are read before the finally block releases the retriever.
            return TrackTags.from(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a media file the retriever can read.
            return null;
        } finally {
            try {
                // Released on every path, including failures.
                retriever.release();
            } catch (IOException ignored) {
                // Nothing left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        tagsListener.onTagsLoaded(tags);
    }
}
