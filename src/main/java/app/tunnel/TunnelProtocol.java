package app.tunnel;

import android.util.Log;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Tunnel helpers: IPv4 parsing, the phase-1 auth, the heartbeat check, and the data frames
 * (4-byte big-endian payload length, 4-byte big-endian seq, payload).
 */
public final class TunnelProtocol {
    private TunnelProtocol() {
    }

    /** IPv4 text such as "10.0.0.2" to its 4 bytes; null for anything else. */
    public static byte[] parseIpv4(String ip) {
        // The limit of -1 keeps trailing empty parts, so "1.2.3." gives four parts with an empty
        // last one and is refused.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            // At most three characters a part, so forms such as "0010" are refused.
            if (parts[i].isEmpty() || parts[i].length() > 3) return null;
            int value;
            try {
                value = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (value < 0 || value > 255) return null;
            out[i] = (byte) value;
        }
        return out;
    }

    /**
     * Phase 1: authenticates on a new protected socket, first with host, then with host2 when it is
     * set and differs. Waits up to 10 s a host in 1 s receive slices, giving up at once when
     * shouldStop says so. Returns the authenticated socket, still connected, or null.
     */
    public static DatagramSocket authenticate(Function1 protector, String ticket, String host, int port,
                                              String host2, boolean enableQos, Function0 shouldStop, Function1 onError) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(1000);
            // On a failed protect no host is tried.
            if (!(Boolean) protector.invoke(sock)) {
                onError.invoke("protect(socket) failed");
                sock.close();
                return null;
            }
            byte[] ticketBytes = ticket.getBytes(StandardCharsets.UTF_8);
            // The auth frame is a 4-byte big-endian ticket length followed by the UTF-8 ticket;
            // "t1" gives 00 00 00 02 't' '1'.
            byte[] authFrame = new byte[ticketBytes.length + 4];
            ByteBuffer.wrap(authFrame).order(ByteOrder.BIG_ENDIAN).putInt(ticketBytes.length);
            System.arraycopy(ticketBytes, 0, authFrame, 4, ticketBytes.length);
            String h2 = host2.trim();
            // host2 is tried only when it isn't blank and differs from host; host itself is
            // compared untrimmed.
            String[] hosts = h2.length() > 0 && !h2.equals(host) ? new String[]{host, h2} : new String[]{host};
            byte[] buf = new byte[65543];
            for (String h : hosts) {
                if ((Boolean) shouldStop.invoke()) break;
                try {
                    // A name that doesn't resolve within 3 s throws, is reported through onError,
                    // and the loop moves on to the next host.
                    InetAddress addr = (InetAddress) SdwanTunnel.DNS_EXECUTOR.submit(new HostResolver(h, 1)).get(3000L, TimeUnit.MILLISECONDS);
                    // The one socket is reused for host2, so it must be disconnected before
                    // connecting to the new address.
                    if (sock.isConnected()) sock.disconnect();
                    sock.connect(addr, port);
                    sock.send(new DatagramPacket(authFrame, authFrame.length));
                    Log.i("SdwanVpnService", "pre-auth sent → " + h + ":" + port + " qos=" + enableQos);
                    // Each host gets its own 10 s window, so two hosts can take about 20 s.
                    long deadline = System.currentTimeMillis() + 10_000L;
                    while (System.currentTimeMillis() < deadline) {
                        if ((Boolean) shouldStop.invoke()) {
                            sock.close();
                            return null;
                        }
                        try {
                            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                            sock.receive(pkt);
                            // Datagrams shorter than 8 bytes are ignored while waiting.
                            if (pkt.getLength() < 8) continue;
                            ByteBuffer bb = ByteBuffer.wrap(buf, 0, pkt.getLength()).order(ByteOrder.BIG_ENDIAN);
                            // The reply must read 4, then 0; the second int is read only when the
                            // first matches, and any other reply is ignored.
                            if (bb.getInt() == 4 && bb.getInt() == 0) {
                                Log.i("SdwanVpnService", "pre-auth ok → " + h + ":" + port);
                                return sock;
                            }
                        } catch (SocketTimeoutException ignored) {
                        }
                    }
                    onError.invoke("auth timeout (" + h + ":" + port + ")");
                } catch (Exception e) {
                    onError.invoke(h + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                }
            }
        } catch (Exception e) {
            onError.invoke(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Every failure path ends here or closes earlier; only a success returns the socket open.
        if (sock != null) sock.close();
        return null;
    }

    /** True while the running service's tunnel is authenticated and heard from within 5 s. */
    public static boolean heartbeatOk() {
        // False when there is no running service or no tunnel; the 5 s limit includes exactly 5000
        // ms.
        SdwanVpnService service = SdwanVpnService.instance.get();
        SdwanTunnel tunnel = service != null ? service.tunnel : null;
        return tunnel != null && tunnel.authenticated.get()
                && System.currentTimeMillis() - tunnel.lastHeartbeat.get() <= 5000L;
    }

    /** A data frame for the packet. */
    public static byte[] encodeFrame(int seq, byte[] packet) {
        // For example, seq 7 and payload {1,2,3} give 00 00 00 03 00 00 00 07 01 02 03.
        byte[] frame = new byte[packet.length + 8];
        ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN).putInt(packet.length).putInt(seq);
        System.arraycopy(packet, 0, frame, 8, packet.length);
        return frame;
    }

    /** The frame in the first len bytes of buf; null when shorter than 8 bytes or the length does not fit. */
    public static Frame decodeFrame(int len, byte[] buf) {
        if (len < 8) return null;
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.BIG_ENDIAN);
        int payloadLen = bb.getInt();
        int seq = bb.getInt();
        // A negative length, or one beyond the received bytes, is refused; bytes after the payload
        // are ignored, and the payload is a copy.
        if (payloadLen < 0 || payloadLen > len - 8) return null;
        return new Frame(seq, Arrays.copyOfRange(buf, 8, 8 + payloadLen));
    }

    /** Recomputes the IPv4 header checksum in place; anything that isn't IPv4 is left as is. */
    public static void recomputeIpv4Checksum(byte[] packet) {
        // The version nibble must be 4.
        if (packet.length < 20 || (packet[0] & 0xF0) != 0x40) return;
        // IHL counts 4-byte words, so IHL 5 gives a 20-byte header.
        int headerLen = (packet[0] & 15) * 4;
        if (headerLen < 20 || headerLen > packet.length) return;
        // The checksum field is zeroed so the old value doesn't count in the sum.
        packet[10] = 0;
        packet[11] = 0;
        int sum = 0;
        // headerLen is a multiple of 4 and no longer than the packet, so i + 1 stays in range.
        for (int i = 0; i < headerLen; i += 2) {
            sum += ((packet[i] & 255) << 8) | (packet[i + 1] & 255);
        }
        while ((sum >>> 16) != 0) sum = (sum & 65535) + (sum >>> 16);
        // The one's complement is stored big-endian in bytes 10-11.
        sum = ~sum & 65535;
        packet[10] = (byte) (sum >>> 8);
        packet[11] = (byte) sum;
    }
}
