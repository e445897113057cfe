/*
 * Runs an Android Service that keeps a cache map from URL keys to cache items for one named cache
 * file at a time. It hands downloading, saving, loading and per-file updating to other services
 * through intents, and it follows their results through four local-broadcast receivers. The fields
 * currentFile, loadingFile, savingFile and pendingFile hold which cache file is current or has
 * work in flight. The fields queuedUrls and activeDownloads count started downloads, and the
 * service stays in the foreground until that count falls back to zero, when it saves if anything
 * changed. A static registry lets a map be found by its cache file name, and the save and merge
 * steps read and write maps through it.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this class through the AudioCacheApi methods. Each of them works on cacheMap and
 * returns a default value or does nothing once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{

	/**
	 * The four receiver fields are non-null only between their registration in onCreate and their
	 * removal in onDestroy, and onCreate checks them so a receiver is never registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate and used for every broadcast sent or received here, so all of this traffic
	 * stays inside the app's process.
	 */
	LocalBroadcastManager localBroadcast;
	/**
	 * Copied from saveStartTime when a matching SAVED reply arrives, and compared with
	 * lastChangeTime by hasChangedSinceSave. It starts at 0.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change, by a plain load and by a completed merge, so that
	 * saveIfChanged writes the map again afterwards.
	 */
	private long lastChangeTime;
	/**
	 * When the save in savingFile started; its SAVED reply moves lastSaveTime to this.
	 */
	private long saveStartTime;
	/**
	 * The cache file a plain loader was last started for, or "" when none is loading. startLoader
	 * will not start a second load for the same name, and only loader replies that carry this name
	 * end it.
	 */
	private String loadingFile;
	/**
	 * The cache file a saver was started for, or "" when none is saving. Saver replies that name
	 * any other file are ignored, and startSaver will not start the same name twice.
	 */
	private String savingFile;
	/**
	 * The name of the cache file that cacheMap belongs to, or "" before openFile or a load sets
	 * it. Every download intent carries it, and the downloader receiver uses it to decide whether
	 * a reply belongs to this map.
	 */
	private String currentFile = "";
	/**
	 * A cache file to load after the current save ends. It is cleared when a loader for that name
	 * starts or when its load arrives.
	 */
	private String pendingFile = "";
	/**
	 * The map for currentFile. switchCurrent and merge loads replace it, and onDestroy sets it to
	 * null.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Keys whose download has been started or reported as downloading. The field is set to null
	 * rather than left empty, so every removal that takes out the last key also clears it, and
	 * isQueued accepts null.
	 */
	private Set<String> queuedUrls;
	/**
	 * Raised once for each download that enqueueDownload starts, and lowered by each finishing
	 * reply for a tracked key. It is clamped back to 0 if it ever goes below.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Called with each status change after the STATUS_CHANGE broadcast, but only when it is
	 * non-null.
	 */
	private StatusListener externalListener;
	/**
	 * The registry is static, so it outlives any single service instance. It is created on first
	 * use by registerMap. Because it is a ConcurrentHashMap, which rejects null values,
	 * registerMap removes the entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * The map listener is built before cacheMap because the map receives it at construction. A
	 * deletion result reaches clients either as a DELETED broadcast or as an ERROR broadcast with
	 * a formatted message. This first map has no status listener until onCreate attaches one.
	 */
	public AudioCacheService()
	{
		mapListener = new AudioCacheMap.MapListener()
		{
			@Override
			public final void onFileDeleted(String key, String path, boolean success)
			{
				if (success)
				{
					broadcastDeleted(key, path);
				}
				else
				{
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}

		};
		cacheMap = new AudioCacheMap(mapListener);
	}

	/**
	 * Handles the five FileDownloader actions. Every branch needs a non-empty FROM_URI key. A
	 * reply changes cacheMap only when it belongs to currentFile, or when cacheMap already reports
	 * that key as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context iContext, Intent iIntent)
		{
			String action = iIntent.getAction();
			String caller = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUDIO_CACHE_FILENAME");

			// AUDIO_CACHE_FILENAME carries the currentFile that was in force when enqueueDownload
			// ran. Events are acted on only for that same file, or for keys the current map
			// reports through isDownloaded. CANCELLED and ERROR also end the count of a queued key.
			boolean isCurrent = (null != caller) && caller.equals(currentFile);

			// There is no return after this branch, so the action checks that follow still run,
			// but none of them can match. Adding the key here also queues a download that another
			// path started, and a key already in the set is not added again.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI");
				if ((null != key) && (0 < key.length()))
				{
					if (isCurrent || cacheMap.isDownloaded(key))
					{
						String path = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH");

						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

						addQueued(key);

						broadcastDownloading(key, path);
					}
				}
			}

			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI");
				if ((null != key) && (0 < key.length()))
				{
					if (isCurrent || cacheMap.isDownloaded(key))
					{
						String path = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH");

						// The downloaded flag is set before the status, so the item already
						// carries the flag by the time its DOWNLOADED status is set.
						cacheMap.setFlag(key, true);
						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

						// A cancelled PendingIntent is ignored, so a failed autoplay still leaves
						// the queue and the counter to be updated below.
						final boolean autoplay = iIntent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY", false);

						if (autoplay)
						{
							PendingIntent autoplayPendingIntent = iIntent.getParcelableExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY_INTENT");
							if (null != autoplayPendingIntent)
							{
								try
								{
									autoplayPendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									//ignore
								}
							}
						}

						// This is computed before the key is removed, because isQueued would
						// return false once the key is gone.
						boolean tracked = isCurrent || isQueued(key);

						if (null != queuedUrls)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						broadcastDownloaded(key, path);

						if (tracked)
						{
							activeDownloads--;
							// Example: with one download counted, this reply brings the count to
							// 0, so the map is saved if it changed and the foreground notification
							// is removed. A second reply for the same key would reach -1 and be
							// reset to 0.
							if (0 >= activeDownloads)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If the reply was stamped with another cache file, the download result is
					// handed to AudioCacheUpdater along with all of the original extras, and the
					// updater's reply comes back through AudioCacheUpdaterReceiver. When
					// currentFile and the stamped name are both "", they compare equal, so the
					// reply counts as current.
					if (!isCurrent)
					{
						String path = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH");

						// The hand-off happens only when the stamped file name, the key and the
						// path are all present and non-empty. Otherwise the result is dropped.
						if ((null != caller) && (0 < caller.length()) && (null != key) && (0 < key.length()) && (null != path) && (0 < path.length()))
						{
							Intent intent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (null != iIntent)
							{
								intent.putExtras(iIntent.getExtras());
							}
							intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUDIO_CACHE_FILENAME", caller);
							intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.KEY", key);
							intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PATH", path);

							// ContextCompat uses startForegroundService from API 26 on, and plain
							// startService on earlier versions.
							ContextCompat.startForegroundService(AudioCacheService.this, intent);
						}
					}
					return;
				}
			}

			// Updates the notification that startForeground posted, because it uses the same id,
			// so the bar moves in place. The byte counts default to 0 when they are missing, and
			// they are cast to int for setProgress.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI");
				if ((null != key) && (0 < key.length()))
				{
					if (isCurrent || cacheMap.isDownloaded(key))
					{
						long progressBytes = iIntent.getLongExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PROGRESS_BYTES", 0);
						long totalBytes = iIntent.getLongExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TOTAL_BYTES", 0);
						String fileName = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH");
						if (null != fileName)
						{
							// Only the last path segment is shown. For example,
							// "/files/audio/a.mp3" becomes "a.mp3", a backslash is tried when
							// there is no slash, and a name with neither is shown whole.
							int i = fileName.lastIndexOf('/');
							if (0 > i)
							{
								i = fileName.lastIndexOf('\\');
							}
							if (0 <= i)
							{
								fileName = fileName.substring(i + 1);
							}
						}
						else
						{
							fileName = "";
						}

						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
					return;
				}
			}

			// Cancelling sets the CANCELLED status under the same current-or-downloaded test used
			// above, and then counts the key off the queue the same way a completed download is
			// counted.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI");
				if ((null != key) && (0 < key.length()))
				{
					if (isCurrent || cacheMap.isDownloaded(key))
					{
						cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					}
					// A download started for another cache file is still counted off while its key
					// is queued.
					if (isCurrent || isQueued(key))
					{
						if (null != queuedUrls)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						// Same countdown as for DOWNLOADED: when it reaches zero the map is saved
						// if changed and the service leaves the foreground.
						activeDownloads--;
						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			// An error sets the ERROR status, relays the error to clients, and then counts the key
			// off like CANCELLED does.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI");
				if ((null != key) && (0 < key.length()))
				{
					if (isCurrent || cacheMap.isDownloaded(key))
					{
						cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

						String err = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ERROR_MESSAGE");
						// The downloader's message is relayed in ERROR_MESSAGE with the key in FILE,
						// as broadcastErrorMessage does. Without a message, broadcastError sends an
						// empty FILE.
						if ((null != err) && (0 < err.length()))
						{
							Intent ret = new Intent();
							ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.ERROR");
							ret.addCategory(Intent.CATEGORY_DEFAULT);
							ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ERROR_MESSAGE", err);
							ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILE", key);
							localBroadcast.sendBroadcast(ret);
						}
						else
						{
							broadcastError();
						}
					}

					// As for CANCELLED, this also ends a download started for another cache file.
					if (isCurrent || isQueued(key))
					{
						if (null != queuedUrls)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						// Same countdown and clamp as in the other finishing branches.
						activeDownloads--;
						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies only for the file named in savingFile. Every outcome clears savingFile and
	 * then starts a load for pendingFile if one is waiting, so a queued load always waits for the
	 * save in flight.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context iContext, Intent iIntent)
		{
			String action = iIntent.getAction();

			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");
				if ((null != fileName) && fileName.equals(savingFile))
				{
					// The save is stamped when it started, not when this broadcast arrives, so a
					// change made while it was in flight still counts for hasChangedSinceSave.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFile = "";
					if (null != pendingFile)
					{
						if (0 < pendingFile.length())
						{
							// startLoader clears pendingFile itself when it starts that name. The
							// reset after it still matters when startLoader starts nothing because
							// that name is already in loadingFile.
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
				}
				return;
			}
			// A cancelled save leaves lastSaveTime as it was, so hasChangedSinceSave stays true
			// and the next saveIfChanged tries the save again.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");
				if ((null != fileName) && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					savingFile = "";
					if (null != pendingFile)
					{
						if (0 < pendingFile.length())
						{
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
				}
				return;
			}
			// A failed save sends an ERROR broadcast with an empty FILE and, like a cancel, leaves
			// the change state unsaved.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");
				if ((null != fileName) && fileName.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (null != pendingFile)
					{
						if (0 < pendingFile.length())
						{
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Loader replies come in two kinds. Merge replies carry MERGE_AND_DELETE and were started by
	 * requestMerge, which does not touch loadingFile. Plain replies follow startLoader and are
	 * checked against currentFile or loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context iContext, Intent iIntent)
		{
			String action = iIntent.getAction();
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");
				if ((null != key) && (0 < key.length()))
				{
					final boolean mergeAndDelete = iIntent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						boolean deleted = false;
						// A merge applies only to a name other than currentFile, and only when a
						// map is registered under that name. Otherwise nothing changes and no
						// LOADED broadcast is sent.
						if ((0 < key.length()) && !key.equals(currentFile))
						{
							AudioCacheMap map = findMap(key);
							if (null != map)
							{
								map.mapListener = mapListener;
								map.statusListener = statusCallback;

								// The entries of the current map are merged into the loaded map,
								// and the loaded map then becomes cacheMap under the current
								// file's name. registerMap ignores this step when currentFile is
								// "".
								if ((map != cacheMap) && (null != cacheMap))
								{
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								registerMap(currentFile, cacheMap);

								// The merged file under the app's private files directory is
								// deleted in the background, and the result of the deletion is not
								// used.
								File keyFile = getFileStreamPath(key);
								final String keyFilePath = keyFile.getAbsolutePath();
								if (keyFile.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onResult(boolean iSuccess)
										{
										}
									}).execute(keyFilePath);
								}
								// Marking the name as not found makes requestMerge skip it from
								// now on, even though its registry entry is dropped just below.
								markNotFound(AudioCacheService.this, key);

								if (null != key)
								{
									if (0 < key.length())
									{
										if (null != audioCacheMaps)
										{
											audioCacheMaps.remove(key);
										}
									}
								}
								deleted = true;
							}
						}
						if (deleted)
						{
							// The change stamp makes the next saveIfChanged write the merged map
							// under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
						return;
					}

					// A plain load takes effect only for the current file. A load for another name
					// has only registered its map, and just ends its loadingFile here.
					if (key.equals(currentFile))
					{
						// loadingFile is cleared only after this call. So if no map is registered
						// under key, the startLoader inside switchCurrent finds the same name
						// still loading and starts nothing. With save true, the current map is
						// merged into the registered one when they differ.
						switchCurrent(key, true);
						if (key.equals(pendingFile))
						{
							pendingFile = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(key);

						loadingFile = "";
					}
					else if (key.equals(loadingFile))
					{
						loadingFile = "";
					}
				}
				return;
			}
			// Only a cancel for the name in loadingFile is relayed, and it frees that name for a
			// new load.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");
				if ((null != key) && key.equals(loadingFile))
				{
					broadcastCancelled(key);
					loadingFile = "";
				}
				return;
			}
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");

				final boolean mergeAndDelete = iIntent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.MERGE_AND_DELETE", false);
				// A missing merge file is recorded so that requestMerge does not ask for it again.
				// markNotFound ignores a null or empty name.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, key);
					return;
				}

				if ((null != key) && key.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
				return;
			}
			// A merge error is dropped without marking the name, so a later requestMerge can try
			// that file again. A plain load error is relayed only for the loading name.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");

				final boolean mergeAndDelete = iIntent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					return;
				}

				if ((null != key) && key.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads handed off by FileDownloaderReceiver,
	 * with the key in KEY. A key that is still queued is counted off exactly as the downloader
	 * branches do.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context iContext, Intent iIntent)
		{
			String action = iIntent.getAction();
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.KEY");
				if ((null != key) && (0 < key.length()))
				{
					String path = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PATH");
					// Autoplay is fired here for handed-off downloads, because the downloader
					// branch fires it only for replies that pass its current-or-downloaded test.
					final boolean autoplay = iIntent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayPendingIntent = iIntent.getParcelableExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY_INTENT");
						if (null != autoplayPendingIntent)
						{
							try
							{
								autoplayPendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								//ignore
							}
						}
					}

					// DOWNLOADED is broadcast whether or not the key was queued. Only a queued key
					// lowers the counter and can end the foreground state.
					if (isQueued(key))
					{
						if (null != queuedUrls)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;

						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			// A cancel or error from the updater only counts off a queued key and sends no
			// broadcast to clients.
			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.KEY");
				if ((null != key) && (0 < key.length()))
				{
					if (isQueued(key))
					{
						if (null != queuedUrls)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						activeDownloads--;

						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = iIntent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.KEY");
				if ((null != key) && (0 < key.length()))
				{
					if (isQueued(key))
					{
						if (null != queuedUrls)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						activeDownloads--;

						if (0 >= activeDownloads)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Assigned in the constructor, attached to every map this service adopts, and detached from
	 * cacheMap in onDestroy.
	 */
	private AudioCacheMap.MapListener mapListener;

	/**
	 * Each bind returns a new ServiceBinder that wraps this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * This field is initialised before the constructor body runs, but it is first attached to
	 * cacheMap in onCreate. Each change stamps lastChangeTime, broadcasts the status enum's name
	 * with the key in FILE, and is then passed to externalListener.
	 */
	private StatusListener statusCallback = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String url, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.STATUS", status.name());
			intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILE", url);

			localBroadcast.sendBroadcast(intent);

			if (null != externalListener)
			{
				externalListener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * LocalBroadcastManager must be obtained before any receiver is registered. On API 26 and
	 * later, the low-importance "audio_cache" channel is created here, hidden on the lock screen
	 * and without badge, lights or vibration, before any notification is posted on it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityUtil.init(this);
		AudioCacheMap.init(this);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A fresh map replaces a missing one or the shared emptyMap, so the statusListener set
		// next is attached to this service's own map.
		if ((null == cacheMap) || (cacheMap == AudioCacheMap.emptyMap))
		{
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusCallback;

		if (null == downloaderReceiver)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver)
			{
				localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (null == saverReceiver)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.SAVED");

			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver)
			{
				localBroadcast.registerReceiver(saverReceiver, intentFilter);
			}
			// A newly registered receiver starts with no save in flight. loadingFile is reset the
			// same way below.
			savingFile = "";
		}
		if (null == loaderReceiver)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.LOADED");

			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver)
			{
				localBroadcast.registerReceiver(loaderReceiver, intentFilter);
			}
			loadingFile = "";
		}
		if (null == updaterReceiver)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.SAVED");

			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver)
			{
				localBroadcast.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Dispatches on the intent action, and every path returns START_NOT_STICKY, so the system does
	 * not restart the service on its own after killing it. START and SET_ITEM do no more than
	 * start the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}

		// A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
		// does nothing. With ONLY_IF_CHANGED set, the save runs only when a change is newer than
		// the last save start.
		if (action.equals("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.SAVE_CACHE"))
		{
			String key = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");
			if ((null == key) || (0 == key.length()))
			{
				if ((null != currentFile) && currentFile.length() > 0)
				{
					key = currentFile;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave())
			{
				saveCache(key);
			}
			return START_NOT_STICKY;
		}

		// Uses the same fallback to currentFile. startLoader ignores an empty name and a name that
		// is already loading.
		if (action.equals("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.LOAD_CACHE"))
		{
			String key = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME");
			if ((null == key) || (0 == key.length()))
			{
				if ((null != currentFile) && currentFile.length() > 0)
				{
					key = currentFile;
				}
			}
			startLoader(key);
			return START_NOT_STICKY;
		}

		if (action.equals("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.SET_ITEM"))
		{
			return START_NOT_STICKY;
		}

		// Starts a download for FROM_URI. OVERWRITE only decides whether an existing cached copy
		// is skipped over.
		if (action.equals("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY", false);

			PendingIntent pendingIntent = intent.getParcelableExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY_INTENT");

			enqueueDownload(key, overwrite, autoplay, pendingIntent);

			return START_NOT_STICKY;
		}

		if (action.equals("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI");
			deleteCache(key);

			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * Saves cacheMap under currentFile only when something changed. It does nothing when
	 * currentFile is "" or a save of that name is already in flight.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Returning true makes the platform call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * savingFile is cleared before saveIfChanged, so a save that was in flight does not block this
	 * final save. The listeners are detached afterwards, so the map, which may stay in the static
	 * registry, no longer calls back into this service.
	 */
	@Override
	public void onDestroy()
	{
		if (null != downloaderReceiver)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (null != loaderReceiver)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (null != updaterReceiver)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (null != cacheMap)
		{
			cacheMap.statusListener = null;

			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save start
	 * counts as saved.
	 */
	private boolean hasChangedSinceSave()
	{
		// Both times start at 0, so before any change this returns false.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Unlike saveIfChanged, this saves without looking at the change stamps.
	 */
	private void saveCache(String iCacheFileName)
	{
		startSaver(iCacheFileName, cacheMap);
	}

	/**
	 * The set is created on first use, and adding a key that is already present changes nothing.
	 */
	private void addQueued(String iUrl)
	{
		if (null == queuedUrls)
		{
			queuedUrls = new ArraySet<>();
		}
		queuedUrls.add(iUrl);
	}

	/**
	 * Writes "notfound_" followed by the key as true into private preferences named after this
	 * class, which is the same file and prefix that requestMerge reads. apply writes the change to
	 * disk in the background.
	 */
	private static void markNotFound(Context iContext, String key)
	{
		if ((null != key) && (0 < key.length()))
		{
			SharedPreferences prefs = iContext.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Only FILENAME is passed to the loader. loadingFile is set before the service starts, so a
	 * second call with the same name is ignored until a loader reply clears it.
	 */
	final void startLoader(String iCacheFileName)
	{
		if ((null != iCacheFileName) && (0 < iCacheFileName.length()))
		{
			if (!iCacheFileName.equals(loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME", iCacheFileName);

				loadingFile = iCacheFileName;

				startService(intent);

				if (iCacheFileName.equals(pendingFile))
				{
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * The map is put into the static registry under the name, and the intent carries only
	 * FILENAME. saveStartTime is taken now, and a matching SAVED reply copies it into
	 * lastSaveTime.
	 */
	private void startSaver(String iCacheFileName, AudioCacheMap map)
	{
		if ((null != iCacheFileName) && (0 < iCacheFileName.length()))
		{
			if ((null != map) && !iCacheFileName.equals(savingFile))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);

				registerMap(iCacheFileName, map);

				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME", iCacheFileName);

				savingFile = iCacheFileName;
				saveStartTime = System.currentTimeMillis();

				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * With no map registered under the name, an empty map is created, registered and loaded, and
	 * the old map is not merged whatever save says. With a registered map, that map is adopted
	 * and, when save is true, the current entries are merged into it first. currentFile changes
	 * last, after any startLoader call.
	 */
	private void switchCurrent(String iCacheFileName, boolean save)
	{
		AudioCacheMap map = findMap(iCacheFileName);
		if (null == map)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusCallback;
			registerMap(iCacheFileName, cacheMap);
			startLoader(iCacheFileName);
		}
		else
		{
			map.mapListener = mapListener;
			map.statusListener = statusCallback;

			if (save && (null != cacheMap))
			{
				if (map != cacheMap)
				{
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		currentFile = iCacheFileName;
	}

	/**
	 * An empty path or the current path changes nothing. With a current file, its map is
	 * registered and saved before switching without a merge. With no current file, the unnamed map
	 * is merged into the target file's map. When cacheMap is null, the switch happens without any
	 * save.
	 */
	public final void openFile(String path)
	{
		if (0 < path.length())
		{
			if (null != cacheMap)
			{
				if (path.equals(currentFile))
				{
					return;
				}

				if ((null != currentFile) && (0 < currentFile.length()))
				{
					registerMap(currentFile, cacheMap);
					saveCache(currentFile);
				}
				else
				{
					switchCurrent(path, true);
					return;
				}
			}
			switchCurrent(path, false);
		}
	}

	/**
	 * Empty or null keys are ignored. A null map removes the entry for that key.
	 */
	public static void registerMap(String key, AudioCacheMap map)
	{
		if ((null != key) && (0 < key.length()))
		{
			if (null == audioCacheMaps)
			{
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (null != audioCacheMaps)
			{
				if (null != map)
				{
					audioCacheMaps.put(key, map);
				}
				else
				{
					audioCacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for an empty or null key, before the registry exists, or when nothing is
	 * registered under the key.
	 */
	public static AudioCacheMap findMap(String key)
	{
		AudioCacheMap map = null;

		if ((null != key) && (0 < key.length()))
		{
			if (null != audioCacheMaps)
			{
				map = audioCacheMaps.get(key);
			}
		}
		return map;
	}

	/**
	 * Starts a loader with MERGE_AND_DELETE for any name that is neither marked not found nor the
	 * current file. Because loadingFile is left alone, a merge neither blocks a plain load nor is
	 * blocked by one.
	 */
	@Override
	public final void requestMerge(String iCacheFileName)
	{
		if (0 < iCacheFileName.length())
		{
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (null != prefs)
			{
				notFound = prefs.getBoolean("notfound_" + iCacheFileName, false);
			}
			if (!notFound)
			{
				if (!iCacheFileName.equals(currentFile))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME", iCacheFileName);
					intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.MERGE_AND_DELETE", true);

					startService(intent);
				}
			}
		}
	}

	/**
	 * These setters pass straight through to cacheMap and do nothing once onDestroy has cleared
	 * it.
	 */
	@Override
	public final void setItemStatus(String key, CacheItem.CacheStatus iStatus)
	{
		if (null != cacheMap)
		{
			cacheMap.setStatus(key, iStatus);
		}
	}

	@Override
	public final void setItemFlag(String key, boolean iFlag)
	{
		if (null != cacheMap)
		{
			cacheMap.setFlag(key, iFlag);
		}
	}

	@Override
	public final void setProgress(String key, int iProgress)
	{
		if (null != cacheMap)
		{
			cacheMap.setProgress(key, iProgress);
		}
	}

	/**
	 * A plain download without overwrite or autoplay.
	 */
	@Override
	public final boolean download(String iUrl)
	{
		return enqueueDownload(iUrl, false, false, null);
	}

	/**
	 * Returns true when the key is already queued, already cached with its file on disk, or newly
	 * started. It returns false for a null or empty key, a null map, or no connectivity. The
	 * notification is built before any of these checks.
	 */
	@Override
	public final boolean enqueueDownload(String key, boolean overwrite, final boolean autoplay, PendingIntent pendingIntent)
	{
		if (isQueued(key))
		{
			return true;
		}

		final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if ((null != cacheMap) && (null != key) && (0 < key.length()))
		{
			// A cached entry whose file no longer exists falls through to a new download instead
			// of being reported as READY.
			if (!overwrite)
			{
				if (cacheMap.isCached(key))
				{
					String path = cacheMap.getFilePath(key);
					File keyFile = new File(path);
					if (keyFile.exists())
					{
						cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						broadcastAlreadyInCache(key, path);
						return true;
					}
				}
			}

			if (ConnectivityUtil.isAvailable())
			{
				// The counter is raised and the service put in the foreground only when a download
				// is started, since only the downloader's reply lowers it again.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

				//noinspection ResultOfMethodCallIgnored
				new File(cacheMap.getDirectory()).mkdirs();

				// The path is created and stored in the map first, and TO_PATH then reads it back
				// from the map.
				String path = cacheMap.createFilePath(key);
				cacheMap.setPath(key, path);

				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", key);
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY", autoplay);

				// Stamping the current cache file lets the downloader receiver tell this map's
				// replies from those of a file opened later.
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUDIO_CACHE_FILENAME", currentFile);

				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TIMESTAMP", System.currentTimeMillis());

				if (null != pendingIntent)
				{
					intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY_INTENT", pendingIntent);
				}

				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimes = new ArrayList<>();
				unacceptableMimes.add("text/html");
				intent.putStringArrayListExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

				startService(intent);

				// The key is queued only after the downloader service has been started, which is
				// what the finishing replies count off.
				addQueued(key);

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false unless the key is cached and connectivity is available. A file that is still
	 * on disk is deleted in the background and the result is reported by the callback. A file that
	 * is already gone is cleared from the map right away, and an empty path just returns true.
	 */
	@Override
	public final boolean deleteCache(String iUrl)
	{
		if ((null != cacheMap) && (null != iUrl) && (0 < iUrl.length()) && ConnectivityUtil.isAvailable() && cacheMap.isCached(iUrl))
		{
			final String key = iUrl;
			final String path = cacheMap.getFilePath(key);
			// The callback may run after a destroy or a file switch, so it updates this map.
			final AudioCacheMap map = cacheMap;

			if ((null != path) && (0 < path.length()))
			{
				File keyFile = new File(path);
				if (keyFile.exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onResult(boolean success)
						{
							if (success)
							{
								map.setFlag(key, false);
								map.setStatus(key, CacheItem.CacheStatus.READY);
								broadcastDeleted(key, path);
							}
							else
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
					return true;
				}
				else
				{
					cacheMap.setFlag(key, false);
					cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() once the map is gone.
	 */
	@Override
	public final CacheItem getItem(String iUrl)
	{
		CacheItem item;
		if (null != cacheMap)
		{
			item = cacheMap.getItem(iUrl);
		}
		else
		{
			item = CacheItem.empty();
		}
		return item;
	}

	/**
	 * Only a QUEUED or DOWNLOADING item gets a CANCEL intent. The count falls only when the
	 * downloader's CANCELLED reply comes back through FileDownloaderReceiver.
	 */
	@Override
	public final void cancelDownload(String iUrl)
	{
		if ((null != cacheMap) && (null != iUrl) && (0 < iUrl.length()))
		{
			CacheItem.CacheStatus status = cacheMap.getStatus(iUrl);
			if (CacheItem.CacheStatus.QUEUED == status || CacheItem.CacheStatus.DOWNLOADING == status)
			{
				Intent intent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", iUrl);
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * These queries return false or "" once onDestroy has cleared cacheMap.
	 */
	@Override
	public final boolean isDownloaded(String iUrl)
	{
		if (null != cacheMap)
		{
			return cacheMap.isDownloaded(iUrl);
		}
		return false;
	}

	@Override
	public final boolean isCached(String iUrl)
	{
		if (null != cacheMap)
		{
			return cacheMap.isCached(iUrl);
		}
		return false;
	}

	@Override
	public final String getFilePath(String iUrl)
	{
		if (null != cacheMap)
		{
			return cacheMap.getFilePath(iUrl);
		}
		return "";
	}

	/**
	 * Checks the queue for the key and accepts a null set or a null key.
	 */
	final boolean isQueued(String iUrl)
	{
		return (null != queuedUrls) && (null != iUrl) && queuedUrls.contains(iUrl);
	}


	/**
	 * Each outgoing broadcast carries CATEGORY_DEFAULT, and an intent's categories must all appear
	 * in a filter for it to match, so a listening filter has to list that category.
	 */
	private void broadcastSaved(String iCacheFileName)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.SAVED");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME", iCacheFileName);
		localBroadcast.sendBroadcast(ret);
	}

	final void broadcastLoaded(String iCacheFileName)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.LOADED");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME", iCacheFileName);
		localBroadcast.sendBroadcast(ret);
	}

	final void broadcastCancelled(String iCacheFileName)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.CANCELLED");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILENAME", iCacheFileName);
		localBroadcast.sendBroadcast(ret);
	}

	/**
	 * FILE is always empty here, so listeners cannot tell which key or file failed.
	 */
	final void broadcastError()
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.ERROR");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILE", "");
		localBroadcast.sendBroadcast(ret);
	}

	/**
	 * Carries the key in FILE and the readable text in ERROR_MESSAGE, the same layout that the
	 * downloader ERROR branch relays.
	 */
	final void broadcastErrorMessage(String url, String iErrorMessage)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.ERROR");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ERROR_MESSAGE", iErrorMessage);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FILE", url);
		localBroadcast.sendBroadcast(ret);
	}

	/**
	 * Sent when enqueueDownload finds the file already on disk, with the key and the stored path.
	 */
	private void broadcastAlreadyInCache(String iUrl, String iPath)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.ALREADY_IN_CACHE");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", iUrl);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH", iPath);
		localBroadcast.sendBroadcast(ret);
	}

	private void broadcastDownloading(String iUrl, String iPath)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.DOWNLOADING");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", iUrl);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH", iPath);
		localBroadcast.sendBroadcast(ret);
	}

	final void broadcastDeleted(String iUrl, String iPath)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.DELETED");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", iUrl);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH", iPath);
		localBroadcast.sendBroadcast(ret);
	}

	final void broadcastDownloaded(String iUrl, String iToPath)
	{
		Intent ret = new Intent();
		ret.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.broadcast.DOWNLOADED");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", iUrl);
		ret.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TO_PATH", iToPath);
		localBroadcast.sendBroadcast(ret);
	}

	/**
	 * One builder is created lazily and reused for the foreground notification and for every
	 * progress update, so any field set on it stays for the next build. Its "audio_cache" channel
	 * id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (null == notificationBuilder)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
