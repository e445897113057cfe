package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track info dialog shows about one item: the
 * statistics of a live stream, or the tags of an asset or URL track. P is what the task is
 * executed with (a URL or an asset's file descriptor), R what it produces. Results are delivered
 * on the main thread, and never after cancel().
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
