/*
 * Plays tracks from Audio478337 and Audio478373 by pressing their own rows and buttons. It then
 * checks AudioService's state, the most recent ShadowMediaPlayer, the controls' visibility and
 * text, and the ordered STATE broadcasts. setUp maps every asset descriptor to one 65-second
 * source and records each player as it is created. It also collects the STATE extra of every state
 * broadcast. Each helper that acts on a screen ends with deliverStartedServices, so service
 * intents have run before anything is asserted.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback from both screens through AudioService, driven by the screens' own controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * These action and extra names must match what AudioService broadcasts, or the states list
     * stays empty.
     */
    private static final String STATE_CHANGED =
            "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.broadcast.STATE_CHANGED";
    private static final String STATE = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.STATE";
    /** The host's media player takes every asset track (an AssetFileDescriptor) as this source. */
    private static final DataSource ASSET = DataSource.toDataSource("asset");

    /**
     * JUnit builds a new instance for each test, so each test gets a new Host and a freshly reset
     * LocalBroadcastManager.
     */
    private final Host host = new Host();
    /**
     * STATE values in the order they arrive, so a test can assert the exact sequence.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Players in creation order: the last one is the one currently in use, and its count shows
     * whether a new player was made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric keys a descriptor by its object, new at each openFd: key them all as ASSET.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        // A duration of 65000 ms is what time_total shows as "1:05". A preparation delay of 0
        // makes prepareAsync complete at once.
        ShadowMediaPlayer.addMediaInfo(ASSET, new MediaInfo(65000, 0)); // 1:05, prepared at once
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        IntentFilter filter = new IntentFilter(STATE_CHANGED);
        // A filter accepts an intent only if it holds all of the intent's categories, so adding
        // DEFAULT still matches broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(STATE));
            }
        }, filter);
    }

    @Test
    public void tappedRowPlaysOn337() {
        start(Audio478337.class, new Intent());
        tapRow(0);
        assertPlaying("Track 1");
        // Exactly two states are expected: any extra or repeated state broadcast fails this check.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }

    @Test
    public void tappedRowPlaysOn373() {
        start(Audio478373.class, new Intent());
        // Row positions are 0-based and titles 1-based, so row 3 plays "Track 4".
        tapRow(3);
        assertPlaying("Track 4");
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        start(Audio478373.class, new Intent());
        tapRow(1);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Half a second of looper time is enough for the paused time label to blink to INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying("Track 2");
        // Resuming makes the time label visible again, and the player count of 1 shows the paused
        // player was reused rather than recreated.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(1, players.size());
    }

    @Test
    public void optionsMenuStopStops() {
        start(Audio478337.class, new Intent());
        tapRow(0);
        // The menu's stop only sends an intent to the service, so nothing stops until
        // deliverStartedServices runs it.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliverStartedServices();
        assertTrue(host.audioService.isStopped());
        // A stopped service reports position -1 and the title is cleared.
        assertEquals(-1, host.audioService.getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevMoveThroughTheList() {
        start(Audio478373.class, new Intent());
        tapRow(1);
        // Starting from row 1 ("Track 2"), next gives Track 3 and two prevs give Track 1 at
        // playlist index 0.
        click(R.id.next);
        assertPlaying("Track 3");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Track 1");
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void seekBarSeeks() {
        start(Audio478337.class, new Intent());
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would. 30000 ms should
        // then be the service position, the bar's progress and "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, host.audioService.getPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void unplayableTrackShowsTheError() {
        // Re-registering the source with a preparation delay of 100 keeps the first player
        // preparing, so the error reaches it before it is ready.
        ShadowMediaPlayer.addMediaInfo(ASSET, new MediaInfo(65000, 100)); // still preparing
        start(Audio478337.class, new Intent());
        tapRow(0);
        // The host reports that the track cannot be prepared.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowLooper.idleMainLooper();
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Track 1"));
        // A track whose data source is refused fails the same way.
        ShadowMediaPlayer.addException(ASSET, new IOException("unreadable"));
        tapRow(1);
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Track 2"));
    }

    @Test
    public void autoPlayTrackStartsItsTrack() {
        // The AutoPlayTrack extra 1 makes the screen start playback of the second row without a
        // tap.
        start(Audio478373.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying("Track 2");
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
    }

    /** A PLAY that waits for its list, of which no saved copy exists, plays from the expanded list. */
    @Test
    public void playWaitingForItsListPlaysFromTheExpandedList() {
        // The PLAY reaches the service before any screen exists and carries a pending load of a
        // file that has not been saved. Playback can then begin only after the screen built on 262
        // has expanded the list and the load is delivered.
        Intent load = Audio478373_PlaylistManager.createLoadIntent(host.app, "Audio478373_playlist.json");
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                .putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.TRACK_INDEX", 3)
                .putExtra("com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, load, 0)), 0, 1);
        start(Audio478373.class, new Intent());
        assertPlaying("Track 4");
    }

    @Test
    public void notificationOpensItsScreenAndLeavesPlaybackAsItIs() {
        // Both screens share one Host, so on the second pass AudioService already holds the first
        // screen's state.
        for (Class<? extends Activity> screen : Arrays.asList(Audio478337.class, Audio478373.class)) {
            start(screen, new Intent());
            tapRow(1);
            click(R.id.pause);
            Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
            // The notification's content intent names the screen that started playback. Reopening
            // that screen and delivering its service intents must leave playback paused on Track
            // 2.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(screen.getName(), open.getComponent().getClassName());
            activity = Robolectric.buildActivity(screen, open).setup().get();
            host.deliverStartedServices();
            assertTrue(host.audioService.isPaused());
            assertEquals("Track 2", text(R.id.track_title));
        }
    }

    private void start(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(host.app, screen);
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Building the screen can start services, such as list loading, which are run before the
        // caller asserts.
        host.deliverStartedServices();
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewByPosition needs the row to be laid out, which setup() has done; the click is
        // what starts playback.
        list.getLayoutManager().findViewByPosition(position).performClick();
        host.deliverStartedServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliverStartedServices();
    }

    private void assertPlaying(String title) {
        assertTrue(host.audioService.isPlaying());
        // isReallyPlaying reads the shadow player's own state, so the service's flag alone cannot
        // pass this check.
        assertTrue(players.get(players.size() - 1).isReallyPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(title, text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
    }

    private String text(int id) {
        // The lookup is scoped to the music_controls view, so only the controls' copy of each id
        // is read.
        return ((TextView) activity.findViewById(R.id.music_controls).findViewById(id)).getText().toString();
    }
}
