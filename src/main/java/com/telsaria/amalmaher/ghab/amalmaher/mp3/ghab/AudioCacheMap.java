/*
 * Keeps the audio cache's per-URL records in insertion order and saves or loads them as JSON.
 * Mutators create a record on first use through entryFor. Methods with side effects change the
 * records inside a synchronized block, then call listeners, start file deletion or do file I/O
 * after leaving it, so the lock is never held during those calls. Paths that a record stops using
 * are removed by deleteReplaced. init must have set the static context before getDirectory or
 * createFilePath runs.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's table: one entry per URL with a status, a flag (file is in the cache), a
 * progress value and the cached file's path. Status changes go to statusListener, and files the
 * map deletes go to mapListener. The map is stored as a JSON array of
 * {"url", "status", "flag", "progress", "path"} objects. The methods are synchronized because the
 * screens' sync tasks and the cache services call them from worker threads.
 */
public class AudioCacheMap
{
	/**
	 * This is called after an attempt to delete a replaced file, and success is the delete task's
	 * result.
	 */
	public interface MapListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * A shared map that stands for "no map"; it is compared by reference.
	 */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

	private static final String DIRECTORY_NAME = "audio_cache";

	/**
	 * Set by init; the cache directory is found through it.
	 */
	private static Context context;

	/**
	 * Each listener is read once into a local before use, so clearing it from another thread
	 * between the null check and the call cannot cause a NullPointerException.
	 */
	public MapListener mapListener;
	public StatusListener statusListener;

	/**
	 * LinkedHashMap keeps the order in which keys were first added, so write emits records in that
	 * order and read restores it.
	 */
	private final Map<String, Entry> entries = new LinkedHashMap<>();

