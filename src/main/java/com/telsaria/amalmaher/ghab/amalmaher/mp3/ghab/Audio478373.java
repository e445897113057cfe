/*
 * Shows an audio playlist with player controls and forwards the user's choices to a background
 * audio service and a download cache service. onStart binds both services and registers local
 * broadcast receivers, and onStop undoes all of it. The list is built either straight from
 * resource arrays or through a playlist manager service whose load, expand and save results come
 * back as broadcasts and replace the playlist field. Playback state flows back through state,
 * position and now-playing broadcasts into the seek bar, time labels and play/pause buttons.
 * Context-menu actions cover track info dialogs, sharing, downloads and setting a track as
 * ringtone after a permission chain, and shuffle and repeat modes persist in shared preferences.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioService.AudioState;
import com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Playlist.Type;
import com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Playlist.RepeatMode;
import com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the playlist adapter's listener for
 * row taps and row context menus, so all user input from the controls and the list reaches the
 * methods of this one class.
 */
public class Audio478373 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    /*
	 * Android 6.0 permissions handling
	 */

    private int permissionRequestCode = -1;

    /**
     * Holds the track index of the pending request. -1 means no request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * One toast, created lazily by showToast and reused for every later message, so quick repeated
     * shuffle or repeat taps replace the visible text instead of queuing a row of separate toasts.
     */
    private Toast toast = null;

    /**
     * Request WRITE_EXTERNAL_STORAGE permission if necessary.<p/>
     *
     * If the permission has been already granted, continue setting what to do.
     *
     * @param requestCode this request's code
     * @param trackIndex track index to set as ringtone
     *
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // The code and index are stored in fields before any branch because the dialog listeners
        // and onRequestPermissionsResult run later and read them from there; both fields at -1
        // means no request is pending.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The support library check gives a uniform answer on every API level; before runtime
        // permissions it reports granted whenever the manifest declares the permission.
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission earlier without blocking further prompts,
            // in which case an explanation dialog comes first and the system prompt is only shown
            // if the user agrees.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because this runs
                                // later inside the dialog callback; the system answer then arrives
                                // in onRequestPermissionsResult under this same code.
                                ActivityCompat.requestPermissions(Audio478373.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing the explanation abandons the whole request, so the
                                // pending code and track index go back to -1 and a later
                                // permission result cannot act on a stale track.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside tap is treated the same as
                        // refusing it.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // showConfirmDialog attaches the same listener to both buttons; the switch on
                // which inside that listener tells yes from no.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation is needed, so the system prompt is shown at once and its result
                // is routed to onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already granted.
            switch (requestCode) {
                // Each permission code selects one RingtoneManager type, and the saved track is
                // set as that type immediately because the storage permission is already held.
                case RINGTONE_PERMISSION_CODE:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_CODE:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_CODE:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // An unknown code does nothing, but the pending state below is still cleared.
                default:
                    break;
            }

            // With the permission already granted the work finished synchronously above, so
            // nothing is pending any more.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs the cache refresh task once both the list and the cache service are there.
     */
    private void startCacheRefresh() {
        // Needs both the playlist and the bound cache service; it is called from refreshList and
        // from the cache connection, and whichever of the two arrives second actually starts the
        // task.
        if (playlist != null && cacheService != null) {
            if (cacheTask != null) {
                // Any earlier run is cancelled so at most one refresh walks the list; its loop
                // checks isCancelled on every item and its onPostExecute ignores a cancelled
                // result.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            // The owner must be set before execute because doInBackground reaches the playlist,
            // the services and the file check only through this reference.
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /*
	 * Background task to check for pending cache updates.
	 */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Activity whose playlist, services and adapter the task reads and updates; set by
         * startCacheRefresh just before execution.
         */
        Audio478373 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever any cache entry's flag or status is written, and onPostExecute
            // redraws the list only in that case.
            boolean cacheChanged = false;

            // Read once for the null check at the start of the pass.
            Playlist playlist = owner.playlist;

            if (playlist != null && owner.cacheService != null) {
                // Connectivity and the download permission are read once per pass, so every item
                // in one run is judged with the same values.
                final boolean networkAvailable = ConnectivityUtil.isAvailable();
                final boolean allowed = ConnectivityUtil.isDownloadAllowed();

                // Two passes exist: with the audio service bound, the cache statuses are also
                // brought in line with what is playing; without it, only downloaded files are
                // verified.
                if (owner.audioService != null) {
                    final Playlist audioPlaylist = owner.audioService.getPlaylist();
                    // When the service is playing some other list its current item is replaced by
                    // the empty item, which no row matches, so no row is treated as current.
                    final boolean isMyPlaylist = owner.playlist.isSameList(audioPlaylist);
                    final AudioItem currentItem;
                    if (isMyPlaylist)
                        currentItem = owner.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    // The loop stops early when the task is cancelled, and the value returned then
                    // reflects only the items already visited.
                    final int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String url = item.url;
                        // Computed once per row and used both by the stale-status reset and by the
                        // current-item update further down.
                        final boolean isCurrentItem = item.isSame(currentItem);

                        // Check cache status
                        if (owner.cacheService.isDownloaded(url)) {
                            // Only entries reported as downloaded are checked here; the
                            // current-item update further down runs for every row, cached or not.
                            final CacheItem cached = owner.cacheService.getItem(url);
                            // An entry gains its flag only below, after a DOWNLOADED entry's file
                            // was found while the network was up; a flagged entry loses the flag
                            // as soon as the network is down or the file is gone. For example, a
                            // file verified on one pass is unflagged on the next pass if the
                            // network has dropped.
                            if (cached.flagged) {
                                if (!networkAvailable || !owner.isCacheFileExisting(cached.key)) {
                                    // The file could not be verified, so remove it from our list.
                                    owner.cacheService.setItemFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // Item has been downloaded, so file should be verified.
                                if (networkAvailable && owner.isCacheFileExisting(cached.key))
                                    owner.cacheService.setItemFlag(url, true);
                                else
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                // Written in both branches, whether the entry was flagged or its
                                // status was reset to NONE.
                                cacheChanged = true;
                            }

                            // Status of the entry fetched above, used to decide between starting a
                            // queued download and clearing a stale playing status.
                            final CacheItem.CacheStatus status = cached.status;

                            // A queued entry is downloaded only when downloads are allowed and the
                            // item is downloadable and not a live stream; otherwise it keeps its
                            // queued status for a later pass.
                            if (allowed && status == CacheItem.CacheStatus.QUEUED) {
                                // Item should be downloaded, unless it is a live stream
                                if (item.isDownloadable() && !item.stream.isLive()) {
                                    owner.cacheService.download(item.url);
                                }
                            } else {
                                // Keep our cache status uptodate by resetting items that
                                // are no longer the current item or are no longer playing.
                                if (status == CacheItem.CacheStatus.PLAYING ||
                                                    status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on a row that is no
                                    // longer the service's current item, or on a list the service
                                    // is not playing, is turned into STOPPED so only one row shows
                                    // as active.
                                    if (!isMyPlaylist || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }

                        // Update the cache entry for the current item
                        if (isMyPlaylist && isCurrentItem) {
                            // Runs only for the service's current item in this list, which is
                            // never the row reset above, so the two updates cannot fight over one
                            // entry; a stopped service leaves the status unchanged.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    // this item is streaming
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    cacheChanged = true;
                                } else {
                                    // this item is playing
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    cacheChanged = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service instance:
                    // verify that cached files are valid.
                    final int n = playlist.size();
                    // Same file verification as the first pass, applied when no audio service is
                    // bound and therefore nothing can be known about what is playing.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String url = item.url;

                        // Check if the item is cached
                        if (owner.cacheService.isDownloaded(url)) {
                            final CacheItem cached = owner.cacheService.getItem(url);
                            if (cached.flagged) {
                                if (!networkAvailable || !owner.isCacheFileExisting(cached.key)) {
                                    // The file could not be verified, so remove it from our list.
                                    owner.cacheService.setItemFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // Item has been downloaded, so file should be verified.
                                if (networkAvailable && owner.isCacheFileExisting(cached.key))
                                    owner.cacheService.setItemFlag(url, true);
                                else
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // The primitive is boxed to Boolean for the raw AsyncTask result type and is never
            // null.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean cacheChanged = (Boolean) result;
            // A cancelled run is dropped even if it changed entries, since a newer run or a later
            // list refresh redraws the rows anyway.
            if (!isCancelled() && cacheChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        // A full redraw, because any row's cache status may have changed during
                        // the pass.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing to undo on cancellation; entries already written by the background pass stay
         * written.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False when the cache service is not bound or the key is null or empty; otherwise the service
     * maps the key to a path and the file's existence on disk decides. Called from the background
     * refresh task.
     */
    private boolean isCacheFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /*
	 * Activity methods and data
	 */

    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Menu group ids; the item id of each entry carries the playlist position.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups, while onContextItemSelected handles all of them.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DELETE_FILE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PLAYER_PAUSE = 16;
    private static final int CONTEXT_MENU_PLAYER_STOP = 17;
    private static final int CONTEXT_MENU_PLAYER_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_URL = 19;

    /**
     * Used both as the request code passed to requestPermissions and as the selector of the
     * RingtoneManager type once permission is granted.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM_PERMISSION_CODE = 3;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog cycle.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int SET_RINGTONE_ACTIVITY_REQUEST_CODE = 50;

    private static boolean enabled = true;

    /**
     * One checker shared by every instance, consulted by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Overwritten in onStart from the stored podcast preferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Adapter callback for a tapped row; a negative index reports a row that was deleted, anything
     * else is played through playTrack, which also moves the playlist's current index.
     */
    @Override
    public void onItemSelected(int trackIndex) {
        // If track was deleted, no player started
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
    }

    /**
     * The header shows the track title and each entry's item id is the row position, which
     * onContextItemSelected reads back. A row with no item gets a generic title and no track info
     * entry, but still gets the ringtone, notification, alarm and share entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching setAsRingtoneType, which
            // refuses ringtones on devices without one.
            if (ringtoneMenuEnabled && hasPhoneRadio())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title and type reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio478373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only when the theme check for "material" passes.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: the result code is ignored and the permission
     * is checked again. If it is now granted and a request is pending, the flow continues with the
     * storage permission step using the saved code and track; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_RINGTONE_ACTIVITY_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class always sees the result as well, including for other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
	 * Implementation of View.onClickListener
	 */

    @Override
    public void onClick(final View view) {
        // Guards against a null view so the id lookup cannot fail.
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands this list to the service and starts it with the list's current index, so
        // playback resumes at the highlighted row; player type 0 is sent with the request. State
        // changes come back as STATE_CHANGED broadcasts.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The start index is reset to 0 every time a list is handed to the service, a
                // pattern repeated wherever setPlaylist is called in this class.
                audioService.startIndex = 0;

                Intent service = new Intent(audioService.getPlayAction(), null, Audio478373.this, audioService.getClass());
                final int track = playlist != null ? playlist.getCurrentIndex() : 0;
                service.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TRACK_INDEX", track);
                service.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYER_TYPE", 0);
                startService(service);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, Audio478373.this, audioService.getClass());
                startService(service);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, Audio478373.this, audioService.getClass());
                startService(service);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list the step goes through the service; otherwise only
            // the list's own cursor moves and the rows redraw, so the highlighted row changes
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getPrevAction(), null, Audio478373.this, audioService.getClass());
                startService(service);
            } else {
                // Audio service is not playing this list, but we would like to show the track change
                // in the UI.
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(), null, Audio478373.this, audioService.getClass());
                startService(service);
            } else {
                // Audio service is not playing this list, but we would like to show the track change
                // in the UI.
                if (playlist != null) {
                    // The MANUAL trigger tells the playlist the step came from the user rather
                    // than from a track ending.
                    playlist.moveToNext(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two states, while repeat cycles OFF, then ONE_TRACK, then
            // ALL_TRACKS, then back to OFF; each step shows a toast naming the new mode.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. -1 marks an item
        // that did not come from that menu.
        int position = item.getItemId();
        // Items that did not come from the row menu go to the base class untouched.
        if (position == -1)
            return super.onContextItemSelected(item);

        // The group id selects the action and the item id read above selects the row.
        int id = item.getGroupId();

        switch (id) {
            // The item is remembered and the progress dialog shown; onPrepareDialog then starts
            // the metadata load for trackInfoItem, so the field must be set before showDialog.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                //We handle this ourselves, and there's no need to propagate it further.
                return true;

            // Setting a ringtone needs the write-settings permission first, which canWriteSettings
            // reports as granted before Android 6.0, and then the storage permission. Without
            // write settings the user is sent to the system screen and onActivityResult resumes
            // the flow. A disabled entry falls through to the final return true.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE_PERMISSION_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_PERMISSION_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_CODE, position);
                    }
                    return true;
                }
                break;

            // The share text describes the selected row; a missing playlist or row only shows a
            // toast and still consumes the menu item.
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    String message;
                    Intent action = null;

                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            final String trackTitle = buildListeningText(shareItem);
                            if (trackTitle.length() == 0) {
                                message = getString(R.string.listening_to,
                                                        ColorSettings.getLabel(this, accentColor));
                            } else {
                                message = trackTitle;
                            }
                            // A plain-text ACTION_SEND lets the user pick the app that receives
                            // the message.
                            action = new Intent(Intent.ACTION_SEND);
                            action.setType("text/plain");
                            action.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (action != null) {
                        startActivity(action);
                        return true;
                    }
                }
                break;

            // Live streams and non-downloadable items are never downloaded. When the cache service
            // is bound it is called directly; otherwise the cache service is started with a
            // DOWNLOAD intent and autoplay off.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.url);
                        } else {
                            Intent cache = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", track.url);
                            cache.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY", false);
                            startService(cache);
                        }
                        return true;
                    }
                }
                break;

            // Cancels the row's download through the bound cache service; with no bound service
            // nothing happens and the menu item is still consumed.
            case CONTEXT_MENU_DELETE_FILE:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                break;

            // Removes the row's cache entry, directly or through a DELETE intent to the cache
            // service when it is not bound.
            case CONTEXT_MENU_DELETE_URL:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.url);
                        } else {
                            Intent cache = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", track.url);
                            startService(cache);
                        }
                        return true;
                    }
                }
                break;

            // Resume and play both restart through playTrack, which sets the row as current and
            // sends a play request with its index.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrack(position);
                return true;

            // Queues a download and attaches a pending play request, so the track starts once the
            // download completes. The play intent carries the row, the list id, the playlist
            // manager's action prefix and a pending load intent for the saved list file, so the
            // service can reload the list if this activity is gone.
            case CONTEXT_MENU_PLAY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.stream.isLive()) {
                        // A fresh request code keeps this pending play request from matching an
                        // earlier one, since PendingIntent.getService reuses an existing pending
                        // intent when the request code and intent are equal; the load intent takes
                        // its own fresh code for the same reason.
                        final int requestCode = PendingIdGenerator.next();

                        // Send an intent to enqueue the file and play it when the download
                        // is complete.
                        final Playlist myPlaylist = playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.audio.action.PLAY",
                                null, Audio478373.this, AudioService.class);
                        playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYER_TYPE", 0);
                        if (myPlaylist != null) {
                            playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYLIST_ID", myPlaylist.id);
                        }
                        playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio478373_PlaylistManager.getActionPrefix());
                        // The title extra is left out when the title is null or empty.
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio478373_PlaylistManager.createLoadIntent(this,
                                "Audio478373_playlist.json");
                        final PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                PendingIdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        final PendingIntent pendingAutoPlay = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // Without a pending play request nothing is queued and the user sees an
                        // error instead.
                        if (pendingAutoPlay != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.url, false, true, pendingAutoPlay);
                            } else {
                                Intent cache = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI", track.url);
                                cache.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY", true);
                                cache.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY_INTENT",
                                        pendingAutoPlay);
                                startService(cache);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;

            // Pause and stop act only when the service is playing this list and the row is its
            // current track; autoplay is turned off first so the service does not move on by
            // itself.
            case CONTEXT_MENU_PLAYER_PAUSE:
                if (audioService != null && playlist != null) {
                    final boolean isMine = playlist.isSameList(audioService.getPlaylist());
                    if (isMine) {
                        if (playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getPauseAction(), null, Audio478373.this, audioService.getClass());
                            startService(service);
                            return true;
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAYER_STOP:
                if (audioService != null && playlist != null) {
                    final boolean isMine = playlist.isSameList(audioService.getPlaylist());
                    if (isMine) {
                        if (playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getStopAction(), null, Audio478373.this, audioService.getClass());
                            startService(service);
                            return true;
                        }
                    }
                }
                break;

            // On the playing row the service seeks to 0; on any other row only the cache's stored
            // progress is reset to 0. In both cases the flag is reused to mean that something was
            // done.
            case CONTEXT_MENU_PLAYER_RESTART:
                if (audioService != null && playlist != null) {
                    boolean isMine = playlist.isSameList(audioService.getPlaylist());
                    isMine = isMine && playlist.isCurrent(position);
                    if (isMine) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // We still need to alert the cache service to make the change
                        // in the item's progress.
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        isMine = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        isMine = true;
                    }

                    // Rows are redrawn so the reset progress shows; without an adapter the case
                    // breaks out and the menu item is still consumed.
                    if (isMine) {
                        // We need to refresh the list item in either case so that
                        // the user knows that the operation was successful.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                // Unknown groups belong to the base class.
                return super.onContextItemSelected(item);
        }

        // Our own menu groups are consumed even when nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio478373_activity_title);

        // If we have a music controls view stub, now is the time to inflate it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub simply has no player controls; every later lookup of a control
        // tolerates a missing view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout. onToolbarSwatchReady
            // finds the controls by R.id.music_controls only if that layout's root carries that
            // id.
            stub.setInflatedId(View.NO_ID);
            // Inflation replaces the stub with the music_controls layout so the buttons below can
            // be found by id.
            final View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now initialize player controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat are not kept in fields; the update methods look them
        // up again whenever they need them.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Then the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since it is used here without a null check; fixed
        // size tells the RecyclerView that row changes never resize the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no accent color has been loaded yet; the value later supplies the label used in
        // the default share message.
        if (accentColor == -1) {
            accentColor = ColorSettings.load(this);
        }

        // BroadcastReceivers are set up in onStart().

        // Restore activity state
        boolean restoringTrackInfo;
        // Keys mirror onSaveInstanceState. Track info counts as being restored when either the
        // dialog was showing or an item was still loading.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last shown title is put back at once so the player bar is not blank until the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores the pending refresh spinner, the refresh menu flag and whether the list is
            // expandable, all of which onCreateOptionsMenu and onRestart depend on.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto play was requested; refreshList or the service connection consumes
            // the value, whichever can play first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // After a rotation the playlist manager may still be loading or expanding; starting
        // another request would duplicate it, and its result will arrive through the playlist
        // receiver.
        boolean alreadyRunning = Audio478373_PlaylistManager.isLoadingOrExpanding(this);

        if (!alreadyRunning) {
            // Determine if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio478373_track_types,
                                        R.array.Audio478373_track_files);
            // An expandable list is loaded from the saved JSON file with a maximum age of 24 × 60
            // × 60 × 1000 = 86,400,000 ms when no track info is involved, or 0 when it is.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; a saved one is accepted for up to a day
                // unless track info is being restored.
                final long maxAge = (!showingTrackInfo && !restoringTrackInfo) ?
                        ONE_DAY :
                        0L;
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // makes the receiver expand the list from the resource arrays.
                loadPlaylist(maxAge);
            } else {
                // Use a statically defined playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string is used by expandPlaylist and as the asset folder
                // fallback in onPrepareDialog, so all three must stay equal.
                builder.cacheDir = "Audio478373/playlist_909000_702461_478373";
                // The four arrays are read as parallel lists of files, titles, descriptions and
                // types.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                                R.array.Audio478373_track_files,
                                                R.array.Audio478373_track_titles,
                                                R.array.Audio478373_track_descriptions,
                                                R.array.Audio478373_track_types);
                resourceBuilder.type = Type.AUTOMATIC;
                // The built list starts with the modes stored in preferences.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Now show the playlist.
                refreshList();
            }
        } else {
            // Without saved state the expandable flag is recomputed here; with saved state it was
            // already restored from the bundle above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio478373_track_types,
                                                R.array.Audio478373_track_files);
            }
            // Shows the spinner while the manager is still expanding; if the menu does not exist
            // yet the request is kept as pending.
            if (Audio478373_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create advertising banner
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation time.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 means no toolbar swatch yet, so the controls take their colors from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /** The title blinker changes the visibility of the current time on a
     *  timed basis, so that the current time appears to blink while
     *  the player is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Each run of the blinker flips the current-time label between visible and invisible;
     * stopBlinking makes the label visible again.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set when the player connection reports the service and cleared in onDestroy; most methods
     * check it before use.
     */
    private AudioService audioService;

    /**
     * Set when the connection arrives and cleared on disconnect or in onStop; onStop unbinds only
     * while it is true.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as a bind is requested so onStart does not request a second bind before the
     * first connection arrives; cleared together with serviceBound in onStop.
     */
    private boolean serviceStarted = false;

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Bound cache service; set when the cache connection arrives.
     */
    private AudioCacheService cacheService;

    /**
     * Holds the bindService result from onStart and is set again on connection, so onStop unbinds
     * only a binding that was made.
     */
    private boolean cacheBound;

    private Playlist.PlaylistFile cacheObserver;

    /**
     * Created on the main thread with the activity, so runnables posted from metadata load
     * callbacks run on the UI thread.
     */
    final private Handler handler = new Handler();

    /**
     * Looked up afresh in refreshPlaybackUi and nulled in onStop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Polls the service for the position every second while playing. It reposts itself only while
     * the service reports playing, so the polling ends by itself on pause or stop. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seek = seekBar;
                if (seek != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seek.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seek.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seek.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The last title shown in the player bar; saved across rotation and compared with the no_track
     * string to decide when the title may be replaced.
     */
    private String statusText;

    /**
     * The view is looked up lazily and kept in a field; onStop and playTrack clear that field so
     * the next call finds the view again.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as the title, for the elapsed-time label.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup, for the total-time label.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The running metadata load; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataLoadTask infoTask;

    /**
     * The item whose info is being fetched; non-null means a load is in progress, and it is saved
     * as a parcelable so a rotation restarts the load.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and applied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the info dialog; saved and restored with the instance state so a rotated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is open; cleared by its OK button and by cancel.
     */
    boolean showingTrackInfo;

    /**
     * A url equal to this value makes isNotLastBadHtml refuse a new live-stream info request;
     * volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * With real stream info, the song title goes below the item title after two line separators,
     * so item "Radio" and song "Song" give "Radio", a blank line, then "Song". The comparison with
     * TrackInfo.empty() is by identity. Artist, album and year are always cleared here, so those
     * dialog sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo info) {
        if (info != null && info != TrackInfo.empty()) {
            // The module has shoutcast info for displaying.
            final String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Set shoutcast info
            String status = getString((info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            // Each statistic is appended on its own line under the online or offline status line.
            status += lineSep + getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners);
            status += lineSep + getString(R.string.metadata_peak_listeners,
                                                info.peakListeners);
            status += lineSep + getString(R.string.metadata_max_listeners,
                                                info.maxListeners);
            status += lineSep + getString(R.string.metadata_bitrate,
                                                info.bitrate);
            trackInfoShoutcast = status;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running task and the loading item at once, so a save in the meantime no longer
     * restarts the load. The dialog work is posted to the main-thread handler so the caller's
     * thread does not matter.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request creates it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Returns false for a null url and for the url stored as lastBadHtml; for example, with
     * lastBadHtml equal to a stream's url, a second info request for that stream is answered with
     * empty info instead of a network call.
     */
    private boolean isNotLastBadHtml(final String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml))
                return true;
        }
        return false;
    }

    /**
     * Private preferences file that stores the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, SEQUENTIAL by default; valueOf throws IllegalArgumentException
     * if the stored text names no constant. The list, service and final SEQUENTIAL fallbacks are
     * used only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as the shuffle mode, with OFF as the default and as the last fallback.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary color; any other mode restores the
     * plain icon in the secondary color.
     */
    private void updateShuffleIndicator(final ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; the active modes use the primary color and OFF the
     * secondary. The filter set at the end applies to every mode.
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's list and to the list the service holds, then updates the
     * indicator, persists the mode and shows the message.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from this list's
                // order, or when this activity has no list; a service list already in the same
                // order is left alone.
                boolean forceChange = (playlist != null) ? !audioPlaylist.isSameOrder(playlist) : true;
                if (forceChange)
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through its setter and to this list's field; the
     * indicator, preferences and toast follow the same order as in setShuffleMode.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored, so the menu paths that pass null show no toast.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0)
            return;
        // A single toast is reused for all messages.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The legacy dialog API creates each dialog once per id and reuses it until removeDialog; the
     * progress dialog is removed after every load, so it is rebuilt for each request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the load and forgets the item, so the state
                // saved afterwards does not restart it.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the info task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = dlg;
            }
            break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                                        .setCancelable(true)
                                                        .setView(trackInfoView)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            // OK and cancel both clear the flag, so a closed
                                                            // dialog is not reopened after rotation.
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                showingTrackInfo = false;
                                                            }
                                                        })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                showingTrackInfo = false;
                                                            }
                                                        })
                                                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share icon enabled, the share item stays on the toolbar as an icon; otherwise
        // it is removed from the menu.
        if (shareIconEnabled) {
            final MenuItem shareIcon = menu.findItem(R.id.share);
            if (shareIcon != null) {
                shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareIcon.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists, which set refreshNeeded; for other
        // lists the item is removed and the field left null.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start the refresh animation requested before the menu existed.
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called by the base class when ads can load later; the banner is placed in the same container
     * as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases the metadata task and the service reference; the service is unbound in onStop, not
     * here.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and playback state before starting a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                final String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode change the base class
            // still gets the item and its answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a list exists; without one the base class gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // With a prepared service the text uses its now-playing text, unless that is the
            // no_track string, plus the current item's link; otherwise it describes this list's
            // current row. When both give nothing, a default message uses the accent color's
            // label.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                // Create a default message if for some reason we can't get an item title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorSettings.getLabel(this, accentColor));
                }
                final Intent action = new Intent(Intent.ACTION_SEND);
                action.setType("text/plain");
                action.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(action);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio478373.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        // Returns true when this method handled the item or the base class did.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Builds the "listening to" text for an item.
     */
    private String buildListeningText(final AudioItem item) {
        // Builds "title (album, year, artist)" leaving out missing parts, then appends the url
        // when the item has a link; for example title "T", album "A" and artist "R" with no year
        // give "T (A, R)". An item without a title uses its url, and the result is always placed
        // into the listening_to string, even when empty.
        String listeningTo = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                if (hasAlbum || hasYear || hasArtist) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                    } else if (hasYear) {
                        text = text + year;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                    }
                    text = text + ")";
                }

                if (item.hasLink()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.url;
                }
                listeningTo = text;
            } else {
                // No title: show the url instead.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningTo = item.url;
                }
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are saved every time the activity leaves the
        // foreground; retainingInstance is set again only by a configuration change.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, separator line and text are shown together when its text
                // is non-empty and hidden together otherwise, so empty fields leave no stray
                // headings.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                                trackInfoTitle :
                                                getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout; scrolling
                            // before layout would have no effect.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A live stream is queried for stream info unless its url is marked as bad; other
                // items get their tags from an asset file or from their url. Each callback
                // receives this activity and the item.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    final boolean live = item.stream.isLive();
                    if (live) {
                        // Determine if this request is allowed.
                        if (isNotLastBadHtml(item.url)) {
                            trackInfoItem = item;
                            Audio478373_TrackInfoListener callback = new Audio478373_TrackInfoListener(this, item);
                            TrackInfoLoadTask shoutcastTask = new TrackInfoLoadTask(callback);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        } else {
                            // Not allowed, nothing to request.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Audio478373_TagsListener callback = new Audio478373_TagsListener(this, item);
                        // Asset items are opened from the APK by path; all other non-live items
                        // are read from their url by the url task.
                        if (item.isAsset()) {
                            AssetInfoLoadTask assetTask = new AssetInfoLoadTask(callback);
                            infoTask = assetTask;
                            try {
                                String name = item.url;
                                // Asset paths are relative to the playlist's audio folder. For
                                // example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                                // A restored dialog can come before the list is loaded; every
                                // list of this screen has the folder named in onCreate.
                                String folder = (playlist != null) ? playlist.folder
                                        : "Audio478373/playlist_909000_702461_478373";
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;
                                // openFd throws when the asset is missing or stored compressed;
                                // that failure shows title-only info instead of leaving the
                                // progress dialog open.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio478373_TitleOnlyInfo(this, item));
                                }
                            }
                        } else {
                            UrlInfoLoadTask infoLoadTask = new UrlInfoLoadTask(callback);
                            infoTask = infoLoadTask;
                            infoLoadTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Reached when the dialog is prepared with no item, for example after the load
                    // was cancelled; an unavailable message is posted instead.
                    if (handler != null) {
                        handler.post(new Audio478373_TrackInfoUnavailable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_on;

                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a grant, meaning at least one result and the first one granted, sets the track; an
     * empty result array from an interrupted request counts as a denial. The pending state is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the track index saved when the request
                    // started.
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked: an EXPANDED status triggers a new expansion and a
        // SAVED status a reload accepted for up to a day; any other status changes nothing. The ad
        // state is reset first.
        if (playlistExpandable) {
            // Check if the playlist needs to be expanded or reloaded.
            AdManager.reset();
            final PlaylistStatus status = Audio478373_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = ONE_DAY;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is captured only while the info dialog is open; every key here is read
        // back in onCreate and must match it exactly, including "LastBad7Html".
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerMode(this);

        // The serviceStarted flag set just before binding prevents a second bind while the first
        // connection is still on its way.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;  // prevent binding twice before the connection arrives

            // Bind to the audio service that handles playing in the background.
            Intent intent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; the result decides whether onStop unbinds it.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Initialize broadcast receivers
        if (audioReceiver == null) {
            // Receivers go through the local broadcast manager and are registered only when
            // absent, so repeated starts never register twice; onStop unregisters and nulls them.
            IntentFilter filter = new IntentFilter("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.STATE_CHANGED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the UI with the current playback status
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved while the manager is idle and before the receivers are detached, so
        // the save does not overlap a running save or expansion.
        if (playlistExpandable) {
            // Save the playlist before the broadcast receivers are detached.
            if (!Audio478373_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The refresh task is cancelled so it cannot touch the services after they are unbound
        // below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers too.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again on the next start, and the refresh spinner is stopped so
        // progressPending is cleared as well.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private int primaryColor = 0xdfffffff;

    private int secondaryColor = 0xdfffffff;

    /**
     * -1 takes the primary color from the toolbar theme's foreground; any other value uses the
     * swatch directly. The secondary color is the theme's tint of the primary, or the primary
     * itself when no toolbar theme is set. Playback buttons and texts get the primary color, the
     * shuffle and repeat indicators the secondary one.
     */
    private void applyToolbarColors(final int swatch) {
        if (swatch == -1) {
            // No swatch color: take it from the toolbar theme
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            primaryColor = swatch;
        }

        secondaryColor = primaryColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    private int toolbarColor;

    /**
     * A -1 swatch for the controls leaves their background unchanged; the button colors are
     * reapplied in every case. The controls view is cast to LinearLayout and found by
     * R.id.music_controls, which the inflated layout's root must carry.
     */
    @Override
    protected void onToolbarSwatchReady(final int musicControlsSwatch, final int buttonsSwatch) {
        // Apply colors to player toolbar
        if (musicControlsSwatch != -1) {
            toolbarColor = musicControlsSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(buttonsSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Replaced by the list the playlist manager loads or expands, and by the service's own copy
     * when the service already plays the same list.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    private CacheRefreshTask cacheTask;

    private View trackInfoView;

    private boolean playlistExpandable;

    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Track requested through the launching intent; reset to -1 once it has been played.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null while the options menu does not exist or when the list is not expandable; the refresh
     * spinner is attached to it.
     */
    private MenuItem refreshItem;

    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner then, and it is saved across rotation.
     */
    private boolean progressPending;

    /**
     * Decides whether the options menu keeps the refresh item; true only for expandable lists.
     */
    private boolean refreshNeeded;

    /**
     * Checked both when a row menu is built and when one of its entries is chosen.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareIconEnabled = true;

    /**
     * -1 until ColorSettings.load runs in onCreate.
     */
    int accentColor = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer there is
     * always true.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and either holds no list or holds one that is the same list as the old field.
                final boolean audioIsCurrent = !(audioService == null ||
                                                        audioService.getPlaylist() != null &&
                                                        !audioService.getPlaylist().isSameList(playlist));

                // The stored modes are read first and applied to the new list, so it follows the
                // user's saved choice rather than whatever the file contained.
                final RepeatMode repeat = getRepeatMode();
                final ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio478373_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service gets the loaded list with its current track kept before the rows
                    // are rebuilt.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is handed back to the manager to be saved.
                    savePlaylist();
                    if (audioIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this list makes the time label blink again, since
                    // blinking state is lost across a reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioState.Paused) {
                            // Blink the time display
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be used is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as after loading; no save follows here because the expand request
                // already asks the manager to save after expanding.
                final boolean audioIsCurrent = !(audioService == null ||
                                                        audioService.getPlaylist() != null &&
                                                        !audioService.getPlaylist().isSameList(playlist));

                final RepeatMode repeat = getRepeatMode();
                final ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio478373_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only an expansion error acts,
                // stopping the spinner.
                String statusText = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.STATE");
                // The state extra is parsed by name into AudioState.
                AudioState state = AudioState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title, the pause button and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On Stopped the title is cleared unless it is already null or the
                        // no_track text.
                        if (!(statusText == null ||
                                    statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time display to indicate pause
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows redraw after every state change so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only update an existing seek bar; the progress and the
                // elapsed label use the same units as the service's position.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is replaced by "" when the service is
                // stopped and a real title is already shown; for example a stopped service
                // announcing "Song" while "Other" is displayed blanks the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (!(audioService == null ||
                                            audioService.getState() != AudioState.Stopped ||
                                            statusText == null ||
                                            statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no action here; the state broadcasts that follow update the
                // UI.
                ;
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors replace the title with the error message.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone outcomes are received without any UI change.
            if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Saves the pending request like the storage step, then asks the user to open the system
     * write-settings screen for this package; the return is handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab"));
                        startActivityForResult(intent, SET_RINGTONE_ACTIVITY_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                                            listener,
                                            cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles yes and no, and the cancel listener handles back or an outside
        // tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has a phone
     * radio. Each failure shows a toast. Otherwise SetRingtoneService receives the item, the
     * list's folder and the type.
     */
    private void setAsRingtoneType(final int trackIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage is not ready for writing, nothing more to do.
            Toast.makeText(this,
                                getString(R.string.unable_to_set_no_external_storage,
                                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.stream.isLive()) {
                    Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                                getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                } else {
                    // Check if there is a radio. If not, setting a ringtone is impracticable.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and callers in this class only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        String typeText;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        typeText = getString(resId);
        return typeText;
    }

    /**
     * Assumes a radio when no TelephonyManager is available; PHONE_TYPE_NONE, reported by devices
     * without telephony, means no radio.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phone != null) {
            int phoneType = phone.getPhoneType();
            hasRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasRadio;
    }

    /**
     * Asks the playlist manager to load the saved list file; the result comes back through the
     * playlist receiver.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent intent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.LOAD",
                                            null,
                                            this,
                                            Audio478373_PlaylistManager.class);
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME",
                "Audio478373_playlist.json");
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the maximum age of a saved list.
     */
    private static final long ONE_DAY         = 24 * 60 * 60 * 1000L;

    private void savePlaylist() {
        Intent intent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.SAVE",
                                            null,
                                            this,
                                            Audio478373_PlaylistManager.class);
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME",
                "Audio478373_playlist.json");
        // The list is handed to the manager before the save request starts, so the manager saves
        // the current list.
        Audio478373_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478373.PlaylistManager.action.EXPAND",
                                            null,
                                            getApplicationContext(),
                                            Audio478373_PlaylistManager.class);
        // Template playlist carrying the current id, type and modes for the expander.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The template list carries only the folder, type, modes and class name; the manager fills
        // it from the resource arrays passed below.
        builder.cacheDir = "Audio478373/playlist_909000_702461_478373";
        builder.type = Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio478373_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio478373_track_files);
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio478373_track_titles);
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio478373_track_descriptions);
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio478373_track_types);
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME",
                "Audio478373_playlist.json");
        // Asks the manager to save after expanding, which is why the expanded receiver branch does
        // not save again.
        intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the service's
     * current track when it is playing the same list.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        // Keeps the service's place when it was playing the same list. For example, if the
        // service's list has index 3 and its item 3 is the service's current item, the loaded list
        // gets index 3; otherwise the service's current item is searched in the loaded list by
        // item and then by url. A service list that is a different playlist is left alone.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Called before the comparisons that follow.
                Playlist.prepareComparison();
                // Both callers set the playlist field to the loaded list first, so a service list
                // equal to it is handed over without remapping its index. If it is some other
                // list, it is replaced only when it is the same playlist as the loaded one.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameList(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list also takes the service's playback state before the handover.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then starts a cache
     * refresh and restores the saved scroll position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio478373);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheRefresh();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolling to the playlist position, if warranted.
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // An auto play is occurring only if the player is associated with
        // the current list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioIsCurrent = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                                        (audioService.isPaused() && !audioIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean audioIsCurrent = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                                        (audioService.isPaused() && !audioIsCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the list's current index first, then reads the item through the adapter; without an
     * adapter item or a bound service nothing is played.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The service receives this list and a play request for the index; autoplay is
                // turned off before the request is sent.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clear the song title so that the new playlist's song title is shown.
                trackTitleView = null;

                // If the service is not bound yet, binding with the same intent lets the
                // connection callback refresh the UI; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Now that we know the service is bound, update the UI
            // with the current playback state.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioState.Paused) {
                    // Blink the time display
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds the same list its copy replaces ours so the two share
            // state; an empty service gets our list; a service playing a different non-empty list
            // is left as it is. Any pending auto play runs afterwards.
            if (playlist != null && audioService != null) {
                final Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameList(pl)) {
                        // The service contains the playlist.
                        // Use the service's copy of the playlist rather than ours.
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                } else {
                    // Service has no playlist.
                    // Set it to ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache data file is opened and merged with this screen's cache file before the
            // first refresh runs.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.requestMerge("Audio478373_cache.dat");
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect leaves the cacheService field set; only the flags are cleared.
            cacheObserver = null;
        }
    };

    /**
     * Refresh the seek bar, times, title and play controls from the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this list the bar is enabled. With a prepared track the
            // maximum is the duration, and the title is taken from the service when no real title
            // is shown yet.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int seekMax = audioService.getDuration();
                    // The duration becomes the seek bar maximum, so progress values use the same
                    // units as getPosition.
                    seekBar.setMax(seekMax);
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    // A position of -1 is shown as 0 and "0:00"; the same holds for a duration of
                    // -1 on the total-time label.
                    int seekPos = audioService.getPosition();
                    String time;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        time = TimeFormatter.format(seekPos);
                    } else {
                        seekPos = 0;
                        seekBar.setProgress(seekPos);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    seekPos = audioService.getDuration();
                    time = (seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00";
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress polling, which stops itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh; user drags seek only while the
                // service is on this list, but the elapsed label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Play or pause is shown from the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist.
                // Set the play status to not playing,
                // and zero out the time
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True whenever the service holds the same list as this activity, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean stillMatches =
                                (audioService != null) &&
                                                        (playlist != null) &&
                                                        playlist.isSameList(audioService.getPlaylist());
        return stillMatches;
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only while the service is playing this list; in every other case only
        // play is shown.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, when a list
     * exists, its playback state name and current index, all in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With no refresh menu item yet, the request is kept in progressPending and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            pending = true;
        }

        // Without a menu item yet, the animation is started
        // once the options menu is created.
        progressPending = pending;
    }

    /**
     * Removes the spinner view and clears any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Leaves the time label visible so stopping never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause are cached once found because they are toggled often; the other buttons are
     * looked up when needed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
}
