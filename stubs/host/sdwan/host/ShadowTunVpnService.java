/*
 * Stand-in for the OS: VpnService.protect(DatagramSocket), which Robolectric can't run (it needs
 * libcore). On this machine there is no VPN routing to escape, so protecting always succeeds.
 */
package sdwan.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
