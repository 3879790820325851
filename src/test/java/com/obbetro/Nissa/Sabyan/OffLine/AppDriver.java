/*
 * Stands in for the system's service handling in Robolectric tests. bindServices comes first in a
 * test: it resets the broadcast manager, creates AudioService and AudioCacheService, and registers
 * their binders so a screen's bindService connects. runStartedServices then drains the queue of
 * started services through run, and idle flushes main-looper work between steps. The static
 * services map holds the instances shared by all these calls within a test.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services in Robolectric as Android would: one instance of each bound or started
 * service, the intents the app starts delivered to it, an IntentService's work done in order.
 */
final class AppDriver {

    /**
     * One instance per class, so a later start reaches the same instance a screen bound to;
     * cleared by bindServices.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private AppDriver() {
    }

    /**
     * Starts from a new LocalBroadcastManager: its one instance outlives a Robolectric test, and
     * would hand this test's broadcasts to the screens of the tests before it.
     */
    static void freshBroadcastManager() {
        try {
            // Setting the static mInstance to null makes the next getInstance create a fresh
            // manager with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of letting broadcasts reach receivers from
            // earlier tests.
            throw new AssertionError(e);
        }
    }

    /** Creates the bound services, so that a screen's bindService reaches them. */
    static void bindServices() {
        freshBroadcastManager();
        // Dropped so no service from a previous test is reused.
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> cls : new Class[] { AudioService.class, AudioCacheService.class }) {
            Intent intent = new Intent(app, cls);
            // Only created, not started; onBind is called directly below to obtain the binder.
            Service service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
            // Ties the exact bind intent to the component and binder, so a bindService with an
            // equal intent connects to this instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    bindIntent(cls), new ComponentName(app, cls), service.onBind(intent));
        }
        // A screen that plays before it is bound binds the player with the play intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    /** The intent a screen binds the service with when it starts. */
    private static Intent bindIntent(Class<?> cls) {
        // Only AudioService's bind intent has an action; it must equal the screen's intent, since
        // both the registration and filterEquals compare action and component.
        String action = cls == AudioService.class ? "com.obbetro.Nissa.Sabyan.OffLine.audio.action.START" : null;
        return new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
    }

    static <T extends Service> T service(Class<T> cls) {
        // Null when the class has not been created in this test.
        return cls.cast(services.get(cls));
    }

    /** Delivers every intent the app started, and those they start in turn, then idles. */
    static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idles first, so intents started by work still queued on the main looper are listed
        // before the loop reads them.
        idle();
        Intent intent;
        // A service run here may start others; the loop keeps going until the queue is empty.
        while ((intent = app.getNextStartedService()) != null) {
            // Robolectric lists a bind among the started services; Android starts nothing for it.
            if (!intent.filterEquals(bindIntent(AudioService.class))
                    && !intent.filterEquals(bindIntent(AudioCacheService.class))) {
                // Idling after each run delivers posted work, such as the ringtone toast, before
                // the next intent.
                run(intent);
                idle();
            }
        }
    }

    static void run(Intent intent) {
        try {
            // The intent must name its component, since the class is loaded from that name.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentService service = (IntentService) Robolectric
                        .buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is called reflectively, on the test thread
                // rather than a worker thread.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
                // Destroyed after each intent, as an IntentService stops once its queue is empty.
                service.onDestroy();
            } else {
                // Reuses the bound instance, so a started service shares its state with the screen
                // bound to it.
                Service service = services.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                    services.put(cls, service);
                }
                // Every call passes flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, such as Handler posts and local broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
