/*
 * Plays the host for Robolectric tests through static state shared by the whole run. launch
 * registers the app's bound services before the activity is built, so that bindService during
 * setup gets the binder of the same instance service() returns. runStartedServices feeds each
 * startService intent to that cached instance, and await repeats this with main-looper idling
 * until a condition holds. Tests call launch, then idle or await, and must call shutdown in @After
 * to clear the screens and services.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android plays it: starts a screen through its launcher entry, hands bound
 * services their real instance, and runs the services the app starts.
 */
final class TestHost {
    /**
     * Keyed by the service's class name; holds one controller, and so one instance, per service
     * type until shutdown.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Each launch adds its bind intents here; runStartedServices skips any started intent that
     * matches one of them.
     */
    private static final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts up over the whole run, so each onStartCommand gets a new id, starting at 1.
     */
    private static int startId;

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the screen from the launcher's MAIN/LAUNCHER entry for it, with its services bound. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, null);
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        // Limited to the app's own package, so only its MAIN/LAUNCHER activities are found.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // A copy of the launcher intent made explicit, so the screen still sees
                // ACTION_MAIN and the LAUNCHER category.
                Intent intent = new Intent(main).setClassName(app(), info.activityInfo.name);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // Must come before buildActivity: setup runs the lifecycle through resume, and any
                // bindService it makes looks up these registrations.
                bindable(AudioService.class, "com.alrelor.mp3.surah.yasin.sudais.audio.action.START");
                bindable(AudioCacheService.class, null);
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                screens.add(controller);
                // Runs work posted to the main thread during setup before the caller checks the
                // screen.
                idle();
                return controller;
            }
        }
        throw new AssertionError("no launcher entry for " + screen.getName());
    }

    /**
     * Ends what a test started: screens first, then services. LocalBroadcastManager is one
     * instance for the whole run, so a receiver left registered would see the next test's
     * broadcasts. Call it from each test's @After.
     */
    static void shutdown() {
        for (ActivityController<?> controller : screens) {
            // Steps each screen down in lifecycle order, so its pause and stop callbacks run
            // before destroy.
            controller.pause().stop().destroy();
        }
        screens.clear();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Runs callbacks that destroy posted, so they don't leak into the next test.
        idle();
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app(), type);
        bindIntents.add(intent);
        // service(type) creates the service and runs onCreate at this point, and the binder its
        // onBind returns is what the app receives on binding.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), type), service(type).onBind(intent));
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // create() runs only onCreate; starts are delivered separately through onStartCommand.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        // The key is the class name, so the stored controller was built for this type.
        return (S) controller.get();
    }

    /** Delivers every intent the app started a service with, as Android would, then runs the main looper. */
    static void runStartedServices() {
        Intent intent;
        // The label lets the inner loop go on to the next started intent.
        next:
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric lists bindService's intents among the started ones; Android does not start them.
            for (Intent bound : bindIntents) {
                // filterEquals compares action, data, type, component and categories, but not
                // extras.
                if (bound.filterEquals(intent)) {
                    continue next;
                }
            }
            try {
                // Treats every started intent as explicit; an unloadable class name becomes an
                // AssertionError.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idles after each intent so that work the service posted runs before the next start
            // is delivered.
            idle();
        }
    }

    /** Holds AsyncTask's serial executor until the latch counts down, so the app's tasks stay queued. */
    static CountDownLatch holdTasks() {
        CountDownLatch busy = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task keeps the app's later
        // tasks waiting until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return busy;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started services and the main looper until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) {
        // Wall-clock deadline; the condition is checked after each round of services and idling,
        // so a condition that already holds still costs one round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets background threads, such as HTTP reads or AsyncTask work,
                // make progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
