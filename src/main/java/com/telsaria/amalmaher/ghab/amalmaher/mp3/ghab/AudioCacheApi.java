/*
 * Operations a client holding the audio cache can call, all keyed by item URL. A client can change
 * an entry's status, flag or progress; start, queue or cancel a download; delete a cached file;
 * and query an entry, its cache state or its stored file path.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.PendingIntent;

/**
 * The calls a bound client can make on the audio cache (implemented by AudioCacheService). Keys are
 * the URLs of the cached items.
 */
public interface AudioCacheApi
{
	/**
	 * Loads the named cache file and folds its entries into the current map, then deletes the file.
	 */
	void requestMerge(String cacheFileName);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemFlag(String key, boolean flag);

	void setProgress(String key, int progress);

	boolean download(String url);

	boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String url);

	CacheItem getItem(String url);

	void cancelDownload(String url);

	/**
	 * True when the current map has an entry for the URL.
	 */
	boolean isDownloaded(String url);

	/**
	 * True when the URL's entry is flagged as having its file in the cache.
	 */
	boolean isCached(String url);

	String getFilePath(String url);
}
