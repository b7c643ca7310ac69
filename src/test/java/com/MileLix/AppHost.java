package com.MileLix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test-side stand-in for the phone's part under Robolectric, which records startService and does
 * not run services. It creates the app's real services, registers the binders of the bound ones
 * for bindService, delivers every recorded started-service intent (also those sent through
 * PendingIntents and startForegroundService) to the matching service's onStartCommand, destroys a
 * started service that stopped itself, runs the main looper and waits for background work until
 * all is quiet. It also stands in for the device: a media decoder that knows every data source
 * (MEDIA_DURATION ms long) and mounted external storage.
 */
public final class AppHost {
    public static final int MEDIA_DURATION = 30000;
    public final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /**
     * Robolectric records every bindService intent as a started service too. A phone doesn't start
     * a service on bind, so the host drops the intents the app only binds with, and an intent
     * instance it has already delivered (playTrack starts and then binds the same intent).
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

    public AppHost() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 100));
        shadowOf(Looper.getMainLooper()); // Paused looper mode: work runs when the host idles.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindOnly.add(new Intent.FilterComparison(bindable(AudioService.class, "com.MileLix.audio.action.START")));
        bindable(AudioService.class, "com.MileLix.audio.action.PLAY");
        bindOnly.add(new Intent.FilterComparison(bindable(AudioCacheService.class, null)));
    }

    /**
     * Creates a bound service now, as the phone does on the first bind, and registers its binder
     * for the intent the app binds it with (Robolectric matches the action and the class).
     */
    private Intent bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        Service service = service(cls.getName(), intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return intent;
    }

    private Service service(String className, Intent intent) {
        Service service = services.get(className);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** The running instance of a service, created if the phone would have created it. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> cls) {
        return (T) service(cls.getName(), new Intent(app, cls));
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and delivers started services until nothing moves for a while. */
    public void settle() {
        until(() -> false, 400);
    }

    /** Runs the phone until the condition holds; fails after 15 s. */
    public void waitFor(BooleanSupplier condition) {
        if (!until(condition, 15000)) {
            throw new AssertionError("timed out waiting for the app");
        }
    }

    /** Moves the main looper's clock on, e.g. for media playback, then settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private boolean until(BooleanSupplier condition, long quietMillis) {
        long deadline = System.currentTimeMillis() + Math.max(quietMillis, 15000);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** One round: runs what is due on the main looper and delivers started intents; true if anything ran. */
    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            Service service = service(name, intent);
            startId++;
            lastStartIds.put(name, startId);
            service.onStartCommand(intent, 0, startId);
            busy = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
            busy = true;
        }
        for (String name : lastStartIds.keySet().toArray(new String[0])) {
            Service service = services.get(name);
            if (service != null && !isBindable(name)
                    && shadowOf(service).isStoppedBySelf()
                    && (shadowOf(service).getStopSelfId() == 0 || shadowOf(service).getStopSelfId() == lastStartIds.get(name))) {
                destroy(name);
                busy = true;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    private static boolean isBindable(String name) {
        return name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
    }

    private void destroy(String name) {
        Service service = services.remove(name);
        lastStartIds.remove(name);
        if (service != null && !isBindable(name)) {
            service.onDestroy();
        } else if (service != null) {
            services.put(name, service);
        }
    }
}
