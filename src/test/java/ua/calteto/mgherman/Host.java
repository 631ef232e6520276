package ua.calteto.mgherman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part, for the tests and the launcher: the activity manager that starts and stops what
 * the app asks for, the device's decoder, and a main looper that runs while real time passes.
 */
final class Host {

    /** Duration the decoder gives a live stream: it never completes while a test runs. */
    private static final int LIVE = Integer.MAX_VALUE / 2;

    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's decoder: it opens any stream. */
    static void decodeAnyStream() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(LIVE, 0));
        sServices.clear();
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the activity the app asked for last, or returns null when it asked for none. */
    static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("No activity for " + intent, e);
        }
    }

    /** Runs the main looper for about the given time, and starts and stops the services asked for. */
    static void run(long millis) {
        for (long ran = 0; ran < millis; ran += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent start;
            while ((start = shadowOf(app()).getNextStartedService()) != null) {
                startService(start);
            }
            Intent stop;
            while ((stop = shadowOf(app()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = sServices.remove(serviceClass(stop));
                if (service != null) {
                    service.destroy();
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            run(50);
        }
    }

    static boolean running(Class<? extends Service> service) {
        return sServices.containsKey(service);
    }

    private static void startService(Intent intent) {
        Class<? extends Service> cls = serviceClass(intent);
        ServiceController<? extends Service> service = sServices.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            sServices.put(cls, service);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("No service for " + intent, e);
        }
    }
}
