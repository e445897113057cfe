/*
 * Records one finished download in a named cache map and writes that map to disk. It prefers the
 * map registered in AudioCacheService, so that in-memory map sees the change, and reads the file
 * or starts an empty map only when none is registered. The three setters run before the
 * cancellation check and the write, so a cancelled request can still have changed a registered map
 * in memory. SAVED passes the autoplay values through unchanged for the receiver.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the map of another cache file. For SET_DOWNLOADED it marks KEY as
 * DOWNLOADED (flagged) with the file PATH in the map of AUDIO_CACHE_FILENAME, taken from
 * AudioCacheService's registry or else read from that file, and writes the map back. It then
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR / CANCELLED with KEY. It
 * is started with startForegroundService, so it goes to the foreground on API 26+.
 */
public class AudioCacheUpdater extends IntentService
{
	/**
	 * An intent with any other action is dropped without a reply.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.KEY";
	private static final String EXTRA_PATH = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY_INTENT";

	private static final String BROADCAST_SAVED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Differs from the saver's and from AudioCacheService's notification ids.
	 */
	private static final int NOTIFICATION_ID = 0x41430002;

	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs for every start, before the request is queued for the worker thread.
		AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);

		try
		{
			// The file is resolved in the app's private files dir, the same place AudioCacheLoader
			// reads and AudioCacheSaver writes.
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			if (null == map)
			{
				// A missing file starts an empty map, so the first download for a cache file
				// creates that file. A file that fails to parse gives ERROR, and nothing is
				// written. A map read here is not registered, so it is dropped after the write.
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			}
			// setPath runs first, so a different old file for the key is queued for deletion. On a
			// map from read or the constructor, mapListener is null and the deletion result is not
			// reported.
			map.setPath(key, path);
			map.setFlag(key, true);
			// The status is set last, so a statusListener on a registered map already sees the
			// path and flag set when it is told of DOWNLOADED.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			if (cancelled)
			{
				reply(BROADCAST_CANCELLED, key);
				return;
			}
			// The write is inside the try, so a failed write sends ERROR and never SAVED.
			map.write(file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			reply(BROADCAST_ERROR, key);
			return;
		}

		Intent broadcast = new Intent(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		// AUTOPLAY defaults to false when the request lacks it.
		broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// getParcelableExtra gives null when the extra is absent, and that null is passed on, so
		// receivers must allow a missing autoplay intent.
		PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Failure replies carry only KEY. PATH and the autoplay extras are sent only with SAVED.
	 */
	private void reply(String action, String key)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
