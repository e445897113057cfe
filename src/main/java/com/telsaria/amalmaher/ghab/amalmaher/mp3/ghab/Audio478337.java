/*
 * Runs one playlist screen: it builds the playlist from resource arrays or loads it through
 * Audio478337_PlaylistManager, shows it in a RecyclerView, and turns button, menu and row actions
 * into intents started on a bound AudioService. A bound AudioCacheService and a background
 * PlaylistCacheSyncTask keep each row's download and play status in line with the files on storage
 * and with the player's state. Local broadcasts from the audio service and the playlist manager
 * update the title, times, seek bar and list. Bindings and receivers are made in onStart and
 * undone in onStop, and most service uses are guarded against null because a connection may not
 * have arrived yet. Long-press actions cover a track info dialog, sharing, setting a ringtone,
 * notification or alarm sound behind settings and storage permissions, and cache downloads, while
 * shuffle and repeat modes live in shared preferences and are read back whenever they are needed.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks. A row
 * selection arrives in onItemSelected and a row's context menu is built in
 * onCreateItemContextMenu; the chosen entry then comes back through onContextItemSelected with the
 * row position as its item id.
 */
public class Audio478337 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
    PlaylistAdapter.PlaylistContextListener
{
    private static boolean retainDefault = true;
    /**
     * Built once in the static block and shared by every instance; isParentReachable returns its
     * check of this activity against "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker;
    static {
        themeChecker = new AndromoActivity.ThemeChecker();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * -1 means the color setting has not been loaded yet. onCreate loads it through ColorSettings
     * only in that case, and both share actions pass it to ColorSettings.getLabel for their
     * fallback text.
     */
    int themeColorSetting = -1;
    /**
     * The list shown in the RecyclerView. It is replaced by the service's own object when
     * onServiceConnected finds both are the same list, and by the manager's list after a load or
     * expand broadcast, so other code must not keep its own reference to it.
     */
    private Playlist playlist;
    private Playlist.PlaylistFile playlistLoader;
    /**
     * Starts as STREAM and is read again from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * cacheBound holds the result of the cache bindService call, so onStop only unbinds a binding
     * that was made. playlistExpandable chooses between the manager load path and the built-in
     * list. needRefreshAction keeps or removes the refresh item when the options menu is built.
     */
    private boolean cacheBound, playlistExpandable, needRefreshAction;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    private Toast toast = null;
    private ImageButton playButton, pauseButton;
    /**
     * Carries a sound request through dialogs and system screens: the code is 1 for ringtone, 2
     * for notification and 3 for alarm sound, the index is the playlist row, and -1 in both means
     * nothing is pending. Every path that ends a request resets both.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Colors for the control icons and text. Both are set by applyThemeColors, which onCreate
     * calls; tintColor is derived from primaryColor and paints the shuffle and repeat indicators
     * when those modes are off.
     */
    private int primaryColor = -536870913, tintColor = -536870913;
    private MenuItem refreshMenuItem;
    /**
     * refreshProgressActive records that a spinner was asked for before the refresh menu item
     * existed, so onCreateOptionsMenu can show it later. serviceBound and serviceBinding stop
     * onStart and playTrack from binding the audio service a second time while a binding is made
     * or on its way.
     */
    private boolean refreshProgressActive, serviceBound = false, serviceBinding = false;
    /**
     * All start enabled; each flag decides both whether onCreateItemContextMenu adds its entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true, shareActionVisible = true;
    private View trackInfoView;
    private TextView totalTimeView, currentTimeView, trackTitleView;
    private android.widget.SeekBar progressBar;
    /**
     * titleBlinkOn is flipped on each titleBlinker tick to hide or show the elapsed time.
     * retainedOnConfigChange is set when the non-configuration instance is retained and cleared in
     * onPause.
     */
    private boolean titleBlinkOn = false, retainedOnConfigChange;
    /**
     * Created during construction, so posted work runs on the thread that created the activity,
     * the main thread; the track info paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * displayRotation is taken from the default display in onCreate. autoPlayTrack is the row
     * index from the launching intent's AutoPlayTrack extra, or -1 when there is none; refreshList
     * or onServiceConnected uses it up, whichever sees both the service and the list first.
     */
    private int displayRotation = -1, autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the service and the list are both ready; it is cleared
     * together with autoPlayTrack.
     */
    private boolean autoPlayPending;

    @Override
    protected void onToolbarSwatchReady(int hdrBg, int hdrText) {
        if(hdrBg != -1) {
            toolbarColor = hdrBg;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if(audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(hdrText);
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other value
     * throws, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    /**
     * Builds the share text for one item. With a title, the artist, album and year that are
     * present follow in brackets separated by commas, and a link is appended after a space; for
     * example title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a
     * title only the URL is used. The result, even for a null item, is the listening_to format
     * applied to that text.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        boolean hasArtist = false, hasAlbum = false, hasYear = false;
        if(item != null) {
            if((item.title != null) && (item.title.length() > 0)) {
                msg = item.title;
                if(item.artist != null && item.artist.length() > 0) {
                    hasArtist = true;
                }
                if(item.album != null && item.album.length() > 0) {
                    hasAlbum = true;
                }
                if(item.year != null && item.year.length() > 0) {
                    hasYear = true;
                }
                if(hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if(hasArtist) {
                        msg += item.artist;
                        if(hasAlbum) {
                            msg += ", " + item.album;
                        }
                        if(hasYear) {
                            msg += ", " + item.year;
                        }
                    }
                    else if(hasAlbum) {
                        msg += item.album;
                        if(hasYear) {
                            msg += ", " + item.year;
                        }
                    }
                    else if(hasYear) {
                        msg += item.year;
                    }
                    msg += ")";
                }
                // The link is appended only in the titled branch; an untitled item already uses
                // its URL as the whole text.
                if(item.hasLink()) {
                    if(msg.length() > 0) {
                        msg += " ";	// Don't want to add a space at the beginning if we don't
                                    // have to.
                    }
                    msg += item.url;
                }
            }
            else if(item.url != null && item.url.length() > 0) {
                msg = item.url;
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Records the request first so the result callbacks can recover it. When write storage
     * permission is already granted the sound is set at once and the pending values cleared;
     * otherwise a rationale dialog or a direct system request follows, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        final String requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, requestPermission) ==
          PackageManager.PERMISSION_GRANTED) {
            switch(requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:	// This is an unknown request type
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            // The rationale path asks with pendingRequestCode, which still holds requestCode
            // unless another request replaced it while the dialog was open; a negative answer or a
            // cancel drops the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
              requestPermission)) {
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio478337.this,
                                  new String[] { requestPermission }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {	// No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[] { requestPermission },
                  requestCode);
            }
        }
    }
    /**
     * Starts the playlist manager with a LOAD action for the stored JSON file and passes the max
     * age on as is; callers use 0 when track info state must be restored and one day otherwise.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliSec) {
        Intent load = new Intent(
          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.action.LOAD", null,
          this, Audio478337_PlaylistManager.class);
        load.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME",
          "Audio478337_playlist.json");
        load.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAgeMilliSec);
        startService(load);
    }
    /**
     * Used when the app may not change system settings. After a yes, the system write-settings
     * screen for this package opens with request code 50, and onActivityResult moves on to the
     * storage permission step if the user allowed it; a no or a cancel clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Fills the track info fields from the item and its stream info.
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast = "";
        // TrackInfo.empty() is compared by identity, so only null or that shared empty instance
        // takes the title-only branch.
        if(info != null && info != TrackInfo.empty()) {
            final String newLine = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                // For a stream reporting a song, the title becomes the item title, a blank line
                // and then the song; for example "Radio" and "Tune" give "Radio", an empty line,
                // then "Tune".
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Builds the stream statistics block line by line: online or offline from a nonzero
            // status, then current and unique listeners, peak, maximum and bitrate, each on its
            // own line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // any info filled through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows the track info dialog.
    void showTrackInfo(AudioItem item, TrackInfo info) {
        // Clearing the task and pending item at once means a later save of instance state no
        // longer records a fetch in progress. The dialog work is posted: progress dialog 3 is
        // removed, the fields are filled, the scroll is reset to the top and dialog 2 is shown.
        currentTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // Sets the shuffle mode.
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The local list is reordered first. The service's list then gets the same mode but is
        // shuffled only when isSameOrder says it does not already match the local order, which
        // skips a second shuffle when it does.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differs = true;
                if(playlist != null) {
                    differs = !servicePlaylist.isSameOrder(playlist);
                }
                if(differs) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back; commit
        // writes synchronously, so the next read already sees it.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null so the change is silent; the indicator button passes a
        // message to toast.
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Sets the repeat mode.
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Repeat mode reaches the service through its setRepeatMode rather than by writing its
        // list; the local list field is set too, and the name is stored under REPEAT_MODE for
        // getRepeatMode.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // A utility method to simplify showing confirmation dialogs.
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
        // Yes and no share one listener that tells them apart by the which value; the cancel
        // listener covers back presses and other cancels, which never reach the click listener.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service plays
     * this screen's list, play in every other case. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean serviceAudio = false;
        if(playing && isPlayingThisPlaylist()) {
            serviceAudio = true;
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(serviceAudio) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(serviceAudio) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the cached file for the given name exists.
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
          new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null value is never new; any other value is new unless it equals lastHtml. onPrepareDialog
     * starts a live stream fetch only when this returns true and otherwise shows empty track info.
     */
    private boolean isNewHtml(String content) {
        boolean isNew = false;
        if(content != null && !content.equals(lastHtml)) {
            isNew = true;
        }
        return isNew;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    // Shows a toast when we have a message that should be short-lived.
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is cached after the first successful lookup; before the controls exist the call
     * does nothing.
     */
    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Applies the toolbar text color to the music controls.
    private void applyThemeColors(int hdrText) {
        // With -1 the text color comes from the toolbar theme, and if that theme attribute is not
        // set primaryColor keeps its prior value. The tint is derived from the theme and
        // primaryColor, or equals primaryColor without a theme. Play, pause, previous, next, the
        // title and both times get primaryColor; the shuffle and repeat indicators get the tint,
        // which updateShuffleIcon and updateRepeatIcon may replace later.
        if(hdrText == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                hdrText = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
                primaryColor = hdrText;
            }
        }
        else {
            primaryColor = hdrText;
        }
        tintColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if(img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if(img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in this order, each failure ending in a long toast: external storage mounted, a
     * playlist, an item at a valid index, not a live stream, and, for TYPE_RINGTONE alone, a
     * phone. Then SetRingtoneService is started with the item, the playlist folder and the type;
     * it reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int pos, int type) {
        boolean externalStorage = false;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            externalStorage = true;
        }
        if(externalStorage) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if(item != null) {
                    if(item.stream.isLive()) {
                        Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream,
                          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds do not need telephony; only the ringtone
                        // does, and hasTelephony counts a missing TelephonyManager as having a
                        // phone.
                        if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.AUDIO_ITEM",
                              item);
                            intent.putExtra(
                              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.AUDIO_FOLDER",
                              playlist.folder);
                            intent.putExtra(
                              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.RINGTONE_TYPE",
                              type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed time.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Plays the given track.
    private void playTrack(int index) {
        // The current index is set before the row is looked up, so it sticks even when no item is
        // found. recyclerView is used without a check and must already be set up by onCreate.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }
        if(item == null) {
            return;
        }
        // The service takes this list, with startIndex 0 and auto-play off, and receives a play
        // action carrying the chosen TRACK_INDEX. If not yet bound, the same intent is used to
        // bind and onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
        // Clearing trackTitleView forces a fresh lookup on the next title change.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final String intentName = audioService.getPlayAction();
            Intent intent = new Intent(intentName, null, this, audioService.getClass());
            intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateServiceState();
            }
        }
    }

    //
    // Handles selecting a track in the list
    //
    @Override
    public final void onItemSelected(int index) {
        // Negative positions are ignored before playTrack sees them.
        if(index < 0) {
            return;
        }
        playTrack(index);
    }
    //
    // Handles displaying context menus
    //
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id is the row position, which onContextItemSelected reads
        // back. Nothing is added for an invalid position, and the ringtone entry also needs a
        // phone.
        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    final int order = Menu.NONE;
                    menu.add(6, position, order,
                      R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneMenuEnabled) {
                    if(hasTelephony()) {
                        menu.add(1, position, Menu.NONE,
                          R.string.audio_context_menu_ringtone);
                    }
                }
                if(notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE,
                      R.string.audio_context_menu_notification_sound);
                }
                if(alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE,
                      R.string.audio_context_menu_alarm_sound);
                }
                if(shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE,
                      R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final int title = R.string.Audio478337_activity_title;
        String ret = getString(title);
        return ret;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String ret = "Audio";
        return ret;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the service this list and asks it to start at the list's current index, or 0
        // with no list, with PLAYER_TYPE 0. Pause and stop just send the service's actions. Next
        // and previous go to the service only while it plays this list; otherwise they move the
        // local cursor and redraw the rows. Play, pause and stop do nothing before the service
        // connects.
        if(v != null) {
            Intent intent;
            final int vid = v.getId();
            if(vid == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final String intentName = audioService.getPlayAction();
                    final Class<?> cls = audioService.getClass();
                    intent = new Intent(intentName, null, this, cls);
                    int index = 0;
                    if(playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TRACK_INDEX", index);
                    final String key = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYER_TYPE";
                    intent.putExtra(key, 0);
                    startService(intent);
                }
            }
            else if(vid == R.id.pause) {
                if(audioService != null) {
                    final String intentName = audioService.getPauseAction();
                    final Class<?> cls = audioService.getClass();
                    intent = new Intent(intentName, null, this, cls);
                    startService(intent);
                }
            }
            else if(vid == R.id.stop) {
                if(audioService != null) {
                    final String intentName = audioService.getStopAction();
                    final Class<?> cls = audioService.getClass();
                    intent = new Intent(intentName, null, this, cls);
                    startService(intent);
                }
            }
            else if(vid == R.id.next) {
                // isPlayingThisPlaylist is true only with a non-null audioService, which is why
                // the service is used here without its own check.
                if(isPlayingThisPlaylist()) {
                    final String intentName = audioService.getNextAction();
                    final Class<?> cls = audioService.getClass();
                    intent = new Intent(intentName, null, this, cls);
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        // Moving the cursor does not start playback; the redraw lets the rows show
                        // the new current track.
                        playlist.moveToNext(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(vid == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    final String intentName = audioService.getPrevAction();
                    final Class<?> cls = audioService.getClass();
                    intent = new Intent(intentName, null, this, cls);
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(vid == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The indicator flips between SEQUENTIAL and SHUFFLE, with any mode other than
                // SEQUENTIAL counting as on.
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(vid == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example two
                // taps from OFF end on ALL_TRACKS. Each step toasts the new mode.
                switch(mode) {
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, so -1 marks an item that did not come from a row and
        // goes to the base class. The group id picks the action; any group not listed here also
        // goes to the base class, and every listed group returns true even when its checks fail.
        final int menuId = item.getItemId();
        if(menuId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent, loadIntent;
        PendingIntent pendingIntent;
        PendingIntent cacheIntent;
        switch(item.getGroupId()) {
            case 6:	// Track info
                if(playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(menuId);
                    if(trackInfoItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for that dialog reads it to start the fetch.
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if(ringtoneMenuEnabled) {
                    // Setting a sound needs both write-settings and storage permission. With
                    // settings already writable the storage step runs now; otherwise the settings
                    // screen comes first and onActivityResult carries the same code and row on.
                    if(canWriteSettings()) {
                        requestStoragePermission(1, menuId);
                    }
                    else {
                        requestSettingsPermission(1, menuId);
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(2, menuId);
                    }
                    else {
                        requestSettingsPermission(2, menuId);
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(3, menuId);
                    }
                    else {
                        requestSettingsPermission(3, menuId);
                    }
                }
                break;
            case 4:
                if(shareMenuEnabled) {
                    // errResId stays 0 only when shareIntent gets built, so the toast branch
                    // always has a real message.
                    int errResId = 0;
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem shareItem = playlist.getItem(menuId);
                        if(shareItem != null) {
                            String msg = describeTrack(shareItem);
                            // When the description is empty the text falls back to the
                            // listening_to format applied to the color setting's label.
                            if(msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                  ColorSettings.getLabel(this, themeColorSetting));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            errResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errResId = R.string.error_no_playlist;
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                if(playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuId);
                    // Download and play: only downloadable items that are not live streams
                    // qualify. A play intent for AudioService is prepared with the row index,
                    // PLAYER_TYPE 0, the list's class name as its id, the manager's action prefix,
                    // the title when present, and a pending intent that reloads the playlist JSON;
                    // the whole intent is handed to the cache service as the autoplay intent of
                    // the download.
                    if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.stream.isLive()) {
                        // A fresh request code from PendingIdGenerator, and another for the load
                        // intent below, keeps these PendingIntents from matching earlier ones with
                        // equal intents, which PendingIntent.getService would otherwise return
                        // with their old extras instead of creating new ones.
                        int reqCode = PendingIdGenerator.next();
                        Playlist cacheList = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent(
                          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.audio.action.PLAY", null, this,
                          AudioService.class);
                        playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TRACK_INDEX",
                          menuId);
                        final String playerKey = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYER_TYPE";
                        playIntent.putExtra(playerKey, 0);
                        if(cacheList != null) {
                            playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYLIST_ID",
                              cacheList.className);
                        }
                        final String managerPrefix = Audio478337_PlaylistManager.getActionPrefix();
                        final String extra =
                          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYLIST_MANAGER_PREFIX";
                        playIntent.putExtra(extra, managerPrefix);
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TITLE",
                              title);
                        }
                        loadIntent = Audio478337_PlaylistManager.createLoadIntent(this,
                          "Audio478337_playlist.json");
                        pendingIntent = PendingIntent.getService(this,
                          PendingIdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra(
                          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYLIST_LOAD_INTENT",
                          pendingIntent);
                        cacheIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        // With a bound cache service the download is queued directly; before it
                        // binds, the same request goes to AudioCacheService as a DOWNLOAD action
                        // with the URL, autoplay true and the pending intent.
                        if(cacheIntent != null) {
                            if(cacheService != null) {
                                cacheService.enqueueDownload(cacheItem.url, false, true, cacheIntent);
                            }
                            else {
                                intent = new Intent(
                                  "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DOWNLOAD",
                                  null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI",
                                  cacheItem.url);
                                intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY",
                                  true);
                                intent.putExtra(
                                  "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY_INTENT",
                                  cacheIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: the same checks as the case above, but no play intent and
                // autoplay false.
                if(playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuId);
                    if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.stream.isLive()) {
                        if(cacheService != null) {
                            cacheService.download(cacheItem.url);
                        }
                        else {
                            final String action =
                              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DOWNLOAD";
                            final Context context = getApplicationContext();
                            final Class<?> cls = AudioCacheService.class;
                            intent = new Intent(action, null, context, cls);
                            intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI",
                              cacheItem.url);
                            intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.AUTOPLAY",
                              false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if(playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(menuId);
                    if(cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.url);
                    }
                }
                break;
            // Both entries simply play the row.
            case 14:
            case 15:
                playTrack(menuId);
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the row is its
                // current track; for any other row the choice does nothing.
                if(audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                    if(isSamePlaylist && playlist.isCurrent(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        Class<?> cls = audioService.getClass();
                        intent = new Intent(action, null, this, cls);
                        startService(intent);
                    }
                }
                break;
            case 17:
                if(audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                    if(isSamePlaylist && playlist.isCurrent(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        Class<?> cls = audioService.getClass();
                        intent = new Intent(action, null, this, cls);
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart from the beginning: for the current track of this list the player seeks
                // to 0 and the stored progress for its URL is reset; for any other row only the
                // stored progress is reset, which needs the cache service. The rows are redrawn
                // when anything changed.
                if(audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean refresh = false;
                    if(isSamePlaylist && playlist.isCurrent(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            String url = playlist.getUrl(menuId);
                            cacheService.setProgress(url, 0);
                        }
                        refresh = true;
                    }
                    else {
                        if(cacheService != null) {
                            String url = playlist.getUrl(menuId);
                            cacheService.setProgress(url, 0);
                            refresh = true;
                        }
                    }
                    if(refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deleting goes to the bound cache service, or as a DELETE action intent with the
                // URL when it has not bound yet.
                if(playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuId);
                    if(cacheItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteCache(cacheItem.url);
                        }
                        else {
                            intent = new Intent(
                              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.FROM_URI",
                              cacheItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Creates the activity.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart go through this local broadcast manager, so it must
        // exist before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio478337_activity_title);
        // The controls bar is a stub replaced by the music_controls layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the ids it declares instead of taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedContainer = viewStub.inflate();
            if(inflatedContainer == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired to onClick; a control missing from the layout is skipped.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imgBtn = (ImageButton)findViewById(R.id.prev);
        if(imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton)findViewById(R.id.next);
        if(imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        // The list is required: it is used without null checks here, in playTrack, in
        // updateServiceState and in the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        /* use a linear layout manager */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeColorSetting == -1) {
            themeColorSetting = ColorSettings.load(this);
        }
        // Restores the keys written by onSaveInstanceState; missing keys give false, null or 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch still in progress, sets restoringTrackInfo.
            // That makes the playlist load below use a max age of 0.
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
              savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is put back on the title at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A launcher can ask for a row to start playing through the AutoPlayTrack extra; -1 means
        // no request.
        Intent intent = getIntent();
        if(intent != null) {
            final String trackIndexKey = "AutoPlayTrack";
            autoPlayTrack = intent.getIntExtra(trackIndexKey, -1);
        }
        autoPlayPending = false;
        // When no load is running, an expandable list is loaded by the manager, with
        // needRefreshAction enabling the refresh item, and the list arrives later by broadcast;
        // otherwise the fixed list is built here from the files, titles, descriptions and types
        // arrays and shown at once.
        if(!Audio478337_PlaylistManager.isLoading(this)) {
            final int typesId = R.array.Audio478337_track_types;
            final int filesId = R.array.Audio478337_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
            if(playlistExpandable) {
                needRefreshAction = true;
                long ageMilliSec;
                if(showingTrackInfo || restoringTrackInfo) {
                    ageMilliSec = 0;
                }
                else {
                    // One day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                    ageMilliSec = 24 * 60 * 60 * 1000;
                }
                requestPlaylistLoad(ageMilliSec);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheDir = "Audio478337/playlist_909000_702461_478337";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                  R.array.Audio478337_track_files, R.array.Audio478337_track_titles,
                  R.array.Audio478337_track_descriptions, R.array.Audio478337_track_types);
                trackBuilder.type = Playlist.Type.AUTOMATIC;
                // The built list takes the stored shuffle and repeat modes and this class name,
                // which the download-and-play action later sends as the playlist id.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // A load is already running, so no new one starts. On a fresh start the expandable
            // flag is worked out again, while after recreation it comes from the saved state; if
            // the manager is expanding, the refresh spinner is shown or queued.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio478337_track_types,
                  R.array.Audio478337_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio478337_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
          getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // Colors are resolved from the toolbar theme here; onToolbarSwatchReady may later apply
        // header colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog
        // to fill; OK or cancel clear showingTrackInfo so it is not restored. Dialog 3 is the
        // indeterminate progress shown while info loads; cancelling it cancels the running task
        // only if one is set. Other ids are left to the base class.
        Dialog dialog = null;
        switch(id) {
            case 2:	// Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                  setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:	// Getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.
                  OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Activity version handles everything else.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // handled stays false and is passed to the base class's three-argument overload, which
        // decides the return value.
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When it is kept, share is pinned to the action bar with its icon.
        if(!shareActionVisible) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        // The refresh item is kept only when needRefreshAction is set; its reference is stored so
        // the spinner can be put on it, and a spinner requested before the menu existed is shown
        // now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch and drops the service reference; unbinding is done in
        // onStop.
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also gets the item; the shuffle cases leave it
        // false, so they reach the base class as well.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                // The list position and playback state are saved before the manager rebuilds the
                // list.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items are handled only with a list; without one they go on to the base
                // class.
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String msg = "";
                // Share prefers what the service is playing once it is prepared: its now-playing
                // text unless empty or equal to the no_track text, plus the current item's link.
                // Otherwise the local current track is described, and when both give nothing the
                // color label fallback is used.
                if(audioService != null && audioService.isPrepared()) {
                    final String nullTrackTitle = getString(R.string.no_track);
                    boolean validTitle = false;
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0) {
                        if(!trackTitle.equals(nullTrackTitle)) {
                            validTitle = true;
                        }
                    }
                    if(validTitle) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null) {
                        if(audioItem.hasLink()) {
                            if(msg.length() > 0) {
                                msg += " ";
                            }
                            msg += audioItem.url;
                        }
                    }
                }
                else if(playlist != null) {
                    final int curTrack = playlist.getCurrentIndex();
                    if(curTrack != -1) {
                        msg = describeTrack(playlist.getCurrentItem());
                    }
                }
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                      ColorSettings.getLabel(this, themeColorSetting));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop from the menu counts as handled even when the service has not connected.
                if(audioService != null) {
                    final String intentName = audioService.getStopAction();
                    final Class<?> cls = audioService.getClass();
                    Intent intent = new Intent(intentName, null, this, cls);
                    startService(intent);
                }
                handled = true;
                break;
        }
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the list position for the next refreshList scroll, together
        // with the playback state, in the activity's own preferences.
        super.onPause();
        savePlaybackState();
        retainedOnConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section (artist, album, year, statistics, description) shows its
        // heading, divider and text only when its value is non-empty and hides all three
        // otherwise; the title falls back to track_has_no_title.
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        final String altTip = getString(R.string.track_has_no_title);
                        tv.setText(altTip);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the text,
                        // restoring the saved offset.
                        final ScrollView scroll =
                          (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            // For dialog 3 the fetch depends on the item: live streams use TrackInfoLoadTask when
            // the URL is new and empty info otherwise, and other items read their tags. Every task
            // started is stored in currentTask so the dialog's cancel and onDestroy can stop it.
            AudioItem item = pendingItem;
            if(item != null) {
                if(item.stream.isLive()) {
                    if(isNewHtml(item.url)) {
                        TrackInfoLoadTask task = new TrackInfoLoadTask(new Audio478337_TrackInfoListener(this, item));
                        currentTask = task;
                        task.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {	// Not a live stream
                    Audio478337_TagsListener metaListener = new Audio478337_TagsListener(this, item);
                    // Asset items are read through a file descriptor. Other items are loaded by
                    // URL in a UrlInfoLoadTask.
                    if(item.isAsset()) {
                        AssetInfoLoadTask task = new AssetInfoLoadTask(metaListener);
                        currentTask = task;
                        try {
                            String filePath = item.url;
                            final String folder = playlist.folder;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "audio" and URL "a.mp3" open "audio/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(fd);
                        }
                        catch(IOException ex) {
                            // If the asset cannot be opened, the title-only info is shown
                            // through a post. The progress dialog is still being prepared here.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Audio478337_TitleOnlyInfo(this, item));
                            }
                        }
                    }
                    else {
                        UrlInfoLoadTask task = new UrlInfoLoadTask(metaListener);
                        currentTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else {
                // With no pending item, for example after a restore with nothing being fetched,
                // the progress dialog is dismissed with a toast.
                if(handler != null) {
                    handler.post(new Audio478337_TrackInfoUnavailable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode, with SEQUENTIAL meaning off,
        // and the one matching the repeat mode, with OFF for anything other than ONE_TRACK and
        // ALL_TRACKS.
        int checkedId = -1;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(checkedId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(checkedId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
        // Codes 1 to 3 match requestStoragePermission; on a grant the sound is set for
        // pendingTrackIndex. The pending values are cleared after any result, including denials
        // and unknown codes passed to the base class.
        switch(requestCode) {
            case 1:
                // If request is cancelled, the result arrays are
                // empty.
                if(grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are
                // empty.
                if(grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are
                // empty.
                if(grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:	// This is an unknown request type
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return: EXPANDED status triggers a new expand,
        // SAVED a load with a one-day max age, and any other status does nothing beyond the ad
        // reset, which is also limited to expandable lists.
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio478337_PlaylistManager.getStoredStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending item means a fetch was in progress, and onCreate then reloads the list with
        // max age 0.
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The audio service is bound with a START action and PLAYER_TYPE 0 unless a binding is
        // made or pending; serviceBinding stays true until onStop resets it.
        playerMode = PodcastPreferences.getPlayerMode(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final String action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            final String key = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYER_TYPE";
            intent.putExtra(key, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; cacheBound records whether the bind call
        // succeeded so onStop unbinds only then.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only while null; onStop unregisters and nulls
        // it, so one registration exists per start.
        if(audioServiceReceiver == null) {
            String action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
            action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            String action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            String action =
              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);
            action =
              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action =
              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action =
              "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The UI is synced with whatever service reference is already held; onServiceConnected
        // syncs it again when the new binding arrives.
        updateServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving. Then the cache sync
        // task is cancelled, both services unbound, all three receivers unregistered, cached views
        // dropped and the refresh spinner cleared, mirroring onStart.
        if(playlistExpandable) {
            if(!Audio478337_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if(playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Updates the UI from the audio service state.
    private void updateServiceState() {
        // The seek bar is looked up afresh each time. It is live only while the service plays this
        // list; then its max is the duration, a position of -1 shows as 0 and 0:00, and the title
        // is taken from the service when no title view is cached or the status is missing or
        // no_track.
        progressBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if(progressBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    if(trackTitleView == null ||
                      statusText == null ||
                      statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = null;
                    final int curPos = audioService.getPosition();
                    if(curPos != -1) {
                        progressBar.setProgress(curPos);
                        timeText = TimeFormatter.format(curPos);
                    }
                    else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    final int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    // Starts the once-a-second progressUpdater chain while playing; it reposts
                    // itself until playback stops.
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service still plays this list; the elapsed time follows the thumb
                // either way.
                progressBar.setOnSeekBarChangeListener(
                  new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress,
                      boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Not playing this list: the bar is disabled, both times go to 0:00, the title
                // shows no_track, the play button and a steady elapsed time are shown, and the
                // rows are redrawn.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                final String text = getString(R.string.no_track);
                setTrackTitle(text);
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private void startTitleBlink() {
        if(titleBlinker != null) {
            titleBlinker.start();
        }
    }
    private void stopTitleBlink() {
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Puts the bar and the elapsed time back to zero, looking the bar up again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if(progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Creates a service connection for the audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the result may be
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Update the UI from the service state.
            updateServiceState();
            // Restore title blinking if we are in the paused state.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
              AudioService.AudioState.Paused) {
                startTitleBlink();
            }
            // When the service already holds the same list, non-empty, this screen adopts the
            // service's object so both share one list and its current index; when the service has
            // none or an empty one it takes this screen's list. A different list in the service is
            // left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                          (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack wins over a pending start at track 0, and both are
                // cleared once used. This runs only when a list exists; when the list comes later,
                // refreshList plays the request.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    // Creates a service connection for the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Opens the shared audio_cache.dat, asks for this screen's own cache data to be merged
            // in, then starts the sync task, which needs both the list and this service.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.requestMerge("Audio478337_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    // Toggles the visibility of the current time while paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed time between visible and invisible; stopTitleBlink
            // leaves it visible.
            if(currentTimeView != null) {
                if(titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    // Updates the seek bar and current time while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through the bar's postDelayed and reposts itself every 1000
            // ms while the service is playing. The chain ends when playback stops or onStop drops
            // the bar; updateServiceState starts it again.
            if(audioService != null) {
                if(progressBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // This receiver gets intents from the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // This receiver gets intents from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's list, so playback
            // of another list never changes these controls.
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.STATE_CHANGED".equals(action)) {
                final String stateKey = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.STATE";
                final String stateName = intent.getStringExtra(stateKey);
                // The state arrives as an enum name in the STATE extra. Playing refreshes the
                // whole UI and stops blinking; Paused shows play and blinks the time; Preparing
                // shows the new title and pause with zeroed progress; Stopped zeroes the progress
                // and blanks a real title.
                AudioService.AudioState state =
                  AudioService.AudioState.valueOf(stateName);
                switch(state) {
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if(statusText != null &&
                          !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // When the state changes, we need to update the entire view, since we may
                // now be playing an item that is downloaded, streaming, etc.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar.
                if(progressBar != null) {
                    // The position comes in the SEEK_POSITION extra, defaulting to 0, and is shown
                    // both on the bar and as elapsed time.
                    int position = intent.getIntExtra(
                      "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String key = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.NOW_PLAYING_TEXT";
                String status = intent.getStringExtra(key);
                // Empty text means no track. While stopped, real text is replaced by an empty
                // title unless the title currently shows no_track, in which case the new text is
                // shown.
                if(status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else if(audioService != null) {
                    if(audioService.getState() == AudioService.AudioState.Stopped) {
                        if(statusText != null) {
                            final String noTrack = getString(R.string.no_track);
                            if(!statusText.equals(noTrack)) {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.ERROR".equals(action)) {
                final String errKey = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.ERROR_MESSAGE";
                // An error message replaces the title; a broadcast without one changes nothing.
                String errMsg = intent.getStringExtra(errKey);
                if(errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }
    // This receiver gets intents from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // This receiver gets intents from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current list with the
            // stored modes, sync it into the service and redraw; LOADED also saves it and
            // refreshes the player UI, and EXPANDED hides the spinner. NOT_LOADED falls back to
            // expanding from resources, and an ERROR with ERROR_EXPANDING hides the spinner.
            if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
                // Decided before the swap: true when the service holds no list or the same list as
                // this screen, false with no service. Only then is the service given the new list
                // again after syncServicePlaylist.
                boolean playingSameList = true;
                if(audioService == null) {
                    playingSameList = false;
                }
                else {
                    Playlist svcList = audioService.getPlaylist();
                    Playlist pList = playlist;
                    if(svcList != null && !svcList.isSameList(pList)) {
                        playingSameList = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curList = Audio478337_PlaylistManager.getCurrentPlaylist();
                if(curList != null) {
                    playlist = curList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if(playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceState();
                    if(audioService != null && isPlayingThisPlaylist() &&
                      audioService.getState() == AudioService.AudioState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
                expandPlaylist();
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
                boolean playingSameList = true;
                if(audioService == null) {
                    playingSameList = false;
                }
                else {
                    Playlist svcList = audioService.getPlaylist();
                    Playlist pList = playlist;
                    if(svcList != null && !svcList.isSameList(pList)) {
                        playingSameList = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curList = Audio478337_PlaylistManager.getCurrentPlaylist();
                if(curList != null) {
                    playlist = curList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if(playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
            }
            else if("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
                String key = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.STATUS";
                // The STATUS extra carries a PlaylistStatus name; only an expand error changes the
                // screen.
                String statusName = intent.getStringExtra(key);
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // Hands the given playlist to the audio service, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newList) {
        if(audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // prepareComparison is called before each isEqualTo check. The comparison is
                // against the playlist field, which both callers have already set to newList.
                Playlist.prepareComparison();
                if(!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated list is left untouched: the method returns
                    // before any state or list is handed over.
                    if(!servicePlaylist.isSameList(newList)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or its item is no longer the
                    // service's current item; then the current item is looked up in the new list,
                    // first as an item and then by URL, giving -1 if absent. Only a valid result
                    // moves newList's cursor.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 ||
                      !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if(trackItem != null) {
                            index = newList.indexOf(trackItem);
                            if(index == -1) {
                                index = newList.indexOf(trackItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state before it is handed over with startIndex
                // 0.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    private void showRefreshProgress() {
        // Sets the spinner action view when the refresh item exists; otherwise records the request
        // so onCreateOptionsMenu shows it once the item is built.
        boolean needProgress = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgress = false;
        }
        refreshProgressActive = needProgress;
    }
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressActive = false;
    }

    // Returns true if the audio service is playing the current playlist.
    private boolean isPlayingThisPlaylist() {
        boolean ret = false;
        // isSameList is asked about the service's list, which may be null. A true result also
        // guarantees a non-null audioService, which callers rely on.
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(playlist.isSameList(servicePlaylist)) {
                ret = true;
            }
        }
        return ret;
    }

    // Returns true if this app may change system settings.
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing settings, so the answer is true
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Returns true unless the device is known to have no phone.
    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Sets the track title text.
    private void setTrackTitle(String title) {
        // statusText is set first so saved state and the title checks see the new text even when
        // the view is missing.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    //
    // Asks the playlist manager to expand the playlist.
    //
    private void expandPlaylist() {
        String action = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.action.EXPAND";
        Class<?> mgrCls = Audio478337_PlaylistManager.class;
        Context ctx = getApplicationContext();
        Intent manageIntent = new Intent(action, null, ctx, mgrCls);
        // Before the request the manager's current list is replaced by one built without tracks,
        // carrying this screen's cache folder, modes and class name. The manager then gets the
        // resource array ids to expand from, the file to save to and SAVE_AFTER_EXPANDING true,
        // and the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheDir = "Audio478337/playlist_909000_702461_478337";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio478337_PlaylistManager.setCurrentPlaylist(builder.build());
        manageIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio478337_track_files);
        manageIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio478337_track_titles);
        manageIntent.putExtra(
          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio478337_track_descriptions);
        manageIntent.putExtra(
          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio478337_track_types);
        manageIntent.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME",
          "Audio478337_playlist.json");
        manageIntent.putExtra(
          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manageIntent);
        showRefreshProgress();
    }

    // Asks the playlist manager to save the current playlist.
    private void savePlaylist() {
        Intent save = new Intent(
          "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.Audio478337.PlaylistManager.action.SAVE", null,
          this, Audio478337_PlaylistManager.class);
        save.putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.FILENAME",
          "Audio478337_playlist.json");
        // The list is passed through a static setter, not in the intent, so it must be set before
        // the SAVE action starts the manager.
        Audio478337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    //
    // Updates the list adapter with the current playlist and handles
    // a pending auto-play request.
    //
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity passed three times, as context and
        // for both listener roles; later calls swap the list into the existing adapter.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audio478337));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list means the cache flags must be checked again.
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Scrolls to the row saved by savePlaybackState, 0 by default; getPreferences is this
            // activity's private file.
            int indexIn = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(indexIn);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different list;
        // anything playing, and a pause of this list, are left as they are. The request is used up
        // either way, and with no service yet both requests wait for onServiceConnected.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playingSameList = playlist.isSameList(audioService.getPlaylist());
                if(audioService.isStopped() ||
                  (audioService.isPaused() && !playingSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if(!autoPlayPending) {
                    return;
                }
                boolean playingSameList = playlist.isSameList(audioService.getPlaylist());
                if(audioService.isStopped() ||
                  (audioService.isPaused() && !playingSameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;
        // SHUFFLE paints the icon in primaryColor and SEQUENTIAL in tintColor, so an active mode
        // stands out.
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(img != null) {
            switch(mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().
                      getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    img.setImageDrawable(getResources().
                      getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        // OFF uses the repeat icon in tintColor, ONE_TRACK the repeat-one icon in primaryColor and
        // ALL_TRACKS the repeat icon in primaryColor; the setColorFilter after the switch decides
        // the final color.
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if(img != null) {
            switch(mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Returns the preference key/value store used by this class.
    private SharedPreferences getPrefs() {
        // A named file rather than getPreferences, so the modes are shared with any code that
        // opens the same name, while the list position stays in this activity's own preferences.
        return getSharedPreferences("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioActivity",
          Context.MODE_PRIVATE);
    }

    // Returns the repeat mode to use for the current playlist.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = Playlist.RepeatMode.OFF.name();
            // The stored name defaults to OFF; a stored value that is not a RepeatMode name makes
            // valueOf throw IllegalArgumentException. The list, service and OFF fallbacks apply
            // only when no preferences object is returned.
            name = prefs.getString("REPEAT_MODE", name);
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {	// Default to off.
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Returns the shuffle mode to use for the current playlist.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default name under
            // PLAYLIST_MODE.
            name = prefs.getString("PLAYLIST_MODE", name);
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {	// Default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    // Saves the list position and playback state for the current list.
    private void savePlaybackState() {
        int minVisibleItem;
        if(layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, along with
            // the list's playback state name and current index when there is a list. Nothing is
            // written without a layout manager.
            minVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(minVisibleItem == -1) {
                minVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", minVisibleItem);
                    if(playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int curTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", curTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Non-null exactly between registration in onStart and unregistration in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track info dialog state, package-private and shared with the dialog callbacks; all of it is
     * saved and restored so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, and it is saved
     * under GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when results arrive.
     */
    MetadataLoadTask currentTask;
    /**
     * volatile, so a write on one thread is seen by reads on another; isNewHtml compares against
     * it, and it is saved under LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onCreate uses it to reload the list
     * with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Held so a new run or onStop can cancel the previous task.
     */
    private PlaylistCacheSyncTask playlistSyncTask;

    // Runs the cache sync task once both the list and the cache service are there.
    private void startCacheSync() {
        if(playlist != null && cacheService != null) {
            // A previous run is cancelled before a new one starts, so its result is discarded and
            // its loop stops at the next item.
            if(playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
            }
            playlistSyncTask = new PlaylistCacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            playlistSyncTask.activity = this;
            playlistSyncTask.execute();
        }
    }

    // An AsyncTask that synchronizes the cache status of the playlist items with the
    // files in the cache and the state of the player.
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio478337 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and returns a Boolean saying whether any cache status
            // changed. flagged tracks whether the file was found on ready storage: it is cleared
            // when the file or the storage is gone and set when a DOWNLOADED file is present, and
            // a DOWNLOADED entry without its file drops to NONE.
            Playlist playlist = activity.playlist;
            boolean refreshList = false;
            if(playlist != null && activity.cacheService != null) {
                boolean storageReady = ConnectivityUtil.isStorageReady();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                // With a service, the loop also starts queued downloads when downloading is
                // allowed, marks stale PLAYING or STREAMING rows that are not the current track of
                // this list as STOPPED, and writes the current track's live state.
                if(activity.audioService != null) {
                    boolean playingThisList =
                      activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if(playingThisList) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When another list plays, the comparison item is AudioItem.empty(), and
                        // the stale-mark reset below applies to every row through the
                        // !playingThisList test.
                        serviceItem = AudioItem.empty();
                    }
                    int listSize = activity.playlist.size();
                    for(int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String targetId = playlistItem.url;
                            boolean targetIsCurrent = playlistItem.isSame(serviceItem);
                            if(activity.cacheService.isDownloaded(targetId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(targetId);
                                if(cacheItem.flagged) {
                                    if(!(storageReady && activity.cacheFileExists(cacheItem.key))) {
                                        activity.cacheService.setItemFlag(targetId, false);
                                        refreshList = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(storageReady && activity.cacheFileExists(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(targetId, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(targetId,
                                          CacheItem.CacheStatus.NONE);
                                    }
                                    refreshList = true;
                                }
                                CacheItem.CacheStatus curStatus = cacheItem.status;
                                if(downloadAllowed && curStatus == CacheItem.CacheStatus.QUEUED) {
                                    if(playlistItem.isDownloadable() &&
                                      !playlistItem.stream.isLive()) {
                                        activity.cacheService.download(playlistItem.url);
                                    }
                                }
                                else if(((curStatus == CacheItem.CacheStatus.PLAYING) ||
                                  (curStatus == CacheItem.CacheStatus.STREAMING)) &&
                                  (!playingThisList || !targetIsCurrent)) {
                                    activity.cacheService.setItemStatus(targetId,
                                      CacheItem.CacheStatus.STOPPED);
                                    refreshList = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state its status is left alone.
                            if(playingThisList && targetIsCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(targetId, newStatus);
                                refreshList = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag and file checks run; rows that need no
                    // change are skipped with continue, so they never set refreshList.
                    int listSize = activity.playlist.size();
                    for(int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String targetId = playlistItem.url;
                            if(activity.cacheService.isDownloaded(targetId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(targetId);
                                if(cacheItem.flagged) {
                                    if(storageReady && activity.cacheFileExists(cacheItem.key)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(targetId, false);
                                }
                                else {
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReady && activity.cacheFileExists(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(targetId, true);
                                    }
                                    else {
                                        activity.cacheService.
                                          setItemStatus(targetId, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        // Refreshes the list if the cache status of any item changed.
        @Override
        protected final void onPostExecute(final Object refreshList) {
            // Runs on the main thread; a cancelled task never redraws, and the cast matches the
            // Boolean returned by doInBackground.
            if(!isCancelled()) {
                if(((Boolean)refreshList).booleanValue()) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
