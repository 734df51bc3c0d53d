/*
 * Adapts the service's protectSocket to a one-argument callback: the argument is cast to
 * DatagramSocket, null-checked, and protectSocket's result is returned boxed as a Boolean.
 */
package app.tunnel;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import java.net.DatagramSocket;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SocketProtector implements Function1 {
    public final int mode;
    public final SdwanVpnService service;

    public SocketProtector(SdwanVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public Object invoke(Object p1) {
        // TunnelStarter passes modes 0, 1 and 2 for the handshake, the DNS proxy and the engine,
        // but every branch does the same work. A null argument fails the null check, and any
        // non-DatagramSocket fails the cast.
        switch (this.mode) {
            case 0:
                DatagramSocket sock = (DatagramSocket) p1;
                Intrinsics.checkNotNullParameter(sock, "sock");
                return Boolean.valueOf(this.service.protectSocket(sock));
            case 1:
                DatagramSocket sock2 = (DatagramSocket) p1;
                Intrinsics.checkNotNullParameter(sock2, "sock");
                return Boolean.valueOf(this.service.protectSocket(sock2));
            default:
                DatagramSocket sock3 = (DatagramSocket) p1;
                Intrinsics.checkNotNullParameter(sock3, "sock");
                return Boolean.valueOf(this.service.protectSocket(sock3));
        }
    }
}
