/*
 * Carries one cache entry in three final fields, so an item never changes and a new status needs a
 * new item. empty() builds a fresh item on every call rather than sharing one.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

/**
 * A snapshot of one audio cache entry, as handed out by AudioCacheMap.getItem. key is the
 * entry's key (the URL), which AudioCacheApi.getFilePath turns into the cached file's path.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public final CacheStatus status;
	public final String key;
	/**
	 * True while the entry's file is known to be in the cache.
	 */
	public final boolean flagged;

	CacheItem(String key, CacheStatus status, boolean flagged)
	{
		this.key = key;
		this.status = status;
		this.flagged = flagged;
	}

	/**
	 * An item for no entry: empty key, status NONE, not flagged.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("", CacheStatus.NONE, false);
	}
}
