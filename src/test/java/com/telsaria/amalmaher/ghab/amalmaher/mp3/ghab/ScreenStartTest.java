/*
 * Checks that each of the two player screens opens with its title, a filled track list and idle
 * playback controls. Both tests build the screen through Robolectric's full setup and pass
 * assertStarted the expected title, first-row text and row count, so both screens are held to one
 * start state.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Test
    public void audio478337ShowsTitleTracksAndIdleControls() {
        Activity activity = Robolectric.buildActivity(Audio478337.class).setup().get();
        assertStarted(activity, "Audio 478337", "Track 1", 3);
    }

    @Test
    public void audio478373ShowsTitleTracksAndIdleControls() {
        Activity activity = Robolectric.buildActivity(Audio478373.class).setup().get();
        // Audio478373 lists four tracks to Audio478337's three, while the first row reads the same
        // on both.
        assertStarted(activity, "Audio 478373", "Track 1", 4);
    }

    private void assertStarted(Activity activity, String title, String firstTrack, int tracks) {
        host.deliverStartedServices();
        assertEquals(title, activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        assertEquals(tracks, list.getAdapter().getItemCount());
        // Row 0 must already be laid out; if it is not, findViewByPosition returns null and the
        // next line throws instead of failing an assertion.
        View firstRow = list.getLayoutManager().findViewByPosition(0);
        assertEquals(firstTrack, ((TextView) firstRow.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // track_title also appears in every list row, so the lookup is scoped to music_controls to
        // read the controls' own title and not a row's.
        TextView controlsTitle = activity.findViewById(R.id.music_controls).findViewById(R.id.track_title);
        assertEquals(activity.getString(R.string.no_track), controlsTitle.getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
