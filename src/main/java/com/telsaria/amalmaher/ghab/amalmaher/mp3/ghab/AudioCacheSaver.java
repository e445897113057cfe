/*
 * Saves an already registered cache map to disk. onStartCommand runs for every start and calls
 * goForeground before queuing the request. onHandleIntent then runs on the worker thread: it finds
 * the map by file name, checks for cancellation, writes the map with AudioCacheMap.write and
 * reports through a local broadcast. goForeground is static so AudioCacheUpdater can use it with
 * its own notification id.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findMap) to that file in the app's
 * files dir and broadcasts SAVED; no registered map or a failed write gives ERROR, and a service
 * destroyed before the write CANCELLED. Each reply carries FILENAME. It is started with
 * startForegroundService, so it goes to the foreground on API 26+.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * This is the same key string AudioCacheLoader uses for the file name.
	 */
	private static final String EXTRA_FILENAME = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME";

	private static final String BROADCAST_SAVED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.ERROR";

	/**
	 * The notification id; it differs from AudioCacheService's R.id.audio_download_notification
	 * so that stopping this service does not remove the download notification.
	 */
	private static final int NOTIFICATION_ID = 0x41430001;

	/**
	 * The channel AudioCacheService also uses.
	 */
	private static final String CHANNEL_ID = "audio_cache";

	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before super, so the service is in the foreground before the intent is queued.
		// Below API 26 it does nothing.
		goForeground(this, NOTIFICATION_ID);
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
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// The saver never reads the file itself. A map that is not in AudioCacheService's registry
		// cannot be saved and gives ERROR.
		AudioCacheMap map = AudioCacheService.findMap(fileName);
		if (null == map)
		{
			reply(BROADCAST_ERROR, fileName);
			return;
		}
		// Cancellation is checked only before the write; once writing starts, it runs to the end.
		if (cancelled)
		{
			reply(BROADCAST_CANCELLED, fileName);
			return;
		}
		try
		{
			// The map's lock is held only while the JSON is built, so changes made during the file
			// write are not part of this save.
			map.write(getFileStreamPath(fileName));
			reply(BROADCAST_SAVED, fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			reply(BROADCAST_ERROR, fileName);
		}
	}

	private void reply(String action, String fileName)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * On API 26+ puts the service in the foreground with a small, quiet notification on the
	 * "audio_cache" channel, which AudioCacheService makes. Also used by AudioCacheUpdater.
	 */
	static void goForeground(Service service, int notificationId)
	{
		// Below API 26 the service stays in the background and no notification is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String title = service.getString(R.string.audio_manager_notification_channel);
			// This method does not create the channel; it relies on the channel already existing.
			service.startForeground(notificationId, new NotificationCompat.Builder(service, CHANNEL_ID)
					.setContentTitle(title)
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setShowWhen(false)
					.build());
		}
	}
}
