/*
 * Runs playlist work on a queued background thread: loading a playlist file, rebuilding the
 * current playlist from string-array resources, and saving it. Each step writes its status to a
 * field and to shared preferences, so the static helpers can read the last status without a
 * running instance. Results and failures go out as local broadcasts. A successful load or expand
 * becomes the static current playlist, which later expand and save requests work on. Cancel
 * requests are caught in onStartCommand, so they reach the loader and builder while the worker is
 * still busy.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478337_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.ERROR";
	/**
	 * The extras use a different prefix from the actions and broadcasts, so getActionPrefix
	 * matches only the action and broadcast names.
	 */
	public static final String EXTRA_STATUS = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PREFERENCE_NAME = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Static, so every instance and the static accessors share one playlist; load, expand and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing shown resets
	 * it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast report
	 * it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because the worker assigns these while onStartCommand and onDestroy read them on
	 * the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio478337_PlaylistManager() {
		super("Audio478337_PlaylistManager");
		// The field starts at UNKNOWN, but the stored preference keeps whatever status an earlier
		// instance wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio478337_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file
		// is accepted whatever its timestamp.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; every other path returns null and
	 * leaves the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maximumAge) {
		Playlist playlistToReturn = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The start time is taken before open, so the age counts from when the load began
				// and not from when opening ended.
				final long loadStarted = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled open returns null without changing the status, which stays LOADING.
				// A failed one sets ERROR_LOADING, as a read error does.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = loadStarted - playlistLoader.timestamp;
					// For example, started at 10,000 ms with a file timestamp of 4,000 gives an
					// age of 6,000; with a maximum of 5,000 the playlist is STALE and is never
					// read. A negative age, from a timestamp later than the start, is also STALE.
					if ((maximumAge > 0L) && ((age < 0L) || (age > maximumAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlistToReturn = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlistToReturn);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistToReturn;
	}

	/**
	 * Gives UNKNOWN when the key is absent; a stored string that names no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		if ((preferences != null)
				&& (preferences.contains(PREFERENCE_STATUS))) {
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCE_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// An empty or null filename and a null playlist both fail here, before any file work
		// starts.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// requested playlist and/or filename is null or invalid
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				// Sent only after save returns without an exception; a failed save sends
				// BROADCAST_ERROR instead.
				broadcastManager.sendBroadcast(broadcast);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStoredStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so every caller sets the error or cancel status just
		// before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio478337_PlaylistManager
				.getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Audio478337_PlaylistManager
				.getStoredStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may be followed by a
		// save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Audio478337_PlaylistManager
				.getStoredStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager exists only after onCreate; every send in this class relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// A running read or write is cancelled unless the status is SAVING, so a save in progress
		// is left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& ((playlistLoader.isReading()) || (playlistLoader.isWriting()))) {
			playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if ((playlistExpander != null)
				&& ((playlistExpander.isBuilding()) || (playlistExpander.isLoading()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// load a playlist from a file
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day in milliseconds; createLoadIntent passes 0
			// instead.
			final long maximumAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if ((filename == null) || ("".equals(filename))) {
				// requested filename is null or invalid
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlistResult = loadPlaylist(filename,
					maximumAge);

			// Checked after loading, so a cancel on any of the three flags overrides whatever
			// status loadPlaylist set, and no loaded result is broadcast.
			if ((cancelled)
					|| ((playlistLoader != null) && (playlistLoader
							.isCancelled()))
					|| ((playlistExpander != null) && (playlistExpander
							.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlistResult != null) {
				// broadcast playlistResult
				final Intent broadcast = new Intent();
				broadcast
						.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers that call getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = playlistResult;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID,
						playlistResult.id);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				// broadcast that the playlist wasn't loaded
				final Intent broadcast = new Intent();
				broadcast
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// expand the current playlist with tracks from resource arrays
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps the whole expand on one playlist even if setCurrentPlaylist runs
			// during it.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saving = (!"".equals(filename))
					&& (intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist playlistResult = null;

			// A cancel that arrived earlier stops the expand before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				// load the track arrays from resources into the builder
				final Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
							playlistToExpand.title);
					if (playlistExpander != null) {
						// add the tracks and complete playlist building
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res
								.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);	
						final String[] trackTypes = res.getStringArray(trackTypesResId);	
						// Creator, info, annotation, image and the screen's class name carry over
						// from the source playlist. Only the tracks come from the arrays.
						playlistExpander.creator = playlistToExpand.creator;
						playlistExpander.info = playlistToExpand.info;
						playlistExpander.annotation = playlistToExpand.annotation;
						playlistExpander.image = playlistToExpand.image;
						playlistExpander.className = playlistToExpand.className;
						// addTracks and build run in a chain on the same builder, which
						// onStartCommand can cancel while they run.
						playlistResult = playlistExpander.addTracks(files, titles,
								descriptions, trackTypes).build();

					}
				}
			}

			// Checked before the result, so a cancelled builder reports CANCELLED_EXPANDING even
			// when build returned a playlist.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlistResult != null) {
				// broadcast playlistResult
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlistResult);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlistResult;
				broadcast.putExtra(EXTRA_PLAYLIST_ID,
						playlistResult.id);
				broadcastManager.sendBroadcast(broadcast);

				// The save runs after the EXPANDED broadcast, so the status then moves on to SAVED
				// or ERROR_SAVING.
				if (saving) {
					savePlaylist(playlistResult, filename);
				}
			} else {
				// broadcast an error that the playlist wasn't expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// save the current playlist
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none has been loaded or set, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running instead of waiting behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued as well, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
