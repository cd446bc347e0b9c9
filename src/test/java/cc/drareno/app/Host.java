package cc.drareno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What Android and the user do around the app under Robolectric; used by Launcher and the tests. */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity;
    final List<String> serviceActions = new ArrayList<>();
    ServiceController<? extends Service> service;
    private int startId;

    Host() throws Exception {
        // The installer's part: the APK's native client goes to nativeLibraryDir.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    /** connect and disconnect press the buttons; allow and deny answer the VPN consent dialog. */
    void tap(String tap) throws Exception {
        switch (tap) {
            case "connect": press(R.id.btnConnect); break;
            case "disconnect": press(R.id.btnDisconnect); break;
            case "allow": ShadowVpnService.setPrepareResult(null); answer(Activity.RESULT_OK); break;
            case "deny": answer(Activity.RESULT_CANCELED); break;
            default: throw new IllegalArgumentException("Unknown tap: " + tap);
        }
        deliverServiceIntents();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    private void press(int id) {
        if (activity.findViewById(id).isEnabled()) activity.findViewById(id).performClick();
    }

    private void answer(int result) {
        var consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent == null) throw new IllegalStateException("No VPN consent dialog is open");
        shadowOf(activity).receiveResult(consent.intent, result, null);
    }

    /** The system starts the service for each intent sent to it and ends it once it stopped itself. */
    void deliverServiceIntents() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            serviceActions.add(next.getAction());
            if (service == null) {
                String name = app.getPackageManager().resolveService(next, 0).serviceInfo.name;
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
            } else {
                service.withIntent(next);
            }
            service.startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) stop();
        }
    }

    /** Ends the service, as the system does, and waits for the clients it ran to exit. */
    void stop() throws Exception {
        if (service != null) service.destroy();
        service = null;
        for (ProcessHandle client : ProcessHandle.current().children().toList()) {
            client.onExit().get(5, TimeUnit.SECONDS);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** client.log, once each running client has written its start line. */
    String clientLog() throws Exception {
        File log = new File(app.getFilesDir(), "client.log");
        for (int wait = 0; wait < 50; wait++) {
            String text = log.exists() ? Files.readString(log.toPath()) : "";
            if (ProcessHandle.current().children().allMatch(p -> text.contains("pid=" + p.pid() + " "))) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("A client wrote no start line to " + log);
    }
}
