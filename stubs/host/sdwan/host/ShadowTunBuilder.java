/*
 * Stand-in for the OS: VpnService.Builder's text-address calls (numeric IPv4 or IPv6 literals
 * only, as on a device; names are refused), handed on to the InetAddress overloads, and
 * establish() returning a TUN stand-in: one end of a connected loopback datagram channel pair,
 * which keeps packet boundaries; the other end (the apps' side) is held in ShadowTunBuilder.last.
 * The settings it records are the ones the real Builder took.
 */
package sdwan.host;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The VPN of the last establish(), or null. */
    public static volatile Established last;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        realBuilder.addAddress(numeric(address), prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        realBuilder.addRoute(numeric(address), prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        realBuilder.addDnsServer(numeric(address));
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), excludedRoutes = new ArrayList<>();
        for (LinkAddress address : ReflectionHelpers.<List<LinkAddress>>getField(realBuilder, "mAddresses")) addresses.add(address.toString());
        for (RouteInfo route : ReflectionHelpers.<List<RouteInfo>>getField(realBuilder, "mRoutes")) {
            (route.getType() == RouteInfo.RTN_THROW ? excludedRoutes : routes).add(route.getDestination().toString());
        }
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        List<String> dnsServers = config.dnsServers == null ? new ArrayList<>() : new ArrayList<>(config.dnsServers);
        last = new Established(addresses, routes, excludedRoutes, dnsServers);
        return last.descriptor;
    }

    static InetAddress numeric(String text) {
        if (text.contains(":") && text.matches("[0-9A-Fa-f:.]+")) {
            try {
                return InetAddress.getByName(text);
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Bad address: " + text);
            }
        }
        String[] parts = text.split("\\.", -1);
        byte[] bytes = new byte[4];
        if (parts.length != 4) throw new IllegalArgumentException("Bad address: " + text);
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                throw new IllegalArgumentException("Bad address: " + text);
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An established VPN: its settings and the TUN pair. */
    public static final class Established {
        public final List<String> addresses, routes, excludedRoutes, dnsServers;
        /** The apps' side of the TUN: write a packet to send it into the VPN, read one that comes out. */
        public final DatagramChannel peer;
        final DatagramChannel tun;
        final ParcelFileDescriptor descriptor;

        Established(List<String> addresses, List<String> routes, List<String> excludedRoutes, List<String> dnsServers) throws IOException {
            this.addresses = addresses;
            this.routes = routes;
            this.excludedRoutes = excludedRoutes;
            this.dnsServers = dnsServers;
            InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            tun = DatagramChannel.open().bind(loopback);
            peer = DatagramChannel.open().bind(loopback);
            tun.connect(peer.getLocalAddress());
            peer.connect(tun.getLocalAddress());
            FileDescriptor fd;
            try {
                Method getFD = tun.getClass().getMethod("getFD");
                getFD.setAccessible(true);
                fd = (FileDescriptor) getFD.invoke(tun);
            } catch (ReflectiveOperationException e) {
                throw new IOException("TUN stand-in needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
            }
            descriptor = new ParcelFileDescriptor((ParcelFileDescriptor) null) {
                @Override
                public FileDescriptor getFileDescriptor() {
                    return fd;
                }

                @Override
                public void close() throws IOException {
                    // An empty datagram wakes a reader still blocked on the descriptor.
                    try {
                        peer.write(ByteBuffer.allocate(0));
                    } catch (IOException ignored) {
                    }
                    tun.close();
                }
            };
        }
    }
}
