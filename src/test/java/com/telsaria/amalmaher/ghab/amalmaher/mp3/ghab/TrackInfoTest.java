/*
 * Drives the Track info item of each screen's row menu and checks the progress dialog (id 3) and
 * the info dialog (id 2) that follows. AsyncTasks go to real threads and are counted, so finish()
 * can wait until none run and then idle the main looper to deliver their results. A local
 * HttpServer on a free port serves the statistics page that stream tracks are pointed at; the
 * reply, hold and release fields let a test pick a page, a 404 or a dropped connection, and keep a
 * request waiting.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The row context menu's "Track info" on both screens: progress dialog, then the info dialog
 * for an asset track or a live stream whose statistics page a local server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The assertions read this back as 3 listeners, 10 peak, 100 maximum, 7 unique and 128 kbps;
     * everything after the sixth comma, its own comma included, becomes the song line.
     */
    private static final String STATS =
            "<html><body>3,1,10,100,7,128,Some Band - Song, Live</body></html>";
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio478337.class, Audio478373.class);

    private final Host host = new Host();
    /** AsyncTasks now running. */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * Requests the server has received; tests compare it before and after a fetch to see whether a
     * request was made.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opened once only; held requests wait on it, and tearDown opens it so no handler thread stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** 200 with this body, "404", or null to drop the connection. */
    private volatile String reply = STATS;
    /**
     * Path of the latest request, written on the handler thread and read by the test thread, hence
     * volatile.
     */
    private volatile String path;
    /**
     * When true, each request waits on release before it replies.
     */
    private volatile boolean hold;
    /**
     * A cached pool gives each request its own thread, so a held request does not stop later ones
     * being answered.
     */
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The tasks run on real threads; counting them tells when their results are posted.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Counted up before the thread starts and down in finally, so a task that throws still
            // lowers the count and finish() does not wait forever.
            running.incrementAndGet();
            new Thread(() -> {
                try {
                    r.run();
                } finally {
                    running.decrementAndGet();
                }
            }).start();
        });
        // Every asset track, read through its file descriptor, carries these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Assets that fail to open never reach a descriptor, so they get none of these tags.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Port 0 lets the system pick a free port; stream() reads it back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            path = exchange.getRequestURI().getPath();
            try {
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // shutdownNow interrupts held handlers; the flag is restored and the handler goes
                // on to reply or close.
                Thread.currentThread().interrupt();
            }
            // reply is read once, so a test changing it mid-request cannot mix two answers.
            String body = reply;
            if (body == null) {
                // Closing without sending headers drops the connection, which is the null case.
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The literal body 404 sets the status and is also sent as the body; any other body is
            // sent with 200.
            exchange.sendResponseHeaders("404".equals(body) ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.setExecutor(handlers);
        server.start();
    }

    @After
    public void tearDown() {
        // release is opened first so held handlers return before the server stops and the pool
        // shuts down.
        release.countDown();
        server.stop(0);
        handlers.shutdownNow();
    }

    @Test
    public void assetTrackShowsTags() {
        for (Class<? extends Activity> screen : SCREENS) {
            // Row 1 is opened as an asset, so its tags come from the metadata set in setUp.
            Dialog info = trackInfo(start(screen), 1);
            assertEquals("Track 2", text(info, R.id.title_text));
            assertEquals("Some Band", text(info, R.id.artist_text));
            assertEquals("Tones", text(info, R.id.album_text));
            assertEquals("2001", text(info, R.id.year_text));
            assertEquals("Half a second of a 523 Hz tone", text(info, R.id.description_text));
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleOnly() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            // A file name the app cannot open leaves only the title and the description, with
            // artist and statistics hidden.
            item(activity, 0).url = "missing.wav";
            Dialog info = trackInfo(activity, 0);
            assertEquals("Track 1", text(info, R.id.title_text));
            assertNull(text(info, R.id.artist_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("Half a second of a 440 Hz tone", text(info, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsServerStatistics() {
        // The info text joins its lines with the platform's line separator.
        String nl = System.getProperty("line.separator");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            stream(activity, 0, "/live");
            Dialog info = trackInfo(activity, 0);
            // The statistics request goes to /7.html, not to the stream's own /live path.
            assertEquals("/7.html", path);
            assertEquals("Track 1" + nl + nl + "Some Band - Song, Live", text(info, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 3 (7 unique)" + nl + "Peak listeners: 10"
                    + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertNull(text(info, R.id.artist_text));
        }
    }

    @Test
    public void cancelledFetchShowsNoInfo() {
        // Requests are held so each fetch is still running when its progress dialog is cancelled.
        hold = true;
        List<Activity> activities = new ArrayList<>();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            activities.add(activity);
            stream(activity, 0, "/live");
            int before = hits.get();
            pickTrackInfo(activity, 0);
            // Waiting until the server has seen the new request makes sure the cancel arrives
            // while the task is blocked inside it.
            await(() -> hits.get() > before);
            ProgressDialog progress = (ProgressDialog) shadowOf(activity).getDialogById(3);
            progress.cancel();
            ShadowLooper.idleMainLooper();
            // Cancelling removes the progress dialog at once, before the request ends.
            assertNull(shadowOf(activity).getDialogById(3));
        }
        // The held requests are let go only after both screens have cancelled; once finish()
        // delivers their results, neither screen shows an info dialog.
        release.countDown();
        finish();
        for (Activity activity : activities) {
            assertNull(shadowOf(activity).getDialogById(2));
        }
    }

    /** A stream with no (-1) or a bad (-3) statistics page is not asked again; it is after -2. */
    @Test
    public void doesNotRefetchBadStatisticsPages() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            // Each answer gets its own url path, such as /404 or, for null, /null, so one answer's
            // result is not reused for another.
            for (String answer : new String[] {"404", "<html><body>Not here</body></html>", null}) {
                reply = answer;
                stream(activity, 0, "/" + answer);
                trackInfo(activity, 0);
                int first = hits.get();
                trackInfo(activity, 0);
                // The message names the screen and answer so a failure shows which case broke;
                // only a dropped connection leads to a second request.
                assertEquals(screen + " " + answer, answer == null, hits.get() > first);
            }
        }
    }

    /**
     * The system saves the screen while the progress dialog is up and the request has already
     * ended (here: the listed asset is not in the app); the rebuilt screen says it cannot get it.
     */
    @Test
    public void audio478373RestoredWithoutRequestSaysUnableToGetTrackInfo() {
        ActivityController<Audio478373> controller = Robolectric.buildActivity(Audio478373.class).setup();
        host.deliverStartedServices();
        item(controller.get(), 0).url = "missing.wav";
        pickTrackInfo(controller.get(), 0);
        // The new screen is built from the saved bundle with the progress dialog in it; the
        // request already ended, so once the looper runs it reports failure by toast.
        Robolectric.buildActivity(Audio478373.class).setup(savedWithProgressDialog(controller));
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    /** Saved while an asset request runs, the rebuilt screen asks again before its list is back. */
    @Test
    public void audio478373RestoredDuringAnAssetRequestShowsItsTags() {
        ActivityController<Audio478373> controller = Robolectric.buildActivity(Audio478373.class).setup();
        host.deliverStartedServices();
        pickTrackInfo(controller.get(), 1);
        // The restored screen starts while the first screen's asset task may still run, and its
        // own list is delivered only after it is built.
        Activity restored = Robolectric.buildActivity(Audio478373.class)
                .setup(savedWithProgressDialog(controller)).get();
        host.deliverStartedServices();
        // finish() waits for every counted task, the first screen's and the restored screen's
        // alike, before the info dialog is read.
        finish();
        assertEquals("Some Band", text(shadowOf(restored).getDialogById(2), R.id.artist_text));
    }

    private static Bundle savedWithProgressDialog(ActivityController<Audio478373> controller) {
        Bundle state = new Bundle();
        // Saves the screen's state while the progress dialog is still showing.
        controller.saveInstanceState(state);
        // Robolectric's ShadowActivity keeps managed dialogs out of Activity's own list, so put
        // back what Activity.saveManagedDialogs writes for the showing progress dialog.
        Bundle dialogs = new Bundle();
        // The keys and the dialog id follow the layout Activity.saveManagedDialogs uses, so the
        // restored screen finds the progress dialog as showing.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", shadowOf(controller.get()).getDialogById(3).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        return state;
    }

    private Activity start(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.deliverStartedServices();
        return activity;
    }

    /** The row's item is shared with the screen's playlist; make it a live stream on the server. */
    private void stream(Activity activity, int row, String file) {
        AudioItem item = item(activity, row);
        item.stream = AudioItem.StreamType.STREAM;
        // The url carries the port the server picked at start, followed by the given path.
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + file;
    }

    private static AudioItem item(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Long-presses the row and picks Track info in its context menu. */
    private static void pickTrackInfo(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getLayoutManager().findViewByPosition(row).performLongClick();
        // The context menu dialog appears only after the looper runs.
        ShadowLooper.idleMainLooper();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                shadowOf(menu).performItemClick(i);
                // Stops at the first match; with none, the AssertionError below fails the test.
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    /** Opens Track info for the row and returns the info dialog shown after the progress one. */
    private Dialog trackInfo(Activity activity, int row) {
        pickTrackInfo(activity, row);
        // Right after the pick, the latest dialog is the progress dialog, whose message must be
        // the getting_track_info string.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) progress).getMessage().toString());
        // After the task's result is delivered, the progress dialog must be gone and the info
        // dialog showing.
        finish();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertNotNull(info);
        assertTrue(info.isShowing());
        return info;
    }

    /** Waits for the running tasks to end, then delivers their results. */
    private void finish() {
        await(() -> running.get() == 0);
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier done) {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted work keeps running while it waits.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    /** The view's text, or null when the screen hides it. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views read as null, so an assertNull on a field means the dialog hid it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
