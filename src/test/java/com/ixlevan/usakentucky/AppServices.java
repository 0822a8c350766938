/*
 * Test helper that drives the app's services by hand under Robolectric. The constructor creates
 * AudioService and registers its binder. run drains the main looper and every recorded service
 * start, building each IntentService fresh and reusing one controller for each other service type.
 * pass wraps run around virtual time, and waitUntil wraps it around real waits for background
 * threads.
 */
package com.ixlevan.usakentucky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts and binds, as the system would: Robolectric only records
 * a started service, and answers a bind with the binder it was given. The app's AudioService is
 * created up front and answers every bind.
 */
final class AppServices {

    private static final long WAIT_MILLIS = 15000;

    private final Application app;
    private final AudioService audioService;
    /**
     * Holds one controller per service class, so repeated starts reach the same instance as they
     * would on a device; IntentServices are never stored here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final List<String> actions = new ArrayList<String>();
    /**
     * Shared by every start that is not an IntentService and pre-incremented, so the first start
     * id is 1.
     */
    private int startId;

    AppServices(Application app) {
        this.app = app;
        ServiceController<AudioService> audio =
                Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class, audio);
        audioService = audio.get();
        // The binder is taken once, from onBind with a START intent; every later bind to
        // AudioService gets this same object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(AudioService.ACTION_START)));
    }

    AudioService audioService() {
        return audioService;
    }

    /** The actions of the service starts run so far, in order. */
    List<String> actions() {
        return actions;
    }

    /**
     * Delivers what the main thread has pending and runs each service start the app made, and
     * the ones those made, until none is left.
     */
    void run() {
        for (Intent intent = next(); intent != null; intent = next()) {
            if (AudioService.ACTION_START.equals(intent.getAction())) {
                // Robolectric lists a bind among the started services too; the app binds
                // AudioService with START and never starts it so.
                continue;
            }
            actions.add(intent.getAction());
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // An IntentService is created, handles the intent on this thread and is destroyed at
            // once, so its work is done before the next start is taken.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type).create();
                    running.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Lets this much time pass on the main thread, running the services started meanwhile. */
    void pass(long millis) {
        run();
        // Running before idling handles the starts already made; running afterwards catches starts
        // made by tasks that fell due during the interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Runs services and the main thread until the condition holds, as other threads finish. */
    void waitUntil(BooleanSupplier condition) {
        // The 15-second deadline is real time because the condition waits on real threads; run
        // follows each 10 ms pause so that their posted results get delivered.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    private Intent next() {
        // Idling first delivers queued main-thread messages, which may start more services; null
        // means no recorded start is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
