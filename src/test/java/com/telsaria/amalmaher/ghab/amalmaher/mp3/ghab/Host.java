/*
 * Stands in for the Android host under Robolectric. The constructor builds one AudioService and
 * one AudioCacheService and registers their binders, so a screen's bindService reaches these very
 * instances, which the tests then query. After each user action, a test calls
 * deliverStartedServices so that the intents queued by startService actually run. It idles the
 * main looper after each one, so broadcasts and posted work settle before the next intent or
 * assertion. A Host must be built before any screen, or bindService finds no registered binder.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the Android host for the tests: binds the screens to real AudioService and
 * AudioCacheService instances and delivers the intents that the code starts services with.
 */
final class Host {

    /**
     * The application, its shadow and the two service instances are shared with the tests, which
     * read service state from them directly.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService audioService;
    final AudioCacheService cacheService;

    Host() {
        // LocalBroadcastManager is a process-wide singleton: start each test with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Only onCreate runs here; no start intent is delivered until deliverStartedServices
        // forwards one.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // AudioService is resolved by component alone, so any bind intent naming that class gets
        // this binder.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // AudioCacheService is registered against the exact bind intent as well as its component.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Delivers the intents that services were started with, as the host would, until none are
     * left: AudioService's to the bound instance, each IntentService's to a new instance that
     * handles it at once. Returns how many were delivered.
     */
    @SuppressWarnings("unchecked")
    int deliverStartedServices() {
        // The counter also serves as each delivery's startId, so the third intent gets startId 3.
        // Its cap of 50 ends the loop if handled intents keep starting further services.
        int delivered = 0;
        Intent intent;
        while (delivered < 50 && (intent = shadowApp.getNextStartedService()) != null) {
            delivered++;
            String name = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                // AudioService intents go to the single bound instance, so playback state carries
                // across deliveries.
                audioService.onStartCommand(intent, 0, delivered);
            } else if (AudioCacheService.class.getName().equals(name)) {
                // Robolectric also lists bound intents as started; the bind intent has no action.
                if (intent.getAction() != null) {
                    // Only action-bearing cache intents reach onStartCommand, so the bind intent
                    // is not handled as a command.
                    cacheService.onStartCommand(intent, 0, delivered);
                }
            } else {
                // Any other class is taken as an IntentService: a new instance is created and
                // onHandleIntent runs synchronously, as in a one-shot worker.
                try {
                    Class<? extends IntentService> type =
                            (Class<? extends IntentService>) Class.forName(name);
                    Robolectric.buildIntentService(type, intent).create().handleIntent();
                } catch (ClassNotFoundException | ClassCastException e) {
                    // An unknown class, or one that is not an IntentService, fails the test and
                    // names the intent.
                    throw new AssertionError("cannot deliver " + intent, e);
                }
            }
            // Broadcasts sent while handling are dispatched here. Any services they start are
            // queued and picked up by the next loop pass.
            ShadowLooper.idleMainLooper();
        }
        return delivered;
    }

    /**
     * Builds a separate instance, runs onStartCommand once with startId 1 and returns it; it is
     * not tied to the Host's bound services.
     */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