	/**
	 * A new record starts with status NONE, no flag, progress 0 and an empty path.
	 */
	private static final class Entry
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		boolean flag;
		int progress;
		String path = "";
	}

	public AudioCacheMap(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	/**
	 * Gives the maps the app context they need for getDirectory. AudioCacheService.onCreate calls
	 * it.
	 */
	public static void init(Context iContext)
	{
		// Only the application context is kept, so this static field never holds an activity or
		// service alive.
		context = iContext.getApplicationContext();
	}

	/**
	 * True when the map has an entry for the key.
	 */
	public synchronized boolean isDownloaded(String key)
	{
		return entries.containsKey(key);
	}

	/**
	 * True when the key's entry is flagged as having its file in the cache.
	 */
	public synchronized boolean isCached(String key)
	{
		Entry entry = entries.get(key);
		// A missing key counts as not cached.
		return (null != entry) && entry.flag;
	}

	/**
	 * Creates the entry if needed. statusListener is told only when the status really changes.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		boolean changed;
		synchronized (this)
		{
			Entry entry = entryFor(key);
			changed = entry.status != status;
			entry.status = status;
		}
		// Setting the same status twice notifies only once: DOWNLOADED followed by DOWNLOADED
		// gives a single call. setStatus(NONE) on a new key creates the record but notifies no
		// one.
		StatusListener listener = statusListener;
		if (changed && (null != listener))
		{
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized CacheItem.CacheStatus getStatus(String key)
	{
		Entry entry = entries.get(key);
		// An unknown key reports NONE, the same as a fresh record, so only isDownloaded tells the
		// two apart.
		return (null != entry) ? entry.status : CacheItem.CacheStatus.NONE;
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		// This creates the record if it is missing, so setting a flag or progress on an unknown
		// key also makes isDownloaded true for that key.
		entryFor(key).flag = flag;
	}

	public synchronized void setProgress(String key, int progress)
	{
		entryFor(key).progress = progress;
	}

	/**
	 * The key's file path, or "" when the key has none.
	 */
	public synchronized String getFilePath(String key)
	{
		Entry entry = entries.get(key);
		return (null != entry) ? entry.path : "";
	}

	/**
	 * Sets the key's file path. A different file the entry had before is deleted.
	 */
	public void setPath(String key, String path)
	{
		String oldPath;
		synchronized (this)
		{
			Entry entry = entryFor(key);
			oldPath = entry.path;
			// A null path is stored as "", so getFilePath never returns null. deleteReplaced still
			// receives the raw null, which means any existing old file is deleted.
			entry.path = (null != path) ? path : "";
		}
		// Moving from /c/x.mp3 to /c/y.mp3 deletes x.mp3 if it exists. Setting the same path again
		// deletes nothing.
		deleteReplaced(key, oldPath, path);
	}

	/**
	 * The cache directory: "audio_cache" in the app's external files dir, or in its internal files
	 * dir when there is no external storage.
	 */
	public String getDirectory()
	{
		// getExternalFilesDir(null) returns null when shared storage is unavailable. This method
		// does not create the directory.
		File base = context.getExternalFilesDir(null);
		if (null == base)
		{
			base = context.getFilesDir();
		}
		return new File(base, DIRECTORY_NAME).getAbsolutePath();
	}

	/**
	 * The path a download of the URL is stored at: the URL's hash and last path segment, for
	 * example "http://host/a/song.mp3?x=1" gives "<hash>_song.mp3" in getDirectory().
	 */
	public String createFilePath(String url)
	{
		// The query is cut before the fragment, and only the last path segment is kept.
		String name = url;
		int end = name.indexOf('?');
		if (0 <= end)
		{
			name = name.substring(0, end);
		}
		end = name.indexOf('#');
		if (0 <= end)
		{
			name = name.substring(0, end);
		}
		// Characters other than letters, digits, '.', '_' and '-' become '_'. For example, "my
		// song (1).mp3" gives "my_song__1_.mp3" and "a%20b.mp3" gives "a_20b.mp3". A URL ending in
		// '/' leaves an empty name.
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hash is taken from the full URL, query included, so "a.mp3?x=1" and "a.mp3?x=2" get
		// different files. A negative hash prints as eight hex digits: -1 gives "ffffffff".
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * A snapshot of the key's entry, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String key)
	{
		Entry entry = entries.get(key);
		if (null == entry)
		{
			return CacheItem.empty();
		}
		// The snapshot carries only the status and flag; progress and path are left out.
		return new CacheItem(key, entry.status, entry.flag);
	}

	/**
	 * Copies the other map's entries into this one; on a shared key the other map's status and
	 * progress win, and so do its path and flag when it has a path. A replaced file that differs
	 * is deleted.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Records are copied under the other map's lock and applied under this map's lock, and the
		// two locks are never held at once. Two maps merging into each other therefore cannot
		// deadlock.
		List<String> keys = new ArrayList<>();
		List<Entry> copies = new ArrayList<>();
		synchronized (other)
		{
			for (Map.Entry<String, Entry> e : other.entries.entrySet())
			{
				Entry copy = new Entry();
				copy.status = e.getValue().status;
				copy.flag = e.getValue().flag;
				copy.progress = e.getValue().progress;
				copy.path = e.getValue().path;
				keys.add(e.getKey());
				copies.add(copy);
			}
		}
		for (int i = 0; i < keys.size(); i++)
		{
			String key = keys.get(i);
			Entry copy = copies.get(i);
			// oldPath stays null for new keys and for kept paths, so deleteReplaced does nothing
			// for them.
			String oldPath = null;
			synchronized (this)
			{
				Entry entry = entries.get(key);
				if (null == entry)
				{
					entries.put(key, copy);
				}
				else
				{
					entry.status = copy.status;
					entry.progress = copy.progress;
					// When the other record's path is empty, this record keeps its own path and
					// flag. For example, {path "/c/a.mp3", flag true} merged with {status NONE,
					// path ""} keeps the file and flag and takes only the status and progress.
					if (0 < copy.path.length())
					{
						oldPath = entry.path;
						entry.path = copy.path;
						entry.flag = copy.flag;
					}
				}
			}
			deleteReplaced(key, oldPath, copy.path);
		}
	}

	/**
	 * Writes the map as JSON to the file.
	 */
	public void write(File file) throws IOException
	{
		String json;
		synchronized (this)
		{
			// The JSON is built under the lock and written after the lock is released, so slow
			// storage does not block other callers.
			JSONArray array = new JSONArray();
			try
			{
				for (Map.Entry<String, Entry> e : entries.entrySet())
				{
					JSONObject object = new JSONObject();
					object.put("url", e.getKey());
					object.put("status", e.getValue().status.name());
					object.put("flag", e.getValue().flag);
					object.put("progress", e.getValue().progress);
					object.put("path", e.getValue().path);
					array.put(object);
				}
			}
			catch (JSONException e)
			{
				// JSONException is wrapped so that callers handle every failure as an IOException.
				throw new IOException(e);
			}
			json = array.toString();
		}
		OutputStream out = new FileOutputStream(file);
		try
		{
			// UTF-8 matches the charset read decodes with.
			out.write(json.getBytes("UTF-8"));
		}
		finally
		{
			// FileOutputStream opens the file truncated, so the file is replaced, not appended to.
			out.close();
		}
	}

	/**
	 * Reads a map written by write. It has no listeners yet.
	 */
	public static AudioCacheMap read(File file) throws IOException
	{
		// The whole file is buffered first because JSONArray parses complete text.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the file. A count of 0 keeps the loop going.
			while (0 <= (count = in.read(buffer)))
			{
				bytes.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
		}

		AudioCacheMap map = new AudioCacheMap(null);
		try
		{
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				Entry entry = new Entry();
				// valueOf throws IllegalArgumentException for an unknown status name. It is
				// rethrown as IOException along with any JSON error, so one bad record fails the
				// whole read. A URL that appears twice keeps the later record at the first
				// record's position.
				entry.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				entry.flag = object.getBoolean("flag");
				entry.progress = object.getInt("progress");
				entry.path = object.getString("path");
				map.entries.put(object.getString("url"), entry);
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * This method is not synchronized; every caller already holds this map's lock.
	 */
	private Entry entryFor(String key)
	{
		Entry entry = entries.get(key);
		if (null == entry)
		{
			entry = new Entry();
			entries.put(key, entry);
		}
		return entry;
	}

	/**
	 * Deletes oldPath in the background when it is a file other than newPath, and tells
	 * mapListener the result.
	 */
	private void deleteReplaced(final String key, final String oldPath, String newPath)
	{
		// Nothing is deleted when the old path is null or empty, equals the new path, or no longer
		// exists. Old "/c/a.mp3" with new "/c/a.mp3" keeps the file.
		if ((null != oldPath) && (0 < oldPath.length()) && !oldPath.equals(newPath) && new File(oldPath).exists())
		{
			// mapListener is read when the result arrives, not when the delete starts, so a
			// listener set or cleared in between is the one that is told.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onResult(boolean success)
				{
					MapListener listener = mapListener;
					if (null != listener)
					{
						listener.onFileDeleted(key, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}
}
