/*
 * Reads the embedded tags of a track packaged in the app's assets and passes the result to a
 * listener. doInBackground points a MediaMetadataRetriever at the asset's part of the package file
 * and builds TrackTags from it. In every outcome it releases the retriever and closes the
 * descriptor. onPostExecute forwards the result, which is null on failure.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset track, given the asset's file descriptor,
 * which the task closes when done. Its TrackTagsListener gets the tags (null if the asset could
 * not be read).
 */
public class AssetInfoLoadTask extends MetadataLoadTask<AssetFileDescriptor, TrackTags> {

    private final TrackTagsListener tagsListener;

    public AssetInfoLoadTask(TrackTagsListener tagsListener) {
        this.tagsListener = tagsListener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. The start offset and length are needed because an
        // asset's descriptor can cover the whole package file, not just the track.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackTags.from(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return null;
        } finally {
            // Each cleanup step has its own try, so a failure while releasing the retriever still
            // lets the descriptor be closed.
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing left to do with it.
            }
            try {
                fd.close();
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
