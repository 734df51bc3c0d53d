/*
 * Moves one raw IP packet in the direction chosen by mode. It reads the current tunnel from the
 * shared AtomicReference on every call, so a replaced or cleared tunnel takes effect at once. Mode
 * 0 frames the packet, sends it over the tunnel's UDP socket and returns whether it went out. Any
 * other mode writes the packet to the tunnel's TUN output and returns Unit.
 */
package app.tunnel;

import android.util.Log;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelPacketSender implements Function1 {
    public final int mode;
    public final AtomicReference tunnelRef;

    public TunnelPacketSender(AtomicReference tunnelRef, int mode) {
        this.mode = mode;
        this.tunnelRef = tunnelRef;
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            switch (this.mode) {
                case 0: {
                    byte[] packet = (byte[]) argument;
                    Intrinsics.checkNotNullParameter(packet, "pkt");
                    SdwanTunnel tunnel = (SdwanTunnel) tunnelRef.get();
                    boolean sent = false;
                    // A null tunnel, a missing socket or an unauthenticated tunnel each yield
                    // false without sending anything.
                    if (tunnel != null) {
                        DatagramSocket socket = tunnel.tunnelSocket;
                        if (socket != null && tunnel.authenticated.get()) {
                            try {
                                // This is the same counter the TUN reader in TunnelWorker
                                // increments, so sequence numbers stay distinct across both
                                // senders.
                                int sequence = tunnel.counter.incrementAndGet();
                                byte[] frame = TunnelProtocol.encodeFrame(sequence, packet);
                                socket.send(new DatagramPacket(frame, frame.length));
                                sent = true;
                            } catch (Exception e) {
                                // Send failures are logged and reported as false instead of being
                                // thrown.
                                Log.w("SdwanTunnel", "sendIpViaTunnel: " + e.getMessage());
                            }
                        }
                    }
                    return sent;
                }
                default: {
                    byte[] packet = (byte[]) argument;
                    Intrinsics.checkNotNullParameter(packet, "pkt");
                    SdwanTunnel tunnel = (SdwanTunnel) tunnelRef.get();
                    if (tunnel != null) {
                        FileOutputStream tunOutput = tunnel.tunOutput;
                        if (tunOutput != null) {
                            // The tunnel's sendLock is also taken by TunnelWorker's UDP receiver,
                            // so packet writes from the two writers never interleave on the TUN
                            // stream.
                            synchronized (tunnel.sendLock) {
                                tunOutput.write(packet);
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // A failure from either branch, such as an IOException from the TUN write, reaches the
            // caller as the original exception, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as IOException from write) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
