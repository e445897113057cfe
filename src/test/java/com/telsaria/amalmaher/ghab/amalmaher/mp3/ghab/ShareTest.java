/*
 * Checks the text the app sends when a track is shared, from a row's long-press menu and from the
 * options menu. Tests start a screen, edit the adapter's items in place to give them tags or a
 * link, then drive a menu and read back the ACTION_SEND intent. shareRow and shareOptions both end
 * in sentText, which takes the oldest started intent not yet read, so each share must be read
 * before the next one is made.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Host host = new Host();

    @Test
    public void audio478337RowMenuSharesTaggedAndPlainTracks() {
        Activity activity = start(Audio478337.class);
        tag(activity, 0);
        // With every tag set, the text holds the title, then artist, album and year in brackets,
        // then the link; row 1 is left as it was and gives only its title.
        assertEquals("Listening to Song (A, Live, 1999) https://example.com/song.mp3",
                shareRow(activity, 0));
        assertEquals("Listening to Track 2", shareRow(activity, 1));
    }

    @Test
    public void audio478373PutsAlbumAndYearBeforeArtist() {
        Activity activity = start(Audio478373.class);
        tag(activity, 0);
        assertEquals("Listening to Song (Live, 1999, A) https://example.com/song.mp3",
                shareRow(activity, 0));
    }

    /** Options Share: the playing track's now-playing text, then the label once the list ended. */
    @Test
    public void optionsShareSendsPlayingTrackThenLabel() {
        // Every source reports a length of 1000 ms, so the two-second idle further down runs row
        // 2, the last of this screen's three tracks, to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = start(Audio478337.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(2).artist = "A";
        // The artist was set on the adapter's item before the click, so the track that plays
        // carries it and the now-playing text gains the " - A" suffix.
        row(activity, 2).performClick();
        host.deliverStartedServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Listening to Track 3 - A", shareOptions(activity));

        // With the last track ended, the service stops and the options Share falls back to the
        // label text.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(host.audioService.isStopped());
        assertEquals("Listening to Audio Player", shareOptions(activity));
    }

    private Activity start(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.deliverStartedServices();
        return activity;
    }

    /** Gives the screen's track tags and a web link, as a tagged url track would have. */
    private static void tag(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(position);
        item.title = "Song";
        item.artist = "A";
        item.album = "Live";
        item.year = "1999";
        item.stream = AudioItem.StreamType.URL;
        item.url = "https://example.com/song.mp3";
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses the row, picks Share in the context menu and returns the sent text. */
    private static String shareRow(Activity activity, int position) {
        // The context menu dialog appears only after the main looper runs, so the idle comes
        // before getLatestDialog.
        row(activity, position).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String share = activity.getString(R.string.audio_context_menu_share);
        // Items are matched by their Share text, not by position; if none matches, nothing is
        // clicked and sentText gets a null intent and throws.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (share.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                shadowOf(menu).performItemClick(i);
            }
        }
        // The item click's work is posted, so the looper runs again before the intent is read.
        ShadowLooper.idleMainLooper();
        return sentText(activity);
    }

    private static String shareOptions(Activity activity) {
        // clickMenuItem returns false when the options menu has no share item, which fails the
        // test here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        return sentText(activity);
    }

    private static String sentText(Activity activity) {
        // getNextStartedActivity removes and returns the oldest started intent, or null when there
        // is none.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
