/*
 * Provides static helpers the Robolectric tests share. provisioning starts ProvisioningServer on
 * the port in the app's provisioning_url. engine creates one OpenVPNService and registers its
 * binder for every bind. await drives the main looper while background threads finish.
 */
package com.meldero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.app.pro_tpvpn.R;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import provisioning.ProvisioningServer;

/**
 * Robolectric's host part for the app, for the tests and the start: the provisioning stand-in on
 * the configured port, the engine service that the screen binds to, and waiting on the app's
 * threads.
 */
public class Host {

    public static HttpServer provisioning(Path file) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // URI.getPort gives -1 when the URL names no port, so the URL resource must carry an
        // explicit port.
        return ProvisioningServer.start(file, URI.create(app.getString(R.string.provisioning_url)).getPort());
    }

    /**
     * The one engine service, handed to every bindService; tests start it with LaunchVPN's intent.
     */
    public static OpenVPNService engine() {
        Application app = RuntimeEnvironment.getApplication();
        OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
        // Registering the binder is what makes a bindService for this component succeed, so this
        // must be called before the activity is built.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, for up to five seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling runs the work other threads posted to the main looper, which is where their
            // results reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets background threads move on; the condition is checked after each
            // idle, and past the 5000 ms deadline the wait fails.
            Thread.sleep(10);
        }
    }
}
