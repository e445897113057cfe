/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread and
 * reports each stage as a local broadcast. `onHandleIntent` reads the request extras and calls
 * `downloadFile`. That method picks the target file, holds a Wi-Fi lock and passes the transfer to
 * `DownloadHelper.download` together with a `DownloadListener`, which sends PROGRESS broadcasts
 * and returns its cancel flag. Cancel intents are handled in `onStartCommand` on the main thread,
 * which sets the service flag and the listener flag and calls `stopSelf`. CANCELLED is then sent
 * by `onHandleIntent` once the transfer returns. When the request intent is present, each
 * broadcast first copies its extras so that receivers can match it to the request.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // -- IntentService extras
    private static final String EXTRA_FROM_URI = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI";
    /**
     * Used only to match cancel requests against the current download; 0 means no timestamp was
     * given.
     */
    private static final String EXTRA_TIMESTAMP = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TIMESTAMP";
    /**
     * May name a file or a directory; for a directory, the file name is guessed from the URI.
     */
    private static final String EXTRA_TO_PATH = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Defaults to true when absent; when false and the target exists, the existing file is
     * reported as DOWNLOADED without any transfer.
     */
    private static final String EXTRA_OVERWRITE = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.OVERWRITE";

    // -- IntentService actions
    private static final String ACTION_CANCEL = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.action.CANCEL";

    // -- Broadcasts
    private static final String BROADCAST_DOWNLOADING = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast" +
            ".DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast" +
            ".DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast" +
            ".PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast" +
            ".CANCELLED";
    private static final String BROADCAST_ERROR = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast" +
            ".ERROR";

    // -- Broadcast extras
    private static final String EXTRA_PROGRESS_BYTES = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ERROR_MESSAGE";

    // -- Members
    private volatile String fromUri;
    /**
     * Written on the worker thread in `onHandleIntent` and read on the main thread in
     * `onStartCommand`, which is why these fields are volatile.
     */
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; `onStartCommand` and `onDestroy` must also set its own flag,
     * because that flag is the one the transfer checks.
     */
    DownloadListener progressListener;

    /**
     * Constructor required for IntentService
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // `onDestroy` runs on the main thread while a transfer may still be running, so both flags
        // are raised to stop it at the next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Kept in fields rather than locals so that a cancel arriving through `onStartCommand` can
        // be compared with the active download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // `fromUri` may itself be null here; the ERROR broadcast still carries every extra of
            // the request.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // `downloadFile` returns null after an `IOException`, having already sent ERROR, so only a
        // non-null result can lead to DOWNLOADED.
        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        // Checked after the transfer returns, so a cancelled download reports CANCELLED even
        // though `downloadFile` returned the file.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        if (downloaded != null) {
            sendDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel without a URI always matches; an empty URI never matches; otherwise the URI
            // must equal the active one and the timestamp test must pass.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: active timestamp 900, cancel 1000 matches, cancel 800 does not; a
                // timestamp of 0 on either side always matches.
                boolean forThisDownload = cancelTimestamp == 0 || timestamp == 0
                        || cancelTimestamp >= timestamp;
                // A cancel request without a URI cancels the current download
                if (cancelFromUri == null
                        || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && forThisDownload) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // CANCELLED is sent by onHandleIntent once the transfer has returned.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued here, and `onHandleIntent` discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // For a directory, the name comes from `URLUtil.guessFileName` on the URI.
        if (toFile.isDirectory()) { // Destination path does not specify the target filename?
            String name = URLUtil.guessFileName(fromUri, null, null);

            if (name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, name);
        }
        // Skips DOWNLOADING and PROGRESS entirely; `onHandleIntent` goes straight to DOWNLOADED.
        if (!overwrite && toFile.exists()) return toFile;
        WifiManager.WifiLock lock = null;
        try {
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context
                    .WIFI_SERVICE);
            lock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
            if (lock != null) {
                // Not reference-counted, so the single release in `finally` frees the lock
                // regardless of how often it was acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException uo){
                    // A failed acquire is only logged, and the download proceeds without the lock.
                    uo.printStackTrace();
                }
            }
            String path = toFile.getAbsolutePath();
            // Sent with the resolved absolute file path, not the directory that may have been
            // passed in.
            sendDownloading(fromUri, path, intent);
            // The listener gets its own copy of the intent, so that progress broadcasts carry the
            // request extras.
            progressListener = new DownloadListener(fromUri, new Intent(intent));
            DownloadHelper.download(fromUri, toFile, acceptHeader,
                    unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Broadcast the error
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // The lock is released on success and on error alike, but only while it is still held.
            if (lock != null && lock.isHeld())
                lock.release();
        }
        return null;
    }

    /**
     * Request extras are copied first so that the `FROM_URI` and `TO_PATH` values put afterwards
     * replace the ones from the request.
     */
    private void sendDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * `TO_PATH` is overwritten with the final file path, including when an existing file was kept.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * `TOTAL_BYTES` is whatever `setTotalBytes` last stored, or 0 if it was never called.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges `DownloadHelper` callbacks to broadcasts and to cancellation for one download.
     */
    private final class DownloadListener implements DownloadHelper.ProgressListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressThreshold() {
            // Threshold is 5% of the total with a 2 MiB floor: total 100 MB gives 5 MB, total 10
            // MB gives 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // This `cancelled` is the listener's field at the end of the class, which shadows the
            // service field.
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Set by `onStartCommand` and `onDestroy`; returning it from `onProgress` is how
         * cancellation reaches the transfer.
         */
        boolean cancelled;

    }

}
