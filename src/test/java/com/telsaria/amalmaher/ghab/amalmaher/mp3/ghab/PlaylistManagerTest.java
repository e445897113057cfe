/*
 * Checks the playlist managers' jobs through the broadcasts they send, recorded by listen as
 * "ACTION" or "ACTION:STATUS". It also checks how Audio478373 reacts: whether it loads, expands or
 * saves its list, and how many rows it shows. Screens are started and stopped with
 * ActivityControllers, and after each step Host.deliverStartedServices runs the managers' queued
 * intents. The LocalBroadcastManager singleton is reset around each test, so receivers from one
 * test never see another test's broadcasts.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The playlist managers' LOAD / EXPAND / SAVE / CANCEL jobs and Audio478373's use of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The file Audio478373's manager saves to and loads from in the app's private files.
     */
    private static final String FILE = "Audio478373_playlist.json";

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The listened-to manager's broadcasts, as "ACTION" or "ACTION:STATUS". */
    private final List<String> events = new ArrayList<String>();

    /** Screens left running stay registered in the LocalBroadcastManager singleton: drop it. */
    @Before
    @After
    public void freshBroadcastManager() throws Exception {
        // The singleton is reset by reflection because its private static field is the only place
        // that holds the registered receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void audio478373ExpandsAndSavesThenLoadsWithinADayThenExpandsAStaleFile() throws Exception {
        listen(Audio478373_PlaylistManager.getActionPrefix());
        // First start with no saved file: the load reports NOT_FOUND, then the list is expanded
        // and saved.
        ActivityController<Audio478373> first = startScreen(
                "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Stopping the screen saves the list again, and the manager writes it during delivery.
        stop(first);

        // A file saved moments ago loads, and is then saved again.
        ActivityController<Audio478373> later = startScreen("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        stop(later);

        JSONObject saved = new JSONObject(new Scanner(app.openFileInput(FILE), "UTF-8")
                .useDelimiter("\\A").next());
        // Moving the timestamp back by 2 × 86400000 ms (two days) makes the file stale, so the
        // next start reports STALE and expands afresh.
        saved.put("timestamp", saved.getLong("timestamp") - 2 * 86400000L);
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(saved.toString().getBytes("UTF-8"));
        out.close();
        startScreen("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @Test
    public void audio478373RefreshShowsTheSpinnerUntilTheListIsExpanded() {
        listen(Audio478373_PlaylistManager.getActionPrefix());
        Audio478373 activity = startScreen(
                "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED").get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // No action view on the refresh item means no spinner is showing.
        assertNull(refresh.getActionView());

        events.clear();
        // Refresh puts the spinner in as the item's action view and queues an expand. The spinner
        // stays until the expanded list comes back during delivery.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        host.deliverStartedServices();
        // A refresh expands and saves without loading first.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertNull(refresh.getActionView());
    }

    @Test
    public void cancelMakesTheNextLoadAndExpandReportCancelledOnce() {
        String prefix337 = Audio478337_PlaylistManager.getActionPrefix();
        String prefix373 = Audio478373_PlaylistManager.getActionPrefix();
        listen(prefix337);
        listen(prefix373);
        // The manager is cancelled before it handles a load of a missing file, so it reports
        // CANCELLED_LOADING instead of NOT_FOUND and stores that status.
        cancelThenHandle(Audio478337_PlaylistManager.class, prefix337,
                Audio478337_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio478337_PlaylistManager.getStoredStatus(app));

        // An empty template is the current list that the EXPAND jobs work from.
        Playlist template = new Playlist.PlaylistBuilder(app).build();
        Audio478337_PlaylistManager.setCurrentPlaylist(template);
        cancelThenHandle(Audio478337_PlaylistManager.class, prefix337, new Intent(prefix337 + "action.EXPAND"));
        Audio478373_PlaylistManager.setCurrentPlaylist(template);
        cancelThenHandle(Audio478373_PlaylistManager.class, prefix373, new Intent(prefix373 + "action.EXPAND"));
        // Each cancel yields exactly one ERROR, and there is no other broadcast such as NOT_FOUND.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING",
                "ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio478373_PlaylistManager.getStatus(app));
    }

    @Test
    public void unreadableSavedFileEndsWithErrorLoadingAndTheScreensShowTheirTracks() throws Exception {
        for (String id : new String[] {"478337", "478373"}) {
            OutputStream out = app.openFileOutput("Audio" + id + "_playlist.json", Context.MODE_PRIVATE);
            // A truncated JSON object, so reading the file fails and the status becomes
            // ERROR_LOADING.
            out.write("{\"timestamp\":1,\"tra".getBytes("UTF-8"));
            out.close();
        }
        Robolectric.buildIntentService(Audio478337_PlaylistManager.class, Audio478337_PlaylistManager
                .createLoadIntent(app, "Audio478337_playlist.json")).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio478337_PlaylistManager.getStoredStatus(app));
        Robolectric.buildIntentService(Audio478373_PlaylistManager.class, Audio478373_PlaylistManager
                .createLoadIntent(app, FILE)).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio478373_PlaylistManager.getStatus(app));

        RecyclerView list = Robolectric.buildActivity(Audio478337.class).setup().get().findViewById(R.id.recycler);
        host.deliverStartedServices();
        // Audio478337 still shows its 3 tracks after the failed load. With no listener registered,
        // startScreen checks only that Audio478373 shows its 4.
        assertEquals(3, list.getAdapter().getItemCount());
        startScreen();
    }

    /** A manager instance that is sent CANCEL, then handles the intent. */
    private <T extends IntentService> void cancelThenHandle(Class<T> manager, String prefix, Intent intent) {
        // The CANCEL goes to the same created instance before handleIntent runs its job, so that
        // job sees the cancel.
        IntentServiceController<T> controller = Robolectric.buildIntentService(manager, intent).create();
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        // Idling lets the broadcasts the job sent reach the receivers.
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<Audio478373> startScreen(String... expected) {
        // Clearing first means the comparison covers only what this start produced, in order.
        events.clear();
        ActivityController<Audio478373> screen = Robolectric.buildActivity(Audio478373.class).setup();
        host.deliverStartedServices();
        assertEquals(Arrays.asList(expected), events);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Whatever path the list took, Audio478373 ends up with 4 rows.
        assertEquals(4, list.getAdapter().getItemCount());
        return screen;
    }

    /** Stops the screen, which saves its list, and lets the manager write it. */
    private void stop(ActivityController<Audio478373> screen) {
        // The screen is taken down fully; the resulting save intent only runs during delivery.
        screen.pause().stop().destroy();
        host.deliverStartedServices();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            // One filter covers the five broadcasts under the given prefix, so a single receiver
            // records them all.
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(
                        "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.PlaylistManager.extra.STATUS");
                // Only the part after the last dot is kept. For example, "...broadcast.ERROR" with
                // status CANCELLED_LOADING becomes "ERROR:CANCELLED_LOADING".
                events.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status == null ? "" : ":" + status));
            }
        }, filter);
    }
}
