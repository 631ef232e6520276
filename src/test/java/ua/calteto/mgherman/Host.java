package ua.calteto.mgherman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mirefen.Track;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import station.StationServer;

/**
 * Android's part, for the tests and the launcher: the activity manager that starts and stops what
 * the app asks for, the device's decoder, and a main looper that runs while real time passes.
 */
final class Host {

    /** Duration the decoder gives a live stream: it never completes while a test runs. */
    private static final int LIVE = Integer.MAX_VALUE / 2;

    private static final int PORT = 8089;

    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The station stand-in, on the port that assets/link names. */
    static StationServer startStation() throws IOException {
        return startStation(Paths.get("stubs", "server"));
    }

    /** The station stand-in with the data in the given folder. */
    static StationServer startStation(Path dir) throws IOException {
        StationServer station = new StationServer(dir, PORT);
        station.start();
        return station;
    }

    /** The live threads whose names start with the given prefix. */
    static Set<Thread> threads(String prefix) {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(prefix) && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * One run of the app's process in a test: before, its static state as at its start and the
     * device's decoder, which opens any stream; after, its services end with it.
     */
    static final class Process extends ExternalResource {

        @Override
        protected void before() {
            PlayerService.currentChannelNum = 0;
            PlayerService.playerStarted = false;
            PlayerService.checkCall = false;
            PlayerService.stoppedByUser = false;
            PlayerService.title = "";
            Track.PLACEHOLDER_IMAGE = null;
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(LIVE, 0));
        }

        @Override
        protected void after() {
            for (ServiceController<? extends Service> service : sServices.values()) {
                service.destroy();
            }
            sServices.clear();
            sActivities.clear();
        }
    }

    /** Starts the app from its launcher and returns the screen it opens once the channels are loaded. */
    static Activity startApp() {
        launch(ChangeActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity download = next();
        waitFor("the channels", download::isFinishing);
        return next();
    }

    /** Starts the app and opens the player on a channel with a tap on its tile. */
    static PlayerActivity openPlayer(int channel) {
        TableLayout tiles = startApp().findViewById(R.id.content_frame);
        ((TableRow) tiles.getChildAt(0)).getChildAt(channel).performClick();
        return (PlayerActivity) next();
    }

    /** Runs the player until its stream plays. */
    static void waitForPlaying(Activity player) {
        waitFor("playing", () -> PlayerService.playerStarted
                && player.findViewById(R.id.stop).getVisibility() == View.VISIBLE);
    }

    /** The alert dialog shown last, while it shows. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        sActivities.add(controller);
        return controller.get();
    }

    /** The controller of an activity that the host started, to pause, resume or recreate it. */
    static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : sActivities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("Not started here: " + activity);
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

    /**
     * Runs the main looper for about the given time, destroys the activities that finished, and
     * starts and stops the services asked for.
     */
    static void run(long millis) {
        for (long ran = 0; ran < millis; ran += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ActivityController<? extends Activity> activity : new ArrayList<>(sActivities)) {
                if (activity.get().isFinishing()) {
                    sActivities.remove(activity);
                    activity.pause().stop().destroy();
                }
            }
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
