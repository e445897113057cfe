/*
 * Checks the shuffle and repeat modes on both screens: how the indicator buttons cycle them, where
 * the choice is stored, that the other screen reads it back, and how the playback service picks
 * the next track. Every media source gets a TRACK_MS length, so end() idles that long to finish
 * the track and returns the service's new index, or -1 once it has stopped. play, button and end
 * all read host.audioService, so a screen must be started and delivered first.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {

    /**
     * Short enough that one 100 ms idle of the main looper ends a track.
     */
    private static final int TRACK_MS = 100;

    private final Host host = new Host();

    @Test
    public void audio478337IndicatorsCycleModesThatAudio478373ReadsBack() {
        checkIndicators(Audio478337.class, Audio478373.class);
    }

    @Test
    public void audio478373IndicatorsCycleModesThatAudio478337ReadsBack() {
        checkIndicators(Audio478373.class, Audio478337.class);
    }

    @Test
    public void audio478337ServiceFollowsRepeatModesWithShuffleOffAndOn() {
        checkService(Audio478337.class, 3);
    }

    @Test
    public void audio478373ServiceFollowsRepeatModesWithShuffleOffAndOn() {
        checkService(Audio478373.class, 4);
    }

    private void checkIndicators(Class<? extends Activity> screen, Class<? extends Activity> other) {
        // Set before the screen starts so every player it makes reports this length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Activity activity = start(screen);
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The colour filter shown while shuffle is off; turning shuffle on must change it and
        // turning it off must give back an equal value.
        Object offTint = shuffle.getColorFilter();
        tap(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_on, "SHUFFLE", R.id.shuffle_mode_on);
        assertNotEquals(offTint, shuffle.getColorFilter());
        tap(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off, "SEQUENTIAL", R.id.shuffle_mode_off);
        assertEquals(offTint, shuffle.getColorFilter());
        // From the start state three repeat taps give ONE_TRACK, ALL_TRACKS, then OFF; only
        // ONE_TRACK has its own icon, the other two share the plain one.
        tap(activity, R.id.indicator_repeat, R.string.repeating_current_song, "ONE_TRACK", R.id.repeat_mode_single);
        assertIcon(activity, R.drawable.ic_repeat_one_black_24dp);
        tap(activity, R.id.indicator_repeat, R.string.repeating_all_songs, "ALL_TRACKS", R.id.repeat_mode_all);
        assertIcon(activity, R.drawable.ic_repeat_black_24dp);
        tap(activity, R.id.indicator_repeat, R.string.repeat_is_off, "OFF", R.id.repeat_mode_off);
        assertIcon(activity, R.drawable.ic_repeat_black_24dp);

        // Modes chosen from the options menu are stored the same way, so the other screen, started
        // next, shows them as its icon and checked items.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Activity next = start(other);
        assertIcon(next, R.drawable.ic_repeat_one_black_24dp);
        assertChecked(next, R.id.repeat_mode_single);
        assertChecked(next, R.id.shuffle_mode_on);
        play(next, 1);
        // With ONE_TRACK stored, track 1 ends and starts again, so the index stays 1 even though
        // shuffle is on.
        assertEquals(1, end());
    }

    /** Taps an indicator; checks its toast, the stored mode and the checked options item. */
    private static void tap(Activity activity, int indicator, int toast, String mode, int item) {
        activity.findViewById(indicator).performClick();
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        // Both screens read and write the same preferences file, named after AudioActivity, with
        // shuffle and repeat under separate keys.
        String key = indicator == R.id.indicator_shuffle ? "PLAYLIST_MODE" : "REPEAT_MODE";
        assertEquals(mode, activity.getSharedPreferences(
                "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null));
        assertChecked(activity, item);
    }

    private static void assertIcon(Activity activity, int drawable) {
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(drawable, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    private static void assertChecked(Activity activity, int item) {
        // The options menu is rebuilt only after invalidation and a looper pass, so checked states
        // are read fresh and not from a stale menu.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(item).isChecked());
    }

    private void checkService(Class<? extends Activity> screen, int tracks) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Activity activity = start(screen);
        // Shuffle off: OFF goes on and stops after the last track, ALL_TRACKS wraps round.
        play(activity, 0);
        // Track 0 ending moves to 1; from the last track OFF stops the service, which current()
        // reports as -1.
        assertEquals(1, end());
        play(activity, tracks - 1);
        assertEquals(-1, end());
        assertTrue(host.audioService.isStopped());
        // One tap moves repeat from OFF to ONE_TRACK.
        activity.findViewById(R.id.indicator_repeat).performClick();
        // ONE_TRACK repeats the track at its end, but next and previous still move.
        play(activity, 1);
        assertEquals(1, end());
        assertEquals(2, button(activity, R.id.next));
        assertEquals(1, button(activity, R.id.prev));
        // A second tap gives ALL_TRACKS, so the last track wraps to 0.
        activity.findViewById(R.id.indicator_repeat).performClick();
        play(activity, tracks - 1);
        assertEquals(0, end());

        // Shuffle on from track 0: each new order visits every track once and wraps back to 0;
        // one of a few orders differs from the list's.
        play(activity, 0);
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 1; i <= tracks; i++) {
            // For 3 tracks listOrder is [1, 2, 0]: the indices seen when playing on from 0 until
            // it wraps back.
            listOrder.add(i % tracks);
        }
        List<Integer> order = listOrder;
        // Turning shuffle on again draws a fresh order; up to 20 draws are made, since a random
        // order can match the list's.
        for (int trial = 0; trial < 20 && order.equals(listOrder); trial++) {
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            order = new ArrayList<>();
            for (int i = 0; i < tracks; i++) {
                order.add(end());
            }
            assertEquals(0, (int) order.get(tracks - 1));
            assertEquals(tracks, new HashSet<>(order).size());
        }
        assertNotEquals(listOrder, order);
        // A third tap returns repeat to OFF, and the order kept after wrapping to 0 plays once
        // more before the service stops.
        activity.findViewById(R.id.indicator_repeat).performClick();
        for (int i = 0; i < tracks - 1; i++) {
            assertEquals((int) order.get(i), end());
        }
        assertEquals(-1, end());
        // A tapped row, here the last of that order, starts a new order that goes on from it.
        Set<Integer> played = new HashSet<>(Arrays.asList(order.get(tracks - 2)));
        play(activity, order.get(tracks - 2));
        for (int i = 1; i < tracks; i++) {
            played.add(end());
        }
        assertEquals(new HashSet<>(listOrder), played);
        assertEquals(-1, end());
        // A fourth tap gives ONE_TRACK, so the tapped track ends and plays again.
        activity.findViewById(R.id.indicator_repeat).performClick();
        play(activity, order.get(0));
        assertEquals((int) order.get(0), end());
    }

    private void play(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getLayoutManager().findViewByPosition(row).performClick();
        host.deliverStartedServices();
        // Runs what the click and the delivery posted, so the service is playing before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(host.audioService.isPlaying());
    }

    /** Lets the playing track end; returns the service's new current track. */
    private int end() {
        // The first idle moves the clock past the track's length; the second runs what the track's
        // end posted, so the service has moved on before current() reads it.
        ShadowLooper.idleMainLooper(TRACK_MS, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        return current();
    }

    private int button(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.deliverStartedServices();
        // No looper pass follows here, unlike play and end; the index is read straight after
        // delivery.
        return current();
    }

    private int current() {
        // -1 keeps a stopped service apart from index 0.
        return host.audioService.isStopped() ? -1 : host.audioService.getPlaylist().getCurrentIndex();
    }

    private Activity start(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.deliverStartedServices();
        return activity;
    }
}
