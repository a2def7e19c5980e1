package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.mirelin.Tunnel.LaunchVPN;
import com.mirelin.utilities.PrefManager;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import provisioning.ProvisioningServer;

/**
 * The host's part under Robolectric, which records started activities and services but starts
 * none: the provisioning stand-in on loopback with the app's domain setting pointed at it, the
 * VPN service created and bound, and the recorded LaunchVPN and service starts carried out.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ProvisioningServer server;
    public final ServiceController<OpenVPNService> engine;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    public AppHost() throws Exception {
        server = new ProvisioningServer(0);
        // Entries end in a semicolon; the port is the one the server reports after being opened on
        // port 0.
        new PrefManager(app).setDomainNames("localhost:" + server.getPort() + ";");
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        engine = Robolectric.buildService(OpenVPNService.class, bind).create();
        // Robolectric starts no service on bind, so the binder from onBind is registered here for
        // the app's bindService to reach this engine.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), engine.get().onBind(bind));
    }

    /** Starts the activity as Android would; stop() ends it. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Starts the recorded activity of that class as Android would, or fails after 20 s. */
    public <T extends Activity> T startRecorded(final Class<T> type) {
        // One-element array so the inner class can hand the matching intent back.
        final Intent[] found = new Intent[1];
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Each poll takes the next recorded start; starts of other classes are taken and
                // dropped, so they are gone afterwards.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        return start(type, found[0]);
    }

    /**
     * Carries out the VPN start that the app asked for: LaunchVPN, the user's consent to the
     * system's VPN dialog where it asks, then the service.
     */
    public void startVpn() {
        LaunchVPN launch = startRecorded(LaunchVPN.class);
        // Null when LaunchVPN started nothing for a result, i.e. no consent dialog was needed.
        ShadowActivity.IntentForResult consent = shadowOf(launch).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(launch).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        Intent start;
        do {
            // Skips recorded service starts without the profile extra. There is no wait: an empty
            // queue gives null and a NullPointerException.
            start = shadowOf(app).getNextStartedService();
        } while (!start.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        // Flags 0 and start id 1.
        engine.withIntent(start).startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idle before each check, the first included, so main-thread work queued by earlier
            // calls has run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // Gives background threads time; the main looper only advances in idle().
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the activities it started, the VPN service and the provisioning stand-in. */
    public void stop() throws Exception {
        for (ActivityController<?> controller : activities) {
            // Activities first, then the service they may be bound to, the server last.
            controller.pause().stop().destroy();
        }
        engine.destroy();
        server.stop();
    }
}
