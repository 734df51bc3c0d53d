/*
 * Stand-in for the OS: VpnService.protect(DatagramSocket), which Robolectric can't run (it needs
 * libcore). On this machine there is no VPN routing to escape, so protecting always succeeds; the
 * sockets protected are recorded, in order.
 */
package sdwan.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    public static final List<DatagramSocket> protectedSockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        protectedSockets.add(socket);
        // Always true here, unlike Android, whose protect returns false when protection fails.
        return true;
    }
}
