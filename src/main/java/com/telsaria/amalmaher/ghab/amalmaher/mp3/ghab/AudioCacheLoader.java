/*
 * Loads one cache map file per request and publishes it to other components. As an IntentService
 * it handles requests one at a time, in arrival order, on a worker thread. It resolves the name,
 * parses the file with AudioCacheMap.read, stores the map in AudioCacheService's registry, and
 * reports through LocalBroadcastManager, so only receivers in this process hear the result.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME (in the app's files dir), registers the map with
 * AudioCacheService.registerMap under that name, and broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, a failed read ERROR, and a service destroyed while reading CANCELLED. Every
 * reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * The same key is used on the request and on every reply, so a receiver reads the file name
	 * and the merge flag with the keys the sender used.
	 */
	private static final String EXTRA_FILENAME = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.MERGE_AND_DELETE";

	private static final String BROADCAST_LOADED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.ERROR";
	private static final String BROADCAST_CANCELLED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.CANCELLED";

	/**
	 * Raised in onDestroy, like FileDownloader's flag, so a read still running is not reported as
	 * loaded.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// This defaults to false when the extra is absent. The loader never acts on the value; it
		// only echoes it back.
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

		// getFileStreamPath resolves the name inside the app's private files dir, so the name must
		// not contain a path separator.
		File file = getFileStreamPath(fileName);
		if (!file.exists())
		{
			reply(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
			return;
		}
		try
		{
			AudioCacheMap map = AudioCacheMap.read(file);
			// The flag is checked only after the whole read. A destroy during parsing still costs
			// the read, but it keeps the map out of the registry.
			if (cancelled)
			{
				reply(BROADCAST_CANCELLED, fileName, mergeAndDelete);
				return;
			}
			// The map is registered before LOADED is sent, so a receiver that looks it up on
			// LOADED finds it.
			AudioCacheService.registerMap(fileName, map);
			reply(BROADCAST_LOADED, fileName, mergeAndDelete);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			reply(BROADCAST_ERROR, fileName, mergeAndDelete);
		}
	}

	private void reply(String action, String fileName, boolean mergeAndDelete)
	{
		Intent broadcast = new Intent(action);
		// Because the broadcast carries CATEGORY_DEFAULT, a receiver's IntentFilter must also list
		// that category to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
