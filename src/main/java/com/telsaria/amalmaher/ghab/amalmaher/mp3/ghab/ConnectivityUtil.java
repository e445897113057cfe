/*
 * Holds one static Context so that callers without one can ask the ConnectivityManager for a
 * connected active network and the Environment for mounted external storage. A download is allowed
 * only when both checks pass.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks for the network and the external storage the audio cache uses. The callers have no
 * Context, so init(Context) must have been called once before (AudioCacheService.onCreate does).
 */
public final class ConnectivityUtil
{
	private static Context context;

	private ConnectivityUtil()
	{
	}

	public static void init(Context iContext)
	{
		// Only the application context is stored, so the static field never keeps an Activity or
		// Service alive after it has finished.
		context = iContext.getApplicationContext();
	}

	/**
	 * True when there is a connected network.
	 */
	public static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (null != info) && info.isConnected();
	}

	/**
	 * A download needs both a network and storage to write to.
	 */
	public static boolean isDownloadAllowed()
	{
		return isAvailable() && isStorageReady();
	}

	/**
	 * True when the external storage is mounted for reading and writing.
	 */
	public static boolean isStorageReady()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
