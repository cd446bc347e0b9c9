// Stand-in for Android's VPN subsystem, which Robolectric lacks: a shadow of VpnService.Builder,
// registered in src/test/resources/robolectric.properties. The String forms hand on to the
// Builder's own InetAddress forms; establish() gives a plain file in place of the TUN device.

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(parse(address));
    }

    /** Null while the app holds no VPN permission, as on a device. */
    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(app) != null) return null;
        return ParcelFileDescriptor.open(new File(app.getCacheDir(), "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }
}
