/*
 * Exercises the audio cache end to end under Robolectric. A real HTTP server on a loopback port
 * serves the tracks, and the test stands in for the Android host: deliverStartedServices passes
 * each started service intent on, and the main looper is idled so that replies and broadcasts
 * arrive. setUp resets the static LocalBroadcastManager, starts the server and records every
 * AudioCache broadcast in broadcasts. tearDown frees any server thread blocked on /long.mp3 and
 * stops the server. The tests call AudioCacheService and FileDownloader directly, then check cache
 * statuses, files on disk, notifications and broadcasts, polling with await where work finishes on
 * another thread.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache: downloads from a local HTTP server, deletion, saving and loading, and the screens' sync. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the package's actions and extras; the tests build intents from these strings by
     * hand.
     */
    private static final String P = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * Compared byte for byte with the saved file, so it need not be real audio.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();
    /**
     * 6 << 20 is 6291456 bytes. The first write of /long.mp3 is 6291456 / 12 * 5 = 2621440 bytes,
     * so a download can be caught partway through.
     */
    private static final int LONG_SIZE = 6 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The AudioCache broadcasts, and the intents started for AudioService (the autoplay). */
    private final List<Intent> broadcasts = new ArrayList<>(), played = new ArrayList<>();
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Holds /long.mp3 after its first part until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool, so a handler blocked on release does not keep other requests from being
     * served.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Each test is a new process: the static broadcast manager must not keep the receivers of
        // the services of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 picks a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            reply(exchange, "audio/mpeg", SONG);
        });
        // A 200 answer with an HTML type; the refusal test expects the cache to end in ERROR for
        // it.
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Sends 2.5 MiB of 6, then waits for the test before sending the rest.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces the full length up front; the cancel test expects it as the notification's
            // progress maximum.
            exchange.sendResponseHeaders(200, LONG_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[LONG_SIZE / 12 * 5]);
                out.flush();
                // Waits at most 20 s, so the handler thread cannot hang forever.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[LONG_SIZE - LONG_SIZE / 12 * 5]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Only DOWNLOADED, DELETED and ERROR are recorded. The category must be in the filter as
        // well, or intents that carry CATEGORY_DEFAULT would not match.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counted down first, so a /long.mp3 handler still waiting lets go before the server
        // stops.
        release.countDown();
        server.stop(0);
        // shutdownNow interrupts any handler thread still running, and the handler's catch absorbs
        // the interruption.
        serverThreads.shutdownNow();
    }

    @Test
    public void downloadIntentSavesTheFileBroadcastsAndAutoplaysAndDeleteRemovesIt() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/song.mp3";
        // A PLAY for track 2, wrapped in a PendingIntent as AUTOPLAY_INTENT. After the download it
        // must come back as a started AudioService intent, which deliverStartedServices keeps in
        // played.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2);
        cache.onStartCommand(download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Runs the FileDownloader and the other started IntentServices on this thread, so the
        // download is complete when this returns.
        deliverStartedServices(cache);

        String path = cache.getFilePath(url);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeaders.get(0));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.isCached(url));
        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, played.size());
        // filterEquals ignores extras, so the track index is checked separately below.
        assertTrue(play.filterEquals(played.get(0)));
        assertEquals(2, played.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));

        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url), 0, 2);
        // Polled, because deliverStartedServices is not called after the delete.
        await(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void downloadReportsProgressAndCancelStopsIt() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/long.mp3";
        cache.onStartCommand(download(url), 0, 1);
        // The downloader runs on its own worker thread, as on a device.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        downloader.startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows progress above zero, meaning bytes have arrived while
        // the server still holds back the rest.
        await(() -> progress(notifications) != null);
        Notification progress = progress(notifications);
        assertEquals(LONG_SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 2 << 20 is 2097152 bytes, which is below the 2621440 bytes sent before the server
        // pauses.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 << 20);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem(url).status);

        cache.cancelDownload(url);
        // The cancel intent started by cancelDownload is fed to the running downloader instance.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server sends the rest only after the cancel, so the download cannot finish first.
        release.countDown();
        // mServiceLooper is the IntentService's private worker looper, read by reflection. Idling
        // it drains the work queued there, and then the main looper delivers the results.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).idle();
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(url).status);
        // A cancel is not an error: no ERROR broadcast is sent, and neither the file nor its .part
        // file is kept.
        assertNull(broadcast("ERROR"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    /** An enqueue that starts no download (file already cached, no key, offline) leaves no notification. */
    @Test
    public void enqueueThatStartsNoDownloadLeavesNoNotification() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/song.mp3";
        cache.download(url);
        deliverStartedServices(cache);
        // A second download of a cached url returns true yet starts nothing.
        assertTrue(cache.download(url));
        assertFalse(cache.download(null));
        // With no active network, a download of a new url returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/a.mp3"));
        // None of these calls may leave a download notification behind.
        assertNull(downloadNotification());
    }

    /** A cancel without extras stops the downloader, and a request without extras gets an error: neither crashes. */
    @Test
    public void cancelAndRequestWithoutExtrasDoNotCrash() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        // An intent with only the CANCEL action must make the service stop itself.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // An empty intent handled on this thread must finish without an exception.
        Robolectric.buildIntentService(FileDownloader.class, new Intent()).create().handleIntent();
    }

    /** Downloads started for a cache file no longer open end the notification when they fail or are cancelled. */
    @Test
    public void failedAndCancelledDownloadsOfAnotherFileEndTheNotification() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String song = base + "/song.mp3", missing = base + "/missing.mp3";
        // The first file is opened before the downloads and the second after them, so both jobs
        // end after their file is no longer open.
        cache.openFile("test_first.dat");
        deliverStartedServices(cache);
        cache.download(song);
        // The song's job is created but not yet handled, so the missing url is queued behind it.
        IntentServiceController<FileDownloader> job =
                Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        cache.download(missing);
        cache.openFile("test_second.dat");
        deliverStartedServices(cache);
        // The cancel reaches the job before the job handles its intent.
        job.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        job.handleIntent();
        assertNull(downloadNotification());
        assertFalse(cache.isQueued(song) || cache.isQueued(missing));
    }

    @Test
    public void refusedMimeTypeAndFailedFetchGiveError() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // /page answers with text/html, and no context matches /missing.mp3, so the server answers
        // 404 for it.
        String[] urls = {base + "/page", base + "/missing.mp3"};
        for (String url : urls) {
            cache.onStartCommand(download(url), 0, 1);
        }
        deliverStartedServices(cache);

        for (String url : urls) {
            assertEquals(url, CacheItem.CacheStatus.ERROR, cache.getItem(url).status);
            assertFalse(url, new File(cache.getFilePath(url)).exists());
        }
        // Exactly one broadcast per url, and both must be ERROR.
        assertEquals(2, broadcasts.size());
        for (Intent broadcast : broadcasts) {
            assertEquals(P + "AudioCache.broadcast.ERROR", broadcast.getAction());
        }
    }

    @Test
    public void savedCacheIsRestoredByANewServiceAndMergeAddsAnotherFilesEntries() throws Exception {
        String file = "test_cache.dat", other = "test_other.dat", a = base + "/a.mp3", b = base + "/b.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().openFile(file);
        // a is marked DOWNLOADED with its flag set before the first save.
        first.get().setItemStatus(a, CacheItem.CacheStatus.DOWNLOADED);
        first.get().setItemFlag(a, true);
        first.get().onStartCommand(save(file), 0, 1);
        deliverStartedServices(first.get());
        // b is set only after the first save, so the first file never holds it.
        first.get().setItemStatus(b, CacheItem.CacheStatus.QUEUED);
        first.get().onStartCommand(save(other), 0, 2);
        deliverStartedServices(first.get());
        // Intents started while the service is destroyed are delivered as well.
        first.destroy();
        deliverStartedServices(first.get());
        // A new process starts with no maps in memory.
        AudioCacheService.registerMap(file, null);
        AudioCacheService.registerMap(other, null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.openFile(file);
        deliverStartedServices(second);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getItem(a).status);
        assertTrue(second.isCached(a));
        assertFalse(second.isDownloaded(b));

        second.requestMerge(other);
        deliverStartedServices(second);
        assertEquals(CacheItem.CacheStatus.QUEUED, second.getItem(b).status);
        assertTrue(second.isCached(a));
        // The merged file is expected to be deleted; the check is polled.
        await(() -> !app.getFileStreamPath(other).exists());
    }

    /** A change made after the saver wrote the file but before its SAVED reply is still unsaved. */
    @Test
    public void aChangeWhileASaveIsInFlightIsSavedNext() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // This save starts an AudioCacheSaver intent, which is picked up here by hand.
        cache.onStartCommand(save("test_inflight.dat"), 0, 1);
        // Called directly: the controller's handleIntent would deliver SAVED at once.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        // A few milliseconds pass, so the change below comes strictly after the write.
        Thread.sleep(5);
        cache.setItemStatus(base + "/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // Only now is the saver's SAVED reply delivered, after the change.
        ShadowLooper.idleMainLooper();
        // With ONLY_IF_CHANGED, this save must still start the saver, because the change is not in
        // the written file.
        cache.onStartCommand(save("test_inflight.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void audio478337BindsTheCacheServiceAndItsSyncTaskStopsAStaleRow() throws Exception {
        startedScreenSyncsTheCache(Audio478337.class);
    }

    @Test
    public void audio478373BindsTheCacheServiceAndItsSyncTaskStopsAStaleRow() throws Exception {
        startedScreenSyncsTheCache(Audio478373.class);
    }

    /**
     * The cache service already runs with the screens' file open; a row of the list was left PLAYING
     * while nothing plays. Started again, the screen binds the cache service and its sync task marks
     * the row STOPPED.
     */
    private void startedScreenSyncsTheCache(Class<? extends Activity> screenClass) throws Exception {
        Host host = new Host();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Clears any map left under the screens' file by earlier tests.
        AudioCacheService.registerMap("audio_cache.dat", null);
        cache.openFile("audio_cache.dat");
        // The screen's bind to AudioCacheService receives this instance's binder, so the screen
        // talks to the same service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass).setup();
        // The screen's started intents go to the cache and to the Host's AudioService.
        deliverStartedServices(cache, host.audioService);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        String url = ((PlaylistAdapter) list.getAdapter()).getItem(1).url;
        // Row 1 is set to PLAYING while nothing plays, which is the stale state the sync must
        // correct.
        cache.setItemStatus(url, CacheItem.CacheStatus.PLAYING);

        screen.pause().stop();
        // Stopping the screen must unbind both of its service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        screen.start();
        deliverStartedServices(cache, host.audioService);
        await(() -> cache.getItem(url).status == CacheItem.CacheStatus.STOPPED);
    }

    private static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url);
    }

    private static Intent save(String file) {
        return new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", file);
    }

    /**
     * Sends a 200 with a fixed length, writes the body and closes the stream, which ends the
     * exchange.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void deliverStartedServices(AudioCacheService cache) {
        deliverStartedServices(cache, null);
    }

    /**
     * Delivers the started intents as the host would: the cache service's to the given instance
     * (Robolectric also lists each bindService intent, which has no action, as started: those are
     * skipped), AudioService's to the given one or else kept in played, and the IntentServices' each
     * to a new instance on this thread.
     */
    @SuppressWarnings("unchecked")
    private void deliverStartedServices(AudioCacheService cache, AudioService audio) {
        Intent intent;
        // At most 50 intents per call, so services that keep starting one another cannot loop
        // forever.
        for (int i = 0; i < 50 && (intent = shadowOf(app).getNextStartedService()) != null; i++) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, i);
                }
            } else if (name.equals(AudioService.class.getName()) && audio != null) {
                audio.onStartCommand(intent, 0, i);
            } else if (name.equals(AudioService.class.getName())) {
                played.add(intent);
            } else {
                try {
                    // Each intent gets a new IntentService instance handled on this thread, so it
                    // finishes before the next intent is taken.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idled after each intent, so replies posted to the main thread, which may start more
            // services, arrive before the next intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns the first recorded broadcast with that action, or null if there is none.
     */
    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Notification downloadNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    private static Notification progress(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // Only a notification with progress above zero counts, so one shown before any bytes
        // arrive is ignored.
        return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0 ? notification : null;
    }

    /** Idles the main looper until done holds, for at most about ten seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep, idling the main looper after each sleep.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
