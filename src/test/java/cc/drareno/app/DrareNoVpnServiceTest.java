/*
 * Exercises DrareNoVpnService directly, without the UI: each test sends a CONNECT start intent and
 * lets Host deliver it, then checks the foreground notification, the config.yml written to the
 * app's files directory, the client child process and its log. Calling
 * ShadowVpnService.setPrepareResult(null) grants VPN permission, and tests that skip it expect the
 * service to stop itself. Every test builds a fresh Host in open, and stop destroys the service
 * and waits for each child process to exit, so no client carries over into the next test.
 */
package cc.drareno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DrareNoVpnServiceTest {
    private Host host;
    private File config;

    @Before
    public void open() throws Exception {
        host = new Host();
        config = new File(host.app.getFilesDir(), "config.yml");
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void connect() throws Exception {
        // The shadow application only records this intent; Host.deliverServiceIntents then creates
        // the service and runs its start command.
        host.app.startForegroundService(new Intent(host.app, DrareNoVpnService.class).setAction("CONNECT"));
        host.deliverServiceIntents();
    }

    @Test
    public void connectRunsTheClientInTheForeground() throws Exception {
        // A null prepare result means consent is held, so the builder shadow's establish returns a
        // file descriptor instead of null.
        ShadowVpnService.setPrepareResult(null);
        connect();

        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("drareno_vpn", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        String written = Files.readString(config.toPath());
        // The written config opens with the server block, where addr and grpc_addr share one host
        // on two ports.
        assertTrue(written.startsWith("server:\n  addr: 203.0.113.10:8080\n  grpc_addr: 203.0.113.10:50051\n"));
        assertTrue(written.contains("tun:\n  name: bmwg0\n  mtu: 1420\n"));

        // clientLog blocks until each child process has written its pid start line, so reading
        // right after connect does not race the client.
        assertTrue(host.clientLog().contains("grpc_addr=203.0.113.10:50051"));
        ProcessHandle client = ProcessHandle.current().children().findFirst().get();
        String args = String.join(" ", client.info().arguments().get());
        // The fd number after --tun-fd is not fixed, so it is matched with \d+, while
        // Pattern.quote keeps dots in the path literal.
        String command = new File(config.getParent(), "drareno-client") + " --config " + config + " --tun-fd ";
        assertTrue(args, args.matches(Pattern.quote(command) + "\\d+"));
    }

    @Test
    public void withoutPermissionNoInterfaceAndTheServiceStopsItself() throws Exception {
        connect();
        // The intent was delivered once; the service stopped itself, so Host destroyed it and
        // cleared the controller.
        assertEquals(List.of("CONNECT"), host.serviceActions);
        assertNull(host.service);
        assertEquals(0, ProcessHandle.current().children().count());
    }

    @Test
    public void withoutTheNativeBinaryTheServiceStopsItself() throws Exception {
        // Pointing nativeLibraryDir at the files directory leaves libbmlink_client.so absent, so
        // nothing can be copied to drareno-client.
        host.app.getApplicationInfo().nativeLibraryDir = config.getParent();
        ShadowVpnService.setPrepareResult(null);
        connect();
        assertNull(host.service);
        assertFalse(new File(host.app.getFilesDir(), "drareno-client").exists());
        assertEquals(0, ProcessHandle.current().children().count());
    }

    @Test
    public void aSecondConnectEndsTheRunningClient() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        connect();
        ProcessHandle first = ProcessHandle.current().children().findFirst().get();
        connect();
        // Waits up to 5 seconds for the first client to exit; a TimeoutException fails the test.
        first.onExit().get(5, TimeUnit.SECONDS);
        assertEquals(1, ProcessHandle.current().children().count());
    }

    @Test
    public void anOutdatedCopyOfTheClientIsReplaced() throws Exception {
        File copy = new File(config.getParent(), "drareno-client");
        Files.writeString(copy.toPath(), "#!/bin/sh\n");
        // Backdating the copy makes it older than the library, and the test expects connect to
        // overwrite it byte for byte.
        copy.setLastModified(0);
        ShadowVpnService.setPrepareResult(null);
        connect();
        File lib = new File(host.app.getApplicationInfo().nativeLibraryDir, "libbmlink_client.so");
        assertArrayEquals(Files.readAllBytes(lib.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void anExistingConfigIsLeftAsItIs() throws Exception {
        Files.writeString(config.toPath(), "server:\n  grpc_addr: 127.0.0.1:50051\n");
        ShadowVpnService.setPrepareResult(null);
        connect();
        assertEquals("server:\n  grpc_addr: 127.0.0.1:50051\n", Files.readString(config.toPath()));
        // The client's log shows the address from the hand-written file, so that file is the one
        // it reads.
        assertTrue(host.clientLog().contains("grpc_addr=127.0.0.1:50051"));
    }
}
