/*
 * Plays one Playlist at a time on the main thread, using a single MediaPlayer that is replaced for
 * each track. Intents from the screens arrive through onStartCommand. PLAY picks or resumes a
 * track, or first fires the screen's PendingIntent to load the list; the loaded list comes back
 * through onPlaylistLoaded or onPlaylistExpanded and is posted to the main thread before
 * adoptPlaylist plays it. Every track start goes through playIndex, startItem, prepareAsync and
 * onPrepared, and onCompletion asks the playlist for the next index under its repeat and shuffle
 * modes. Each state change is broadcast locally and also decides whether the service stays in the
 * foreground.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a screen's Playlist with a MediaPlayer. The screens bind to it, hand it
 * their playlist and drive it with the play, pause, stop, next and previous intents. It reports
 * its state, the now-playing text, seeks and errors through local broadcasts, and while playing it
 * runs in the foreground with a notification that leads back to the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Player states; the names are sent as the STATE extra. */
    public enum AudioState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
      PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, read and written on the main thread only. */
    private static AudioService instance;

    /**
     * Index of the track to play once a playlist requested with PLAYLIST_LOAD_INTENT arrives. The
     * screens reset it to 0 together with setAutoPlay(false) when they take over.
     */
    public int startIndex;

    /**
     * Set while a PLAY waits for a requested list; adoptPlaylist acts only while it is true.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Kept across pause and stop, because releasePlayer does not clear it, so getNowPlayingText
     * and fail still name the last track.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set by onPrepared and cleared by releasePlayer; position, duration and seeking work only
     * while it is true.
     */
    private boolean prepared;
    private AudioState state = AudioState.Stopped;
    /**
     * Taken from PLAY's PLAYER_TYPE extra and kept when a later PLAY has none; it is echoed in
     * every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /** Hands a loaded list to a PLAY that waits for it. Any thread. */
    public static void onPlaylistLoaded(Playlist list) {
        postPlaylist(list);
    }

    /** Hands an expanding manager's list to a PLAY that waits for it. Any thread. */
    public static void onPlaylistExpanded(Playlist list) {
        postPlaylist(list);
    }

    private static void postPlaylist(final Playlist list) {
        if(list == null) {
            return;
        }
        // Posts to the main looper so adoptPlaylist runs on the thread that owns instance and the
        // player. If the service is destroyed before the post runs, the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(instance != null) {
                    instance.adoptPlaylist(list);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From Android O on, the channel must exist before startForeground can post a notification
        // on CHANNEL_ID; IMPORTANCE_LOW keeps it silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager =
              (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if(ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if(ACTION_STOP.equals(action)) {
            stop();
        }
        else if(ACTION_NEXT.equals(action)) {
            next();
        }
        else if(ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to resume playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Cleared only when it still points to this service, so a newer instance that set itself
        // in onCreate is left in place.
        if(instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the list; the track that is playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the track at startIndex starts once a requested playlist arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioState getState() {
        return state;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == AudioState.Playing;
    }

    public boolean isPaused() {
        return state == AudioState.Paused;
    }

    public boolean isStopped() {
        return state == AudioState.Stopped;
    }

    /** True when the current track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.stream.isLive();
    }

    /** The item last started, which may differ from the playlist's current index. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, with the artist when known; no_track when there is none. */
    public String getNowPlayingText() {
        if(currentItem == null) {
            return getString(R.string.no_track);
        }
        String text = currentItem.title;
        if(text == null || text.length() == 0) {
            text = getString(R.string.track_has_no_title);
        }
        if(currentItem.artist != null && currentItem.artist.length() > 0) {
            text += " - " + currentItem.artist;
        }
        return text;
    }

    /** Playback position in milliseconds, -1 when not prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Track length in milliseconds, -1 when not prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Moves playback to the given millisecond and reports it with POSITION_CHANGED. */
    public void seekTo(int millis) {
        if(isPrepared()) {
            player.seekTo(millis);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no list, the mode is dropped and getRepeatMode reports OFF.
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the state check, so a later resume() on a track paused during preparation
        // sees isPrepared and starts the player directly.
        prepared = true;
        // A pause that came in while preparing leaves the track paused at its start.
        if(state == AudioState.Preparing) {
            mp.start();
            setState(AudioState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's move follows its repeat and shuffle modes: ONE_TRACK keeps the track,
        // OFF leaves no current track after the last one, which stops playback.
        if(playlist == null) {
            stop();
        }
        else {
            // For example, in list order with 3 tracks and index 2 current, moveToNext gives -1
            // under OFF and playOrStop stops; under ALL_TRACKS it gives 0 and the first track
            // starts.
            playlist.moveToNext(Playlist.PlaylistTrigger.END_OF_TRACK);
            playOrStop(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion after fail() has already stopped.
        return true;
    }

    // PLAY: plays TRACK_INDEX, resumes it when it is the paused track, or first asks for the list.
    private void handlePlay(Intent intent) {
        // Without a PLAYER_TYPE extra the previous value stays. Without TRACK_INDEX the index is
        // -1, which playIndex turns into the first track.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is requested when the service has no list, or holds one whose id and className
        // both differ from PLAYLIST_ID. A null PLAYLIST_ID matches any list, so such a PLAY
        // triggers a load only when no list is held.
        if(loadIntent != null && (playlist == null || !isPlaylist(playlist, playlistId))) {
            // The track plays once the manager's load hands the list to onPlaylistLoaded.
            startIndex = index;
            autoPlay = true;
            try {
                // If the PendingIntent was cancelled, autoPlay is cleared again so a list arriving
                // later is not started, and the screen gets error_no_playlist.
                loadIntent.send();
            }
            catch(PendingIntent.CanceledException e) {
                autoPlay = false;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if(playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        // Asking for the track that is already playing, preparing or paused does not restart it:
        // only the current index is updated, and a paused track resumes. After a stop, the same
        // track starts again from its beginning through playPicked.
        if(item != null && AudioItem.areSame(item, currentItem) && state != AudioState.Stopped) {
            playlist.setCurrentIndex(index);
            if(state == AudioState.Paused) {
                resume();
            }
            return;
        }
        playPicked(index);
    }

    // A picked track in SHUFFLE mode starts a new play order that goes on from it.
    private void playPicked(int index) {
        // Setting the index before shuffle() makes the picked track the first entry of the new
        // play order, so next then walks the remaining tracks in random order.
        if(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        // An out-of-range index, such as -1 or 7 in a five-track list, falls back to track 0; only
        // an empty list gives a null item, which stops playback.
        if(!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if(item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(item);
    }

    // Opens the item in a new MediaPlayer and prepares it; onPrepared starts it.
    private void startItem(AudioItem item) {
        // Releasing first keeps at most one MediaPlayer alive. currentItem is set before the data
        // source, so a failure in setDataSource is reported under this track's name.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off, so playback goes on.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if(item.isAsset()) {
                // Asset tracks are opened relative to the playlist's folder: folder "A" and url
                // "sub/x.mp3" give the asset "A/sub/x.mp3". The descriptor's offset and length
                // select the track inside the packed asset file.
                AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item.url));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                player.setDataSource(item.url);
            }
        }
        catch(IOException | IllegalArgumentException e) {
            fail(e.toString());
            return;
        }
        // Preparing is broadcast and the notification posted before prepareAsync, so the screens
        // show the new track while it buffers; onPrepared then moves to Playing unless a pause
        // arrived in the meantime.
        setState(AudioState.Preparing);
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    private void resume() {
        if(isPrepared()) {
            player.start();
            setState(AudioState.Playing);
        }
        else {
            // When the player is not yet prepared, marking it Preparing lets onPrepared start the
            // track once it is ready, undoing a pause that came during preparation.
            setState(AudioState.Preparing);
        }
    }

    private void pause() {
        if(state == AudioState.Playing) {
            player.pause();
            setState(AudioState.Paused);
        }
        else if(state == AudioState.Preparing) {
            // MediaPlayer cannot be paused before it is prepared, so a pause during preparation
            // only changes the state, and onPrepared then skips start().
            setState(AudioState.Paused);
        }
    }

    private void stop() {
        // Clearing autoPlay keeps a list that is still loading from starting playback after the
        // user stopped.
        autoPlay = false;
        releasePlayer();
        setState(AudioState.Stopped);
        // stopSelf ends the started state; screens still bound keep the service alive until they
        // unbind.
        stopSelf();
    }

    private void next() {
        if(playlist == null) {
            return;
        }
        playlist.moveToNext(Playlist.PlaylistTrigger.MANUAL);
        playOrStop(playlist.getCurrentIndex());
    }

    private void previous() {
        if(playlist == null) {
            return;
        }
        playlist.moveToPrevious();
        playOrStop(playlist.getCurrentIndex());
    }

    private void playOrStop(int index) {
        // An index of -1, as after the last track with repeat OFF, ends playback instead of
        // wrapping to track 0 as playIndex would.
        if(playlist.isValidIndex(index)) {
            playIndex(index);
        }
        else {
            stop();
        }
    }

    // Stops on an unplayable track and reports it with ERROR.
    private void fail(String detail) {
        // Names the track by its title, or by its url when the title is empty, giving a message
        // such as "Unable to play song.mp3 (java.io.FileNotFoundException: ...)". stop() keeps
        // currentItem, so reading it here still works.
        String name = currentItem != null ? currentItem.title : null;
        if((name == null || name.length() == 0) && currentItem != null) {
            name = currentItem.url;
        }
        stop();
        sendError("Unable to play " + name + " (" + detail + ")");
    }

    // Takes over the list a PLAY with PLAYLIST_LOAD_INTENT is waiting for (that intent loads only
    // its own list). A fresh copy of the list playing is handed over by the screens, which
    // reconcile it with the service's.
    private void adoptPlaylist(Playlist list) {
        // A list that arrives with no PLAY waiting is ignored. autoPlay is cleared first, so a
        // second copy of the list does not restart the track.
        if(autoPlay) {
            autoPlay = false;
            playlist = list;
            playPicked(startIndex);
        }
    }

    // The screens send Playlist.className (478337) or Playlist.id as the playlist id.
    private static boolean isPlaylist(Playlist list, String id) {
        // A null id matches any list, so a PLAY without PLAYLIST_ID never asks to reload a list
        // the service already holds.
        return id == null || id.equals(list.className) || id.equals(list.id);
    }

    static String assetPath(String folder, String file) {
        // With no folder, the file name is already the asset path; otherwise "A" and "x.mp3" give
        // "A/x.mp3". PlaylistBuilder uses this too when opening asset M3U files.
        if(folder == null || folder.length() == 0) {
            return file;
        }
        return folder + "/" + file;
    }

    private void releasePlayer() {
        if(player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so isPrepared stays false until the next onPrepared.
        prepared = false;
    }

    private void setState(AudioState newState) {
        state = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Stopped removes the notification. Paused leaves the foreground but keeps the
        // notification. Preparing and Playing post it again with the current now-playing text.
        if(newState == AudioState.Stopped) {
            stopForeground(true);
        }
        else if(newState == AudioState.Paused) {
            stopForeground(false);
        }
        else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setSmallIcon(android.R.drawable.ic_media_play)
          .setContentTitle(getNowPlayingText())
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setOnlyAlertOnce(true)
          .setShowWhen(false);
        // Without a className, tapping the notification opens nothing.
        if(playlist != null && playlist.className != null) {
            // The screen that owns the list opens; it takes the service's list and track as they are.
            Intent open = new Intent().setClassName(this, playlist.className);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time the notification is rebuilt.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
              PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
