/*
 * Prints, for each screen, its title, each track's title and stream type, the controls'
 * now-playing text and times, and whether prev, play, pause and next are shown. Nothing is
 * asserted, so it fails only when a view or the adapter is missing.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens each screen under Robolectric and prints what it shows.
 * It is not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreens {

    @Test
    public void show() {
        Host host = new Host();
        // One Host serves both screens here, and each screen is started and its services delivered
        // before anything is read.
        for (Class<? extends Activity> screen : new Class[] {Audio478337.class, Audio478373.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            host.deliverStartedServices();
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
                System.out.println("  track " + i + ": " + item.title + " (" + item.stream + ")");
            }
            View controls = activity.findViewById(R.id.music_controls);
            System.out.println("  now: " + text(controls, R.id.track_title) + "  "
                    + text(controls, R.id.time_current) + " / " + text(controls, R.id.time_total));
            // getResourceEntryName turns each id back into its resource name, which is printed as
            // the button's label.
            for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next}) {
                View button = controls.findViewById(id);
                System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                        + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
        }
    }

    /**
     * The cast is unchecked, so an id whose view is not a TextView throws ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
