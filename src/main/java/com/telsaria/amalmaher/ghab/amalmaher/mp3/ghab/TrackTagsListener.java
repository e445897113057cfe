package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

/** Receives the tags read by an AssetInfoLoadTask or a UrlInfoLoadTask, on the main thread. */
public interface TrackTagsListener {

    /** tags is null when the track could not be read. */
    void onTagsLoaded(TrackTags tags);
}
