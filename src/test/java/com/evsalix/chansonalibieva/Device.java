package com.evsalix.chansonalibieva;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric only records. A new Device is a fresh app process:
 * the static state that one JVM keeps across tests starts empty, each service is created once and
 * handed the intents that the app started, and AudioCacheService answers bindService.
 */
final class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service class is created once per Device, so state held by a service lasts across the
     * requests of one test.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Each onStartCommand gets a new, rising start id, as Android gives them.
     */
    private int startId;

    Device() throws Exception {
        // The statics are cleared by reflection so that a cache map or broadcast receiver from an
        // earlier test cannot reach this one.
        Audio545541_PlaylistManager.setCurrentPlaylist(null);
        for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cachedMaps"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // The binder is taken from the same instance that service() returns, so a bound client and
        // the test share one AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Hands the intent to its service as Android would, and for an IntentService waits until its
     * worker thread has handled it.
     */
    void start(Intent intent) throws Exception {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // An IntentService handles intents on its own looper, and idling that looper runs
            // onHandleIntent before start returns.
            Field worker = IntentService.class.getDeclaredField("mServiceLooper");
            worker.setAccessible(true);
            shadowOf((Looper) worker.get(service)).idle();
        }
    }

    /**
     * Delivers what is posted to the main thread and runs what the app started, until nothing is
     * left.
     */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Handling one intent may start more services, so the loop runs until Robolectric has none
        // left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records bindService among them: the bind has no action, and Android
            // would not hand it to onStartCommand.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                start(intent);
            }
            // Each started intent may post to the main thread, so that work is delivered before
            // the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs until the condition holds, for work that finishes on another thread.
     */
    void await(BooleanSupplier done) throws Exception {
        // The check runs every 10 ms for up to 10 seconds, and run is called between checks so the
        // main thread gets what the other thread posts.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run();
        }
    }

    /**
     * Collects the local broadcasts of these actions, as the app's receivers get them.
     */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With the default category in the filter, broadcasts that carry that category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    void shutdown() {
        // The services stay in the map, so service() later answers the destroyed instance instead
        // of a new one.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
