/*
 * Test-side host for the app's screens and services: each service class is built at most once and
 * kept by name, so an intent delivered by run() and a binding made in the constructor reach the
 * same instance. open() drives the launcher to start a screen, run() hands out started intents and
 * then drains the main looper, and waitFor() repeats run() until a condition holds. When the host
 * is a rule, before() configures media playback and after() destroys what open() recorded.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The system's part in Robolectric, which only records what the app asks for: the screens' binding to
 * AudioService gets the real service's binder, and the services that the app starts are run. It opens a
 * screen as the launcher does. As a test's rule it also has every media source play as a 30 second
 * track, and closes the screens it opened after the test.
 */
class ServiceHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built services by class name, each created on its first lookup and reused after, so every
     * start and the bound binder go to one instance per host.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The screens opened here, closed after the test unless it has closed them. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    ServiceHost() {
        // Creating AudioService here, before any screen exists, makes its binder ready when a
        // screen binds; that binder comes from one onBind call with a null intent and is returned
        // for every later bind to the component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class.getName()).get().onBind(null));
    }

    ServiceController<? extends Service> service(String name) {
        return services.computeIfAbsent(name, key -> {
            try {
                // create() runs onCreate once, at the first lookup; an unknown name becomes
                // IllegalArgumentException, and a class that is not a Service fails in asSubclass
                // with ClassCastException.
                return Robolectric.buildService(Class.forName(key).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Runs each service started so far, then the main looper's due work. */
    void run() {
        // getNextStartedService removes each intent as it is read, so each start is delivered
        // once, and a service started by another during this loop is picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Every delivery uses flags 0 and start id 1.
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioService audio() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    /** Runs the started services and the main looper until the condition holds, for ten seconds at most. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // run() happens before the first check and again after each 10 ms sleep, so a condition
        // that already holds returns without sleeping.
        for (run(); !done.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Opens the screen by tapping its row in the launcher, as a user does, and runs what it starts. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The row tapped is the screen's index in Launcher.SCREENS, so this relies on the list
        // showing its rows in that order; a class not in SCREENS gives index -1.
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(Launcher.SCREENS).indexOf(screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the intent the launcher sent, so the screen sees the same extras as a real
        // launch.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        // Delivers the services the screen started during setup(), which has already run its
        // create, start and resume.
        run();
        return controller;
    }

    @Override
    protected void before() {
        // Every data source reports a duration of 30000 ms and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** Closes the screens still open, so that no receiver of theirs outlives the test. */
    @Override
    protected void after() {
        for (ActivityController<?> controller : opened) {
            // A screen the test already destroyed is skipped rather than moved through pause, stop
            // and destroy again.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // screen has no view with that id.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Saves a PNG of the screen as target/ClassName.png. */
    static void savePng(Activity screen) throws IOException {
        View root = screen.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must exist, since FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/" + screen.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The support library keeps one LocalBroadcastManager per process: a test that needs a new one drops it. */
    static void newBroadcastManager() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a fresh manager; receivers
        // registered on the old one stay on it and get nothing sent through the new one.
        instance.set(null, null);
    }
}
