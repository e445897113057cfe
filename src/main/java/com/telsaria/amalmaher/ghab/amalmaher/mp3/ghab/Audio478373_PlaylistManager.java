/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can query progress from any ContextWrapper without a service instance. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so they only
 * have input after a successful LOAD, an earlier EXPAND, or setCurrentPlaylist. CANCEL is handled
 * in onStartCommand on the main thread, where it flags the running loader and builder while
 * onHandleIntent is still busy.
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

public class Audio478373_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist; this class replaces it only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because it is written on the worker thread and read on the main thread in onDestroy;
   * broadcastError copies its name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds whichever PlaylistFile last loaded or saved; onDestroy and CANCEL mark it CANCELLED from
   * the main thread.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by a CANCEL intent and never cleared within this instance, so every later LOAD or
   * EXPAND handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Null until onCreate runs; every broadcast in this class goes through it.
   */
  private LocalBroadcastManager broadcastManager;
  
  public Audio478373_PlaylistManager()
  {
    super("Audio478373_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.LOAD", 
      null, context, 
      Audio478373_PlaylistManager.class);
    intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 makes loadPlaylist accept the saved file however old it is; a LOAD intent
    // without this extra gets one day instead.
    intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
 
  /**
   * Returns null whenever no playlist is produced. After a cancelled load the status stays
   * LOADING; the other outcomes set STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // The time is taken before open, so the age is measured from the start of this load rather
        // than from after the file is opened.
        long now = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        // A cancelled open returns null without setting a status; onHandleIntent then sees the
        // loader is cancelled and records CANCELLED_LOADING.
        if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
          if (!playlistLoader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with a max age of 86400000 and a timestamp one hour old, age is 3600000, within
        // range, so the file is read; a timestamp ahead of now gives a negative age and STALE
        // unless the max age is 0 or less.
        long age = now - playlistLoader.timestamp;
        // A non-positive max age accepts the saved playlist regardless of its age
        if ((maxAgeMilliSecs <= 0L) || ((age >= 0L) && (age <= maxAgeMilliSecs))) {
          playlist = playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent checks for cancellation and stores
          // the static field.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        setStatus(PlaylistStatus.STALE);
        return playlist;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      } catch (IOException e) {
        // Falls through to the ERROR_LOADING status below.
        e.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager", 
      Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      // Stored strings come only from setStatus writing status.name(), so valueOf finds a matching
      // constant; an absent key yields UNKNOWN.
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    // The action and broadcast names used in this class begin with this prefix; the extra keys use
    // a different one.
    return "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String outputFilename)
  {
    // A null playlist and a null or empty filename all report ERROR_SAVING, with the filename, if
    // any, in the error broadcast.
    if ((playlist == null) || (outputFilename == null) || ("".equals(outputFilename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(outputFilename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistFile(playlist);
    if (playlistLoader == null)
    {
      return;
    }
    // The return after the broadcast skips the error tail, so only an IOException from save
    // reaches it.
    try { playlistLoader.save(this, outputFilename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME", outputFilename);
      broadcastManager.sendBroadcast(broadcastIntent); return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(outputFilename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager", 
      Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a getStatus call made right after this returns already
        // sees the new value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // Callers set the status first so the broadcast carries the reason for the error.
    broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A running save is left to finish; outside SAVING, a loader that is reading or writing is
    // marked cancelled.
    if (this.status != PlaylistStatus.SAVING)
    {
      if (this.playlistLoader != null) {
        if ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting())) {
          this.playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
      }
    }
    if (this.playlistExpander != null) {
      if ((this.playlistExpander.isBuilding()) || (this.playlistExpander.isLoading())) {
        this.playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) { return;
    }
    String action = intent.getAction();
    if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.LOAD".equals(action))
    {
      Playlist playlist = null;
      // Set before the filename check so isLoadingOrExpanding reports true for the whole job.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME");
      long maxAgeMilliSecs = intent.getLongExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      playlist = loadPlaylist(filename, maxAgeMilliSecs);
      // Any of three cancellation signals, including a builder cancelled during an earlier EXPAND,
      // turns the result into CANCELLED_LOADING even when a playlist was read.
      if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled()))) {
        if ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
            // can tell why nothing was loaded.
            broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.STATUS", this.status
              .name());
            broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Reads the static field through the instance; the local copy keeps this job on one playlist
      // even if setCurrentPlaylist runs meanwhile.
      Playlist currentPlaylist = this.currentPlaylist;
      if (currentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String currentPlaylistId = currentPlaylist.id;
      // Each id defaults to 0 when missing; Resources.getStringArray throws
      // Resources.NotFoundException for an id with no resource.
      int resIdFiles = intent.getIntExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILES_RES_ID", 0);
      int resIdTitles = intent.getIntExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TITLES_RES_ID", 0);
      int resIdDescriptions = intent.getIntExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int resIdTrackTypes = intent.getIntExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveFilename = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME");
      // A missing filename is null, not "", so it passes this test; savePlaylist then reports
      // ERROR_SAVING for it.
      boolean saveAfterExpanding = !"".equals(saveFilename) && (intent.getBooleanExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      
      Playlist playlist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      }
      else if (currentPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(resIdFiles);
            String[] titles = resources.getStringArray(resIdTitles);
            String[] descriptions = resources.getStringArray(resIdDescriptions);
            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
            // Metadata is copied from the current playlist; only the tracks come from the resource
            // arrays, passed to addTracks as files, titles, descriptions, track types.
            this.playlistExpander.annotation = currentPlaylist.annotation;
            this.playlistExpander.info = currentPlaylist.info;
            this.playlistExpander.creator = currentPlaylist.creator;
            this.playlistExpander.image = currentPlaylist.image;
            this.playlistExpander.className = currentPlaylist.className;
            
            playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build so a CANCEL arriving mid-build wins over a built playlist; the error
      // carries the id captured before expansion.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistId);
        return;
      }
      
      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService receives the expanded playlist. The shared field is replaced only below.
        AudioService.onPlaylistExpanded(playlist);
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        
        this.currentPlaylist = playlist;
        broadcastIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        // Saving moves the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING, after
        // PLAYLIST_EXPANDED has already gone out.
        if (saveAfterExpanding) {
          savePlaylist(playlist, saveFilename);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, currentPlaylistId);
      }
    } else {
      if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist exists yet.
        setStatus(PlaylistStatus.SAVING);
        Playlist currentPlaylist = this.currentPlaylist;
        String outputFilename = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, outputFilename);
        return; }
    }
  }
  
  /**
   * Runs on the main thread for each startService call before the intent joins the worker queue,
   * so CANCEL reaches the loader and builder while onHandleIntent is still running.
   */
  public int onStartCommand(Intent intent, int flags, int startId) { String action;
    if (intent != null) { action = intent.getAction();
      if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.playlistLoader != null) {
          this.playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // CANCEL intents also pass through here and are queued; onHandleIntent matches no branch for
    // them.
    return super.onStartCommand(intent, flags, startId);
  }
}
