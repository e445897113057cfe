/*
 * A single callback that pairs a cache entry's url with its new status.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

/**
 * Told by an AudioCacheMap when the status of one of its entries changes.
 */
public interface StatusListener
{
	void onStatusChanged(String url, CacheItem.CacheStatus status);
}
