/*
 * Runs the app from the command line under Robolectric: it builds a Host, then replays each tap
 * named in the taps system property in order, printing the screen and client.log after start and
 * after each tap. At the end it stops the service and waits for clients to exit.
 */
package cc.drareno.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: mvn -q test -Dtest=Launcher -Dtaps="connect allow disconnect" */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        print(host, "start");
        // A missing or blank property splits into one empty string, which the next line skips.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            host.tap(tap);
            print(host, tap);
        }
        host.stop();
    }

    private static void print(Host host, String tap) throws Exception {
        System.out.println("== " + tap);
        System.out.println("status: " + host.text(R.id.tvStatus) + "   " + host.text(R.id.tvServer));
        System.out.println("Connect " + state(host, R.id.btnConnect) + ", Disconnect " + state(host, R.id.btnDisconnect));
        System.out.println(host.text(R.id.tvLog));
        // clientLog polls 50 times at 100 ms and throws if a running client never writes its start
        // line.
        System.out.println("-- client.log\n" + host.clientLog());
    }

    private static String state(Host host, int id) {
        return host.activity.findViewById(id).isEnabled() ? "enabled" : "disabled";
    }
}
