/*
 * Gives tests a running Audio246236 screen backed by the app's real services. The constructor
 * creates one AudioService and registers its binder, so the screen's bindService connects to that
 * same instance. It also makes ShadowMediaPlayer report a 65 s length for every source. After
 * open, and after each tap or click, run delivers every intent the screen or a service started to
 * a cached instance of its service and idles the loopers, until no started intent is left.
 */
package com.sylarel.schoolsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the screen under Robolectric: the real AudioService is created and its
 * binder registered for bindService, MediaPlayer gets media info for the bundled files, and the
 * intents the screen starts are handed to the app's real services.
 */
final class ScreenHost {

    /** Length of every bundled sound as the host's MediaPlayer reports it. */
    static final int DURATION = 65000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created up front, so that bound and started requests reach one instance.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    /**
     * Services by class name, created on first use and then reused, so state persists across
     * intents within one host.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Set by open; tapRow, click, text and shown all need it.
     */
    ActivityController<Audio246236> controller;

    ScreenHost() {
        // Stored first, so intents started for AudioService go to the instance whose binder is
        // registered below.
        services.put(AudioService.class.getName(), audioService);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audioService.onBind(null));
    }

    Audio246236 open() {
        // setup takes the activity through create, start and resume and makes it visible; run then
        // carries out whatever the screen started.
        controller = Robolectric.buildActivity(Audio246236.class).setup();
        run();
        return controller.get();
    }

    /**
     * Hands every started intent to its service and runs the loopers until nothing is left.
     */
    void run() {
        // Idles first, so work posted by the caller, which may start services, runs before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Pulls one recorded intent at a time; intents started by services handled here are
        // recorded too and picked up by later rounds.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, 1);
            // An IntentService passes the intent to its own worker looper, which must be idled for
            // onHandleIntent to run.
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Service service(final String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // Built and created on first request; a class name that cannot be found is an
                // assertion failure.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    void tapRow(final int position) {
        // The row at position must be laid out, or findViewHolderForAdapterPosition returns null.
        controller.get().playlistView.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    void click(final int id) {
        controller.get().findViewById(id).performClick();
        run();
    }

    String text(final int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    boolean shown(final int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
