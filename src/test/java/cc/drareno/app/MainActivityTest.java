/*
 * Checks MainActivity from the user's side through Host.tap, which presses a button only while it
 * is enabled, or answers the pending VPN consent dialog. It then delivers queued service intents
 * and idles the main looper for 4 seconds, so each assertion sees the settled screen and service
 * state.
 */
package cc.drareno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    @Before
    public void open() throws Exception {
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void launcherOpensTheMainScreen() {
        assertTrue(host.activity instanceof MainActivity);
        assertEquals("Server: 203.0.113.10", host.text(R.id.tvServer));
        // This is the status before any connect; after an allowed connect it reads 已连接.
        assertEquals("未连接", host.text(R.id.tvStatus));
        assertEquals("BM-Link Client v1.1.0\nReady to connect.", host.text(R.id.tvLog));
    }

    @Test
    public void connectAllowedStartsTheServiceAndShowsTheTunnel() throws Exception {
        host.tap("connect");
        // allow sets the prepare result to null before answering RESULT_OK, so the service's
        // establish gets a descriptor.
        host.tap("allow");
        assertEquals(List.of("CONNECT"), host.serviceActions);
        assertFalse(host.activity.findViewById(R.id.btnConnect).isEnabled());
        assertTrue(host.activity.findViewById(R.id.btnDisconnect).isEnabled());
        assertEquals("已连接", host.text(R.id.tvStatus));
        assertTrue(host.text(R.id.tvLog).endsWith("WireGuard tunnel active.\nVirtual IP: 100.64.x.x"));
    }

    @Test
    public void connectDeniedStartsNoService() throws Exception {
        host.tap("connect");
        // deny answers RESULT_CANCELED, and the activity then sends no intent to the service.
        host.tap("deny");
        assertTrue(host.text(R.id.tvLog).endsWith("VPN permission denied."));
        assertTrue(host.serviceActions.isEmpty());
    }

    @Test
    public void disconnectStopsTheClientAndTheService() throws Exception {
        host.tap("connect");
        host.tap("allow");
        // Waiting for the start line first ensures the later stopped line comes from this client's
        // shutdown.
        assertTrue(host.clientLog().contains("started"));
        host.tap("disconnect");
        assertEquals(List.of("CONNECT", "DISCONNECT"), host.serviceActions);
        // DISCONNECT made the service stop itself, so Host destroyed it and cleared the
        // controller.
        assertNull(host.service);
        assertEquals(0, ProcessHandle.current().children().count());
        assertTrue(host.clientLog().endsWith("stopped\n"));
        assertEquals("未连接", host.text(R.id.tvStatus));
        assertTrue(host.text(R.id.tvLog).endsWith("Disconnected."));

        // Permission stays held: the next connect asks no consent.
        host.tap("connect");
        // A null result means no consent dialog was started, because the prepare result stayed
        // null across the disconnect.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertEquals("CONNECT", host.serviceActions.get(2));
    }
}
