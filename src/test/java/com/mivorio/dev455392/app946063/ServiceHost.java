package com.mivorio.dev455392.app946063;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The system's part in Robolectric, which only records what the app asks for: the screens' binding to
 * AudioService gets the real service's binder, and the services that the app starts are run.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    ServiceHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class.getName()).get().onBind(null));
    }

    ServiceController<? extends Service> service(String name) {
        return services.computeIfAbsent(name, key -> {
            try {
                return Robolectric.buildService(Class.forName(key).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Runs each service started so far, then the main looper's due work. */
    void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
